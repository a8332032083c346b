/*
 * Collects the identity service login settings and the post-login redirect address from the Spring
 * environment and exposes them through getters. After injection it writes them to the debug log
 * once.
 */
package com.evletix.ft.dlt.pc.config;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

/**
 * 登录相关配置收集类
 */
@Configuration
public class LoginConfig {

    private static final Logger log = LoggerFactory.getLogger(LoginConfig.class);

    // 配置项：接入方应用标识ID
    @Value("${dlt.idm.app.id}")
    private String appId;
    // 配置项：接入方应用秘钥
    @Value("${dlt.idm.app.key}")
    private String appKey;
    // 配置项：IDM提供SSO验证服务的URL地址
    @Value("${dlt.pc.sso.url}")
    private String idmSsoUrl;

    // 配置项：DLT服务地址
    @Value("${dlt.url}")
    private String dltUrl;

    // 配置项：登录成功后跳转URL
    @Value("${dlt.pc.login.success.redirect.url}")
    private String redirectUrl;

    @PostConstruct
    public void init() {
        // Guarded so the string concatenation is skipped when debug logging is off.
        if(log.isDebugEnabled()) {
            log.debug("${dlt.url} = " + getDltUrl());
            log.debug("${dlt.idm.app.id} = " + getAppId());
            // 秘钥不输出到日志
            log.debug("${dlt.idm.app.key} = " + (getAppKey() == null ? null : "******"));
            log.debug("${dlt.pc.sso.url} = " + getIdmSsoUrl());
            log.debug("${dlt.pc.login.success.redirect.url} = " + getRedirectUrl());
        }
    }


    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getIdmSsoUrl() {
        return idmSsoUrl;
    }

    public String getRedirectUrl() { return redirectUrl; }

    public String getDltUrl() {
        return dltUrl;
    }
}
