/*
 * Guards requests by role. init gathers the allowed role names, and doFilter lets a request
 * through only when the principal in the session holds one of them. Passed requests continue
 * wrapped in MyHttpRequest. A visitor with no principal has the request URL saved in the session
 * and is redirected to the login form URL that ApplicationListener stored.
 */
package authentication;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public final class AuthenticationFilter implements Filter {

    /**
     * Allowed role names. The set stays null until init runs, and while it is null doFilter
     * answers 500.
     */
    Set roles = null;

    public void destroy() {
    }

    public void doFilter(ServletRequest request, ServletResponse response,
    FilterChain chain) throws IOException, ServletException {
        // Breaking out of this labeled block skips every other branch and falls through to the 500
        // response.
        InitException: {
            if (this.roles == null) {
                break InitException;
            }
            // getSession() creates a session when none exists, so the redirect URL below can
            // always be stored.
            HttpSession session = ((HttpServletRequest) request).getSession();
            ServletContext context = session.getServletContext();
            MyPrincipal user = (MyPrincipal) session.getAttribute(Constants.USER);

            if (user != null) {
                Iterator it = user.getRoles().iterator();

                while (it.hasNext()) {
                    // The first of the user's roles found in the allowed set grants access. An
                    // empty allowed set rejects every logged-in user with 403.
                    if (this.roles.contains(it.next())) {
                        chain.doFilter(new MyHttpRequest((HttpServletRequest) request), response);
                        return;
                    }
                }
                ((HttpServletResponse) response).sendError(HttpServletResponse.SC_FORBIDDEN);
            } else {
                // Stores the StringBuffer that getRequestURL returns, which does not include the
                // query string.
                session.setAttribute(Constants.REDIRECT,
                    (((HttpServletRequest) request).getRequestURL()));
                ((HttpServletResponse) response).sendRedirect((String) context.getAttribute(Constants.LOGINFORM));
            }
            return;
        }
        ((HttpServletResponse) response).sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }

    public void init(FilterConfig filterConfig) throws ServletException {
        this.roles = new HashSet();

        for (Enumeration en = filterConfig.getInitParameterNames();
        en.hasMoreElements(); ) {
            String key = (String) en.nextElement();

            // Every parameter whose name starts with "role", such as role1 or roleAdmin, adds its
            // value to the allowed set.
            if (key.startsWith("role")) {
                String value = filterConfig.getInitParameter(key);
                this.roles.add(value);
            }
        }
    }
}
