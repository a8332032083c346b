/*
 * Drives RemoteLocalAuthSwitcher against a mock server bound to its RestTemplate bean: a switch
 * answer is followed and reused from cache, and a failing switch call lets local login through and
 * stops further calls for a while.
 */
package com.evletix.ft.dlt.pc.locallogin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withServerError;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.RestTemplate;

@SpringBootTest
class RemoteLocalAuthSwitcherTest {

    /**
     * requestTo compares the full URL, so the switcher must call exactly this address.
     */
    private static final String SWITCH = "http://localhost:9000/switch";

    @Autowired
    ApplicationContext context;

    @Autowired
    @Qualifier("dltPcSwitcherRestTemplate")
    RestTemplate switcherRestTemplate;

    MockRestServiceServer server;

    @BeforeEach
    void bindServer() {
        // Binding replaces the shared bean's request factory before each test, so one test's
        // expectations never reach the next.
        server = MockRestServiceServer.bindTo(switcherRestTemplate).build();
    }

    // 每个用例使用新的检测器，缓存与熔断状态互不影响
    private RemoteLocalAuthSwitcher newSwitcher() {
        // createBean builds a new instance with autowiring applied instead of returning the
        // singleton.
        return context.getAutowireCapableBeanFactory().createBean(RemoteLocalAuthSwitcher.class);
    }

    @Test
    void followsTheSwitchAndCachesIt() {
        server.expect(requestTo(SWITCH)).andRespond(withSuccess("false", MediaType.TEXT_PLAIN));
        // Expectations run in order: the first switcher takes "false" and answers its second
        // isAllowed() from cache; only the new switcher consumes "true".
        server.expect(requestTo(SWITCH)).andRespond(withSuccess("true", MediaType.TEXT_PLAIN));
        RemoteLocalAuthSwitcher switcher = newSwitcher();
        assertFalse(switcher.isAllowed());
        assertFalse(switcher.isAllowed());
        assertTrue(newSwitcher().isAllowed());
        server.verify();
    }

    @Test
    void allowsLocalLoginWhenTheSwitchFails() {
        // A 500 from the switch must yield true, falling back to allowing local login.
        server.expect(requestTo(SWITCH)).andRespond(withServerError());
        RemoteLocalAuthSwitcher switcher = newSwitcher();
        assertTrue(switcher.isAllowed());
        // 熔断期间不再调用开关接口
        assertTrue(switcher.isAllowed());
        server.verify();
    }
}
