/*
 * Keeps the last value given to setValue() and returns it from getValue() until timeout seconds
 * have passed, then null; both methods lock the instance, so value and timestamp change together.
 */
package com.evletix.ft.dlt.common.util;

/**
 * 简单的定时缓存：保存最近一次设置的值，timeout秒后失效。
 */
public class SimpleTimableCacher {

    private final long timeoutMillis;

    private Object value;

    private long setAt;

    public SimpleTimableCacher(Integer timeout) {
        this.timeoutMillis = timeout * 1000L;
    }

    public synchronized void setValue(Object value) {
        this.value = value;
        this.setAt = System.currentTimeMillis();
    }

    public synchronized Object getValue() {
        if (System.currentTimeMillis() - setAt >= timeoutMillis) {
            return null;
        }
        return value;
    }
}
