package com.evletix.ft.dlt.common.util;

/**
 * 审计日志格式工具。
 */
public class LogUtils {

    /**
     * 生成一行审计日志文本。
     * @param eventType 事件类型，如SSOAuth。
     * @param title 事件标题。
     * @param value 事件涉及的值，可为null。
     * @param detail 事件详情。
     * @return 形如 [SSOAuth] 标题 | 值 | 详情 的一行文本。
     */
    public static String logPattern(String eventType, String title, String value, String detail) {
        return "[" + eventType + "] " + title + " | " + (value == null ? "-" : value) + " | " + detail;
    }
}
