/*
 * Wraps a request so that getRemoteUser, getUserPrincipal, isUserInRole and getAuthType answer
 * from the MyPrincipal and authentication method stored in the session, not from the container.
 * Each uses getSession(false), so no session is created. Without a session, or without a
 * principal, they return null or false.
 */
package authentication;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

public final class MyHttpRequest extends HttpServletRequestWrapper {

    public MyHttpRequest(HttpServletRequest request) {
        super(request);
    }

    public String getRemoteUser() {
        HttpSession session = getSession(false);

        if (session != null) {
            MyPrincipal principal = (MyPrincipal) session.getAttribute(Constants.USER);

            if (principal != null) {
                return principal.getName();
            }
        }
        return null;
    }

    public Principal getUserPrincipal() {
        HttpSession session = getSession(false);

        if (session != null) {
            return (MyPrincipal) session.getAttribute(Constants.USER);
        } else {
            return null;
        }
    }

    public boolean isUserInRole(String role) {
        MyPrincipal principal = (MyPrincipal) getUserPrincipal();

        if (principal != null) {
            return principal.isUserInRole(role);
        } else {
            return false;
        }
    }

    public String getAuthType() {
        HttpSession session = getSession(false);

        if (session != null) {
            // Returns whatever string is stored under AUTHMETHOD, or null when it is unset.
            return (String) session.getAttribute(Constants.AUTHMETHOD);
        } else {
            return null;
        }
    }
}
