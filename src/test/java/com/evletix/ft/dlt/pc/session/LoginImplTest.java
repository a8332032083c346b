/*
 * Checks the session-backed Login bean through one login-logout cycle on a single mock request,
 * and that SessionManagerConfig alone, with no properties, registers no Login bean.
 */
package com.evletix.ft.dlt.pc.session;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evletix.ft.dlt.common.User;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

@SpringBootTest
class LoginImplTest {

    @Autowired
    Login login;

    @Test
    void keepsTheUserInTheSession() {
        // MockHttpServletRequest creates a session on demand and keeps it, so the same request
        // carries login state between the calls.
        MockHttpServletRequest request = new MockHttpServletRequest();
        MockHttpServletResponse response = new MockHttpServletResponse();
        User user = new User();
        user.setAccountId("alice");
        assertFalse(login.already(request, response));
        // onSuccess must return true here, and already() must then see the login until logout.
        assertTrue(login.onSuccess(user, request, response));
        assertTrue(login.already(request, response));
        login.logout(request, response);
        assertFalse(login.already(request, response));
    }

    @Test
    void builtInSessionManagerIsOffWhenNotConfigured() {
        // ApplicationContextRunner starts a bare context with no application properties, unlike
        // the @SpringBootTest context where Login exists.
        new ApplicationContextRunner().withUserConfiguration(SessionManagerConfig.class)
                .run(context -> assertThat(context).doesNotHaveBean(Login.class));
    }
}
