/*
 * Requests the local login page through MockMvc and checks only fragments of its HTML: status 200,
 * a UTF-8 HTML content type, and a form posting username and password to /login.
 */
package com.evletix.ft.dlt.pc.locallogin;

import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Loads the full application context with a mock servlet environment, so the real controller and
 * its dlt.* settings are exercised.
 */
@SpringBootTest
@AutoConfigureMockMvc
class LocalLoginPageControllerTest {

    @Autowired
    MockMvc mvc;

    @Test
    void servesTheLocalLoginPage() throws Exception {
        // containsString matches substrings, so the rest of the page, including any use of target,
        // is not checked.
        mvc.perform(get("/dlt/locallogin.html").param("target", "/home"))
                .andExpect(status().isOk())
                .andExpect(content().contentType("text/html;charset=utf-8"))
                .andExpect(content().string(containsString("<form method=\"post\" action=\"/login\">")))
                .andExpect(content().string(containsString("账号：<input type=\"text\" name=\"username\"")))
                .andExpect(content().string(containsString("name=\"password\"")));
    }
}
