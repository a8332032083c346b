/*
 * Plain bean for a signed-in user's account id and email; both fields start null and change only
 * through the setters.
 */
package com.evletix.ft.dlt.common;

/**
 * 登录用户，由统一身份系统的用户信息接口（JSON）读取。
 */
public class User {

    private String accountId;

    private String email;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
