/*
 * Defines the RestTemplate bean named dltPcSsoRestTemplate, whose HTTP client factory carries the
 * connect and read timeouts read from the sso properties.
 */
package com.evletix.ft.dlt.pc.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * 中央认证服务调用使用的RestTemplate组件。
 */
@Configuration
public class SsoRestTemplateConfig {

    // 配置项：连接超时
    @Value("${dlt.pc.sso.connect.timeout:3000}")
    private Integer connectTime;
    // 配置项：读取超时
    @Value("${dlt.pc.sso.read.timeout:3000}")
    private Integer readTime;

    /**
     * Timeouts are in milliseconds, so the default 3000 gives three seconds. The explicit bean
     * name lets injection points pick this template apart from the switcher one.
     */
    @Bean(name = "dltPcSsoRestTemplate")
    public RestTemplate restTemplate() {
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        factory.setConnectTimeout(connectTime);//建立连接的超时时间
        factory.setReadTimeout(readTime);//读取数据的超时时间
        return new RestTemplate(factory);
    }


}
