/*
 * Serves the standalone local login page. A GET to the configurable path plus /locallogin.html
 * reads locallogin.html from the classpath and returns its text as UTF-8 HTML. The optional target
 * parameter is only logged, and the page content is returned unchanged whatever its value.
 */
package com.evletix.ft.dlt.pc.locallogin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 本地登录页面的控制器
 * 本地登录模块会以接口的形式提供一个locallogin.html的本地登录页面（独立页面）。
 */
@RestController
public class LocalLoginPageController {

    private final static Logger log = LoggerFactory.getLogger(LocalLoginPageController.class);

    /**
     * 获取本地登录的html页面。
     * @param target 用户想要访问的路径。
     * @return 本地登录页面的html字符串。
     */
    @RequestMapping(value = "${dlt.pc.local.login.path:/dlt}/locallogin.html", method = RequestMethod.GET, produces = {"text/html;charset=utf-8"})
    public String getLocalLoginHtmlPage( @RequestParam(value = "target", required = false) String target) {
        // 去掉换行符，避免伪造日志
        log.debug("收到访问locallogin.html的请求。" + (target == null ? "" : "成功后跳转至" + target.replaceAll("[\r\n]", "_")));
        StringBuilder contentBuilder = new StringBuilder();
        InputStream ioStream = this.getClass()
                .getClassLoader()
                .getResourceAsStream("locallogin.html");
        // A missing resource ends the request with IllegalArgumentException instead of returning
        // an empty page.
        if(ioStream == null) {
            log.error("没有找到locallogin.html！");
            throw new IllegalArgumentException("没有找到locallogin.html！");
        }
        try {
            InputStreamReader isr = new InputStreamReader(ioStream);
            BufferedReader br = new BufferedReader(isr);
            String line;
            // readLine strips line endings, so each line is rejoined with a newline, and non-empty
            // output always ends with one.
            while ((line = br.readLine()) != null) {
                contentBuilder.append(line).append("\n");
            }
            ioStream.close();
        }catch (IOException e) {
            log.error("读取locallogin.html的内容时出错！");
        }
        log.debug("成功读取locallogin.html");
        return contentBuilder.toString();
    }

}
