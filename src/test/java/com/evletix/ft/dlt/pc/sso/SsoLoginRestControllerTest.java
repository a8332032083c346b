/*
 * Tests the SSO endpoints with MockMvc, binding a mock server to the SSO RestTemplate to play the
 * identity service. The handler redirects to authorize with the target URL-encoded in state. The
 * callback trades the code for a token, reads the profile, keeps the User in the session and
 * redirects to state, falling back to the local login page when the identity service fails.
 * Outgoing redirects only for configured app ids.
 */
package com.evletix.ft.dlt.pc.sso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withBadRequest;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withServerError;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.evletix.ft.dlt.common.User;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.client.RestTemplate;

@SpringBootTest
@AutoConfigureMockMvc
class SsoLoginRestControllerTest {

    /**
     * Base of the identity service's endpoints; authorize, accessToken and profile are appended to
     * it.
     */
    private static final String IDM = "http://localhost:9000/profile/oauth2/";
    /**
     * redirect_uri sent for this module's own client id, both on authorize and on the token
     * exchange.
     */
    private static final String CALLBACK = "http://localhost:8080/dlt/sso/callback";

    @Autowired
    MockMvc mvc;

    @Autowired
    @Qualifier("dltPcSsoRestTemplate")
    RestTemplate ssoRestTemplate;

    @Test
    void handlerRedirectsToAuthorize() throws Exception {
        // Trace: target /home?tab=1&page=2 is encoded into state as %2Fhome%3Ftab%3D1%26page%3D2,
        // while redirect_uri appears unencoded.
        mvc.perform(get("/dlt/sso/handler").param("target", "/home?tab=1&page=2"))
                .andExpect(status().isFound())
                .andExpect(redirectedUrl(IDM + "authorize?client_id=dlt-example&redirect_uri=" + CALLBACK
                        + "&response_type=code&state=%2Fhome%3Ftab%3D1%26page%3D2"));
    }

    @Test
    void callbackSignsInAndFallsBackToLocalLoginWhenIdmFails() throws Exception {
        // Expectations are matched in order, so the callbacks below must call the identity service
        // in exactly this sequence.
        MockRestServiceServer idm = MockRestServiceServer.bindTo(ssoRestTemplate).build();
        expectSignIn(idm, "c1", "t1");
        // Code c2&x must reach the token call as c2%26x, so the code is URL-encoded there.
        expectSignIn(idm, "c2%26x", "t2");
        // A 400 plays an already-used code.
        idm.expect(requestTo(IDM + "accessToken?code=used&client_id=dlt-example&client_secret=dlt-example-key&redirect_uri=" + CALLBACK))
                .andRespond(withBadRequest());
        expectSignIn(idm, "c3", "t3");
        // A 500 on c4 is what trips the breaker.
        idm.expect(requestTo(IDM + "accessToken?code=c4&client_id=dlt-example&client_secret=dlt-example-key&redirect_uri=" + CALLBACK))
                .andRespond(withServerError());

        // The session attribute user holds the User built from the profile JSON.
        User user = (User) mvc.perform(get("/dlt/sso/callback").param("code", "c1").param("state", "/home"))
                .andExpect(redirectedUrl("/home"))
                .andReturn().getRequest().getSession().getAttribute("user");
        assertEquals("alice", user.getAccountId());
        // 不属于本系统的跳转地址被忽略
        mvc.perform(get("/dlt/sso/callback").param("code", "c2&x").param("state", "http://other.example/home"))
                .andExpect(redirectedUrl("http://localhost:8080/"));
        // 已使用的code不熔断，之后的登录照常
        mvc.perform(get("/dlt/sso/callback").param("code", "used").param("state", "/home"))
                .andExpect(redirectedUrl("http://localhost:8080/dlt/locallogin.html?target=%2Fhome"));
        mvc.perform(get("/dlt/sso/callback").param("code", "c3").param("state", "/home"))
                .andExpect(redirectedUrl("/home"));
        // Fallback to local login re-encodes the target /home as target=%2Fhome.
        mvc.perform(get("/dlt/sso/callback").param("code", "c4").param("state", "/home"))
                .andExpect(redirectedUrl("http://localhost:8080/dlt/locallogin.html?target=%2Fhome"));
        // 熔断期间不再调用统一身份系统
        mvc.perform(get("/dlt/sso/callback").param("code", "c5").param("state", "/home"))
                .andExpect(redirectedUrl("http://localhost:8080/dlt/locallogin.html?target=%2Fhome"));
        // verify() confirms every queued identity-service call was made.
        idm.verify();
    }

    /**
     * Queues one full sign-in: the code-for-token call answered in form-encoded text, then the
     * profile call with that token, both for account alice.
     */
    private void expectSignIn(MockRestServiceServer idm, String code, String token) {
        idm.expect(requestTo(IDM + "accessToken?code=" + code + "&client_id=dlt-example&client_secret=dlt-example-key&redirect_uri=" + CALLBACK))
                .andRespond(withSuccess("access_token=" + token + "&expires_in=3600", MediaType.TEXT_PLAIN));
        idm.expect(requestTo(IDM + "profile?access_token=" + token))
                .andRespond(withSuccess("{\"accountId\":\"alice\",\"email\":\"alice@example.com\"}", MediaType.APPLICATION_JSON));
    }

    @Test
    void outgoingRedirectsConfiguredAppsOnly() throws Exception {
        // other-app is sent with its own client_id and a redirect_uri on port 8081, so outgoing
        // uses per-app settings rather than this module's.
        mvc.perform(post("/dlt/sso/outgoing").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"appId\":\"other-app\",\"targetPageUrl\":\"/page\"}"))
                .andExpect(redirectedUrl(IDM + "authorize?client_id=other-app&redirect_uri=http://localhost:8081/dlt/sso/callback"
                        + "&response_type=code&state=%2Fpage"));
        // An app id with no configuration gives 404.
        mvc.perform(post("/dlt/sso/outgoing").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"appId\":\"unknown\",\"targetPageUrl\":\"/page\"}"))
                .andExpect(status().isNotFound());
    }
}
