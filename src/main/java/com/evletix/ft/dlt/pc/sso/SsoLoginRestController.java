/*
 * Handles three single sign-on flows over HTTP redirects. A GET on the handler path sends the
 * browser to the identity system's authorize URL, which SsoService builds with the optional target
 * as state. The identity system then calls back on the callback path with a code; SsoService
 * exchanges it for a user, Login.onSuccess runs, and the browser is sent on. A JSON POST on the
 * outgoing path looks up the app's callback in the apps map, which init fills from configuration
 * at startup, and redirects to that app's authorize URL. The state returned on callback is checked
 * by isLocalTarget before any redirect uses it.
 */
package com.evletix.ft.dlt.pc.sso;

import com.evletix.ft.dlt.common.User;
import com.evletix.ft.dlt.common.util.LogUtils;
import com.evletix.ft.dlt.pc.config.LoginConfig;
import com.evletix.ft.dlt.pc.session.Login;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.UriUtils;

/**
 * 需要支持的功能：
 * ① 接受来自统一身份系统的用户访问请求，并重定向到统一身份系统SSO获取code
 * ② 接受来自统一身份系统SSO的回调请求，并转入本地的登录逻辑
 * ③ 接受来自本系统的SSO登录请求，并重定向到统一身份系统SSO，并转到指定的应用系统URL
 */
@RestController
public class SsoLoginRestController {

    private static final Logger log = LoggerFactory.getLogger(SsoLoginRestController.class);


    /**
     * Path prefix placed after the configured dlt URL when the local login page address is built
     * after a failed callback.
     */
    @Value("${dlt.pc.local.login.path:/dlt}")
    String localLoginPath;

    @Autowired
    LoginConfig idmConfig;

    @Autowired
    Login login;

    @Autowired
    private SsoService ssoService;

    /**
     * Raw text of the app-id to callback-URL mapping. init parses it into apps, and the default
     * "[]" yields an empty map.
     */
    @Value("${dlt.pc.sso.login.outgoing.service.apps:[]}")
    private String ssoServiceConfig;


    @RequestMapping(value = "${dlt.pc.sso.login.handler.path:/dlt/sso/handler}", method = RequestMethod.GET)
    public void ssoHandler(@RequestParam(value = "target", required = false) String target,
                           HttpServletRequest request, HttpServletResponse response) {
        log.info("收到来自统一身份系统的用户访问请求。");
        try {
            // target may be null, in which case the generated URL carries no state parameter.
            String redirectUrl = ssoService.generateUrlToTargetPageOfTheClient(target);
            log.debug("重定向地址：" + redirectUrl);
            response.sendRedirect(redirectUrl);
        } catch (IOException e) {
            log.error("收到来自统一身份系统的用户访问请求，但在获取Code时重定向失败。");
        }
    }

    @RequestMapping(value = "${dlt.pc.sso.login.callback.path:/dlt/sso/callback}", method = RequestMethod.GET)
    public void ssoCallback(@RequestParam("code") String code,
                            @RequestParam(value = "state", required = false) String targetPageUrl,
                            HttpServletRequest request, HttpServletResponse response) {
        log.debug("收到来自统一身份系统的回调请求，code = {}", code);
        // The code is exchanged before the target is checked. A null user covers both a failed
        // exchange and an open circuit breaker in SsoService.
        User ssoUser = ssoService.getUser(code);
        // Any state that isLocalTarget rejects is dropped, so neither redirect below can use it.
        // The warning is logged only when a value was actually supplied.
        if (!isLocalTarget(targetPageUrl)) {
            if (StringUtils.hasLength(targetPageUrl)) {
                log.warn("回调请求中的跳转地址不属于本系统，已忽略：{}", targetPageUrl);
            }
            targetPageUrl = null;
        }
        if (ssoUser == null) {
            try {
                // Falls back to the local login page and passes the checked target along encoded,
                // e.g. /dlt/a?x=1 becomes ?target=%2Fdlt%2Fa%3Fx%3D1.
                response.sendRedirect(idmConfig.getDltUrl() + localLoginPath + "/locallogin.html"
                        + (StringUtils.hasLength(targetPageUrl) ? "?target=" + UriUtils.encode(targetPageUrl, StandardCharsets.UTF_8) : ""));
            } catch (IOException e) {
                log.error("登录通在重定向到本地登录页面时失败。失败原因：{}", e.getCause());
            }
            return;
        }
        log.debug("登录的用户email = {}", ssoUser.getEmail());
        // The browser is redirected afterwards whether or not onSuccess reports success; only the
        // log line differs.
        Boolean success = login.onSuccess(ssoUser, request, response);
        if (success) {
            log.info(LogUtils.logPattern("SSOAuth", "SSO登录成功", null, "用户" + ssoUser.getEmail() + "SSO登录成功"));
        } else {
            log.info(LogUtils.logPattern("SSOAuth", "SSO登录失败", null, "用户" + ssoUser.getEmail() + "SSO登录成功,但应用系统处理时出错"));
        }
        // 跳转的内部页面url
        String redirectUrl = null;
        // Redirect priority is the checked target, then the configured redirect URL, then the
        // identity system's SSO URL as the last resort.
        if (StringUtils.hasLength(targetPageUrl)) {
            redirectUrl = targetPageUrl;
        } else if (StringUtils.hasLength(idmConfig.getRedirectUrl())) {
            redirectUrl = idmConfig.getRedirectUrl();
        }
        // 防止跳转地址为空
        if (StringUtils.isEmpty(redirectUrl)) {
            redirectUrl = idmConfig.getIdmSsoUrl();
        }
        try {
            response.sendRedirect(redirectUrl);
        } catch (IOException e) {
            log.error("登录通完成了SSO登录，但在最后返回重定向时失败。失败原因：{}", e.getCause());
        }
    }

    private boolean isLocalTarget(String url) {
        if (!StringUtils.hasLength(url)) {
            return false;
        }
        if (url.startsWith("/")) {
            return !url.startsWith("//") && url.indexOf('\\') < 0;
        }
        try {
            URI target = new URI(url);
            if (target.getScheme() == null || target.getHost() == null) {
                return false;
            }
            // Empty bases are skipped, so with neither one configured only relative paths pass.
            for (String base : new String[]{idmConfig.getDltUrl(), idmConfig.getRedirectUrl()}) {
                if (!StringUtils.hasLength(base)) {
                    continue;
                }
                URI baseUri = new URI(base);
                if (target.getScheme().equalsIgnoreCase(baseUri.getScheme())
                        && target.getHost().equalsIgnoreCase(baseUri.getHost())
                        && target.getPort() == baseUri.getPort()) {
                    return true;
                }
            }
        } catch (URISyntaxException e) {
            return false;
        }
        return false;
    }

    /**
     * Filled once by init and only read afterwards by the outgoing endpoint.
     */
    private Map<String, String> apps = new HashMap<String, String>();

    @PostConstruct
    public void init() {
        String noWhitespace = StringUtils.trimAllWhitespace(ssoServiceConfig);
        String noCurlyAndWhitespace = StringUtils.deleteAny(StringUtils.deleteAny(noWhitespace, "{"), "}");
        List<String> appList = Arrays.asList(noCurlyAndWhitespace.split(","));
        log.debug(",分割后：" + appList.toString());
        for (String item : appList) {
            String[] pair = item.split("\"");
            log.debug("\"分割后：" + Arrays.toString(pair));
            if (pair.length == 4) {
                apps.put(pair[1], pair[3]);
            } else {
                log.debug("配置项dlt.pc.sso.login.outgoing.service.apps未设置或配置有错误：" + Arrays.toString(pair));
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("配置的支持跳转的Apps:");
            for (Map.Entry<String, String> entry : apps.entrySet()) {
                log.debug("key = {}, value = {}", entry.getKey(), entry.getValue());
            }
        }
        log.info("登录通PC模块的SSO登录功能启动成功。");
    }

    @RequestMapping(value = "${dlt.pc.sso.login.outgoing.service.path:/dlt/sso/outgoing}",
            method = RequestMethod.POST,
            consumes = "application/json; charset=utf-8")
    public void ssoService(@RequestBody SsoServiceRequest ssoServiceRequest,
                           HttpServletRequest request, HttpServletResponse response) {
        log.info("收到SSO跳转到系统{}的页面{}的重定向请求。", ssoServiceRequest.getAppId(), ssoServiceRequest.getTargetPageUrl());
        // An appId not in the map, including a null appId, gives a 404 with no body.
        String appCallbackUrl = apps.get(ssoServiceRequest.getAppId());
        if (StringUtils.isEmpty(appCallbackUrl)) {
            log.error("收到SSO跳转到系统{}的页面{}的请求，但未能在配置中找到该系统的回调地址。", ssoServiceRequest.getAppId(), ssoServiceRequest.getTargetPageUrl());
            response.setStatus(HttpStatus.NOT_FOUND.value());
            return;
        }
        try {
            log.debug("即将跳转到统一身份系统SSO：" + ssoService.generateUrlToTargetPageOfTheClient(ssoServiceRequest.getAppId(), appCallbackUrl, ssoServiceRequest.getTargetPageUrl()));
            // The app's own id and configured callback go into the authorize URL, with the page
            // URL as state.
            response.sendRedirect(ssoService.generateUrlToTargetPageOfTheClient(ssoServiceRequest.getAppId(), appCallbackUrl, ssoServiceRequest.getTargetPageUrl()));
        } catch (IOException e) {
            log.error("收到SSO跳转到系统{}的页面{}的请求，但在获取Code时重定向失败。", ssoServiceRequest.getAppId(), ssoServiceRequest.getTargetPageUrl());
        }
    }

}
