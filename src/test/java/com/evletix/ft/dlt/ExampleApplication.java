/*
 * Starts the Spring context from this class; @SpringBootTest classes in sub-packages find it by
 * searching upward for a boot configuration.
 */
package com.evletix.ft.dlt;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 示例宿主应用：引入本模块，扫描com.evletix.ft.dlt，并由application.properties提供dlt.*配置。
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
