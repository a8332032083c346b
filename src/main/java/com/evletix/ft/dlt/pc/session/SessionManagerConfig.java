/*
 * Registers LoginImpl as the Login bean only when DefaultSessionManagerEnabled matches, so the
 * @Value field in it gets injected.
 */
package com.evletix.ft.dlt.pc.session;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@Configuration
@Conditional(DefaultSessionManagerEnabled.class)
public class SessionManagerConfig {

    @Bean
    public Login getLogin() {
        return new LoginImpl();
    }

}
