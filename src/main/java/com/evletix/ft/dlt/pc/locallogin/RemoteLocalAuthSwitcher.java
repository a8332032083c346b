/*
 * Decides whether local login is allowed from a remote switch endpoint. isAllowed checks the
 * circuit breaker, then the cached answer, and only then calls the endpoint. The result refills
 * the cache, while any error trips the breaker and still allows login.
 */
package com.evletix.ft.dlt.pc.locallogin;

import com.evletix.ft.dlt.common.util.SimpleCircuitBreaker;
import com.evletix.ft.dlt.common.util.SimpleTimableCacher;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * 本地登录功能检测器。
 */
@Component
public class RemoteLocalAuthSwitcher {

    private final static Logger log = LoggerFactory.getLogger(RemoteLocalAuthSwitcher.class);

    @Value("${dlt.pc.switcher.url}")
    private String switcherUrl;

    @Value("${dlt.pc.switcher.cache.timeout:60}")
    private Integer cacherTimeout;

    @Value("${dlt.pc.switcher.retry.interval:60}")
    private Integer retryInterval;

    @Autowired
    @Qualifier("dltPcSwitcherRestTemplate")
    RestTemplate restTemplate;

    private SimpleTimableCacher cacher;

    private SimpleCircuitBreaker remoteSwitcherBreaker;


    /**
     * The helpers are built here rather than in a constructor because cacherTimeout and
     * retryInterval are only injected after construction.
     */
    @PostConstruct
    public void init() {
        cacher = new SimpleTimableCacher(cacherTimeout);
        remoteSwitcherBreaker = new SimpleCircuitBreaker(retryInterval);
    }

    public boolean isAllowed() {
        // While the breaker is tripped the answer is true without touching the cache or the
        // network, even if a false value is cached.
        if(remoteSwitcherBreaker.isBroken()) {
            return true;
        }

        Boolean localAuthAllowed = (Boolean)cacher.getValue();
        if(localAuthAllowed != null) {
            return localAuthAllowed;
        }

        try {
            // 开关接口以字符串形式返回布尔值
            String signIn = restTemplate.getForObject(switcherUrl, String.class);
            // Only a case-insensitive "true" yields true. "false", a null body or text like "
            // true" with spaces yields false and is cached as such.
            localAuthAllowed = Boolean.parseBoolean(signIn);
            cacher.setValue(localAuthAllowed);
            if(localAuthAllowed) {
                log.debug("登录通组件检测到统一的本地登录开关为打开状态");
            }else{
                log.debug("登录通组件检测到统一的本地登录开关为关闭状态");
            }
            return localAuthAllowed;
        }catch (Exception e) {
            remoteSwitcherBreaker.broken();
            log.error("登录通组件在检测统一的本地登录开关时遇到异常：" + e.getCause());
            //遇到异常时仍允许本地登录
            return true;
        }

    }

}
