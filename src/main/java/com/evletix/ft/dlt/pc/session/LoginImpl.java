/*
 * Keeps the logged-in User as an HttpSession attribute whose name comes from dlt.pc.session.name,
 * defaulting to user.
 */
package com.evletix.ft.dlt.pc.session;

import com.evletix.ft.dlt.common.User;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Value;

public class LoginImpl implements Login {

    @Value("${dlt.pc.session.name:user}")
    private String sessionName;

    @Override
    public boolean onSuccess(User user, HttpServletRequest request, HttpServletResponse response) {
        // getSession() creates a session when none exists, so a first successful login always
        // starts one.
        request.getSession().setAttribute(sessionName, user);
        return true;
    }

    @Override
    public void onFailure(User user, HttpServletRequest request, HttpServletResponse response) {

    }

    @Override
    public boolean already(HttpServletRequest request, HttpServletResponse response) {
        // getSession(false) avoids creating a session merely to check, and a request with no
        // session counts as not logged in.
        HttpSession session = request.getSession(false);
        if(session == null) {
            return false;
        }
        User account = (User)session.getAttribute(sessionName);
        // A stored User without an account id is treated as not logged in.
        if(account != null && account.getAccountId() != null) {
            return true;
        }
        return false;
    }

    @Override
    public void logout(HttpServletRequest request, HttpServletResponse response) {
        request.getSession().removeAttribute(sessionName);
    }

}
