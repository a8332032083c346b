/*
 * Defines the RestTemplate bean named dltPcSwitcherRestTemplate, which RemoteLocalAuthSwitcher
 * injects by that qualifier to query the local login switch.
 */
package com.evletix.ft.dlt.pc.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * 本地登录功能开关的RestTemplate组件。
 */
@Configuration
public class SwitcherRestTemplateConfig {

    // 配置项：连接超时
    @Value("${dlt.pc.switcher.connect.timeout:3000}")
    private Integer connectTime;
    // 配置项：读取超时
    @Value("${dlt.pc.switcher.read.timeout:3000}")
    private Integer readTime;

    /**
     * Both timeouts are in milliseconds with a default of 3000, which limits how long each connect
     * and each read inside isAllowed may wait when the switch endpoint is slow or down.
     */
    @Bean(name = "dltPcSwitcherRestTemplate")
    public RestTemplate restTemplate() {
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        factory.setConnectTimeout(connectTime);//建立连接的超时时间
        factory.setReadTimeout(readTime);//读取数据的超时时间
        return new RestTemplate(factory);
    }
}
