/*
 * Builds OAuth2 authorize URLs for the identity system and turns an authorization code into a User
 * through two REST calls: code to access token, then token to profile. A circuit breaker, created
 * in init from the retry interval, makes getUser return null without calling out while it reports
 * broken. Server-side and parsing failures trip it, while client errors from the token step do
 * not.
 */
package com.evletix.ft.dlt.pc.sso;

import com.evletix.ft.dlt.common.User;
import com.evletix.ft.dlt.common.util.SimpleCircuitBreaker;
import com.evletix.ft.dlt.pc.config.LoginConfig;

import java.nio.charset.StandardCharsets;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriUtils;

@Component
public class SsoService {

    private static final Logger log = LoggerFactory.getLogger(SsoService.class);

    @Value("${dlt.pc.sso.login.retry.interval:60}")
    Integer retryInterval;

    @Value("${dlt.pc.sso.login.callback.path:/dlt/sso/callback}")
    String callbackPath;

    @Autowired
    LoginConfig idmConfig;

    @Autowired
    @Qualifier("dltPcSsoRestTemplate")
    RestTemplate restTemplate;

    /**
     * Null until init runs, so getUser must not be called before bean initialisation.
     */
    private SimpleCircuitBreaker ssoBreaker;

    @PostConstruct
    public void init() {
        ssoBreaker = new SimpleCircuitBreaker(retryInterval);
    }

    /**
     * Uses this system's own app id and callback path; the controller's handler endpoint relies on
     * this overload.
     */
    public String generateUrlToTargetPageOfTheClient(String targetPageUrl) {
        return generateUrlToTargetPageOfTheClient(idmConfig.getAppId(), idmConfig.getDltUrl() + callbackPath, targetPageUrl);
    }

    public String generateUrlToTargetPageOfTheClient(String appId, String callbackUrl, String targetPageUrl) {
        String ssoUrl = idmConfig.getIdmSsoUrl();
        if (ssoUrl == null || appId == null || callbackUrl == null) {
            return null;
        }
        if (targetPageUrl == null) {
            return ssoUrl + "/profile/oauth2/authorize"
                    + "?client_id=" + appId
                    + "&redirect_uri=" + callbackUrl
                    + "&response_type=code";
        } else {
            return ssoUrl + "/profile/oauth2/authorize"
                    + "?client_id=" + appId
                    + "&redirect_uri=" + callbackUrl
                    + "&response_type=code"
                    + "&state=" + UriUtils.encode(targetPageUrl, StandardCharsets.UTF_8);
        }
    }

    public String GenerateUrlForSsoCode(String clientId, String callbackUrl) {
        return generateUrlToTargetPageOfTheClient(clientId, callbackUrl, null);
    }

    // code作为URI变量传入，由RestTemplate编码
    private String generateUrl4RequestAccessToken() {
        // redirect_uri here must match the one built by the single-argument overload; both are the
        // dlt URL plus callbackPath.
        return idmConfig.getIdmSsoUrl() + "/profile/oauth2/accessToken"
                + "?code={code}"
                + "&client_id=" + idmConfig.getAppId()
                + "&client_secret=" + idmConfig.getAppKey()
                + "&redirect_uri=" + idmConfig.getDltUrl() + callbackPath;
    }

    private String generateUrl4RequestUserInfo(String accessToken) {
        return idmConfig.getIdmSsoUrl() + "/profile/oauth2/profile?access_token=" + accessToken;
    }

    /**
     * Returns null on every failure path, which the callback endpoint treats as the cue to send
     * the user to the local login page.
     */
    public User getUser(String code) {
        if (ssoBreaker.isBroken()) {
            return null;
        }
        String accessToken = null;
        try {
            String result = restTemplate.getForObject(generateUrl4RequestAccessToken(), String.class, code);
            if (StringUtils.hasLength(result)) {
                // Expects a form-encoded body whose first pair holds the token:
                // access_token=abc&expires_in=3600 yields abc. A first pair with no '=' throws
                // here and is handled by the catch below.
                accessToken = result.split("&")[0].split("=")[1];
            }
            if (StringUtils.isEmpty(accessToken)) {
                log.error("已从统一身份系统获取到code，但未能从统一身份系统获取到Access Token。");
                return null;
            }
        } catch (Exception e) {
            // code过期或已使用等客户端错误不是统一身份系统故障，不熔断
            if (!(e instanceof HttpClientErrorException)) {
                ssoBreaker.broken();
            }
            log.error("已从统一身份系统获取到code，但在从统一身份系统获取Access Token时出错。错误原因：" + e);
            return null;
        }

        User ssoUser = null;
        try {
            // Unlike the token step, any failure here trips the breaker, including client errors.
            ssoUser = restTemplate.getForObject(generateUrl4RequestUserInfo(accessToken), User.class);
            if (ssoUser == null) {
                log.error("已从统一身份系统获取到Access Token，但未能从统一身份系统获取到用户信息。");
                return null;
            }
            return ssoUser;
        } catch (Exception e) {
            ssoBreaker.broken();
            log.error("已从统一身份系统获取到Access Token，但在从统一身份系统获取到用户信息时出错。错误原因：" + e.getCause());
            return null;
        }
    }
}
