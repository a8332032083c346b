/*
 * JSON body of the outgoing SSO endpoint. appId selects a callback URL from the configured apps,
 * and targetPageUrl is passed to the identity system as the state parameter.
 */
package com.evletix.ft.dlt.pc.sso;

public class SsoServiceRequest {

    private String appId;

    private String targetPageUrl;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getTargetPageUrl() {
        return targetPageUrl;
    }

    public void setTargetPageUrl(String targetPageUrl) {
        this.targetPageUrl = targetPageUrl;
    }

    @Override
    public String toString() {
        return "SsoServiceRequest{" +
                "appId='" + appId + '\'' +
                ", targetPageUrl='" + targetPageUrl + '\'' +
                '}';
    }
}
