/*
 * Contract for session handling around login: record a successful or failed login, check whether
 * the request already belongs to a logged-in user, and log out.
 */
package com.evletix.ft.dlt.pc.session;

import com.evletix.ft.dlt.common.User;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 登录会话管理接口。
 */
public interface Login {

    boolean onSuccess(User user, HttpServletRequest request, HttpServletResponse response);

    void onFailure(User user, HttpServletRequest request, HttpServletResponse response);

    boolean already(HttpServletRequest request, HttpServletResponse response);

    void logout(HttpServletRequest request, HttpServletResponse response);

}
