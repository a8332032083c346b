/*
 * broken() stamps the current time, and isBroken() stays true until retryInterval seconds have
 * passed since that stamp; before any failure it is false.
 */
package com.evletix.ft.dlt.common.util;

/**
 * 简单熔断器：调用远程服务出错后熔断，retryInterval秒后才允许再次调用。
 */
public class SimpleCircuitBreaker {

    private final long retryIntervalMillis;

    // 最近一次熔断的时间，0表示从未熔断
    private volatile long brokenAt;

    public SimpleCircuitBreaker(Integer retryInterval) {
        // A null retryInterval throws on unboxing.
        this.retryIntervalMillis = retryInterval * 1000L;
    }

    public void broken() {
        brokenAt = System.currentTimeMillis();
    }

    public boolean isBroken() {
        return brokenAt != 0 && System.currentTimeMillis() - brokenAt < retryIntervalMillis;
    }
}
