/*
 * Handles the login form POST. It takes the UserManager that application start put into the
 * servlet context and checks the submitted username and password with it. On success it stores the
 * principal and the FORM method in the session, then redirects to a URL saved in the session or to
 * the context root. A rejected login redirects to the error page named in the context, a missing
 * manager answers 500, and an SQLException becomes a ServletException.
 */
package authentication;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Přijímá přihlašovací formulář: přihlášeného uživatele uloží do relace
 * a vrátí ho na původně žádanou stránku
 */
public class LoginServlet extends HttpServlet {

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        ServletContext context = this.getServletContext();
        UserManager manager = (UserManager) context.getAttribute(Constants.USERMANAGER);

        // The manager is absent when application start did not publish it, so the servlet answers
        // 500 instead of failing on null, as loginAnswers500WhenStartFailed checks.
        if (manager == null) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }
        try {
            MyPrincipal principal = manager.login(request.getParameter("username"),
                request.getParameter("password"));

            // A null principal means the credentials were rejected; the tests send both a wrong
            // and an empty password down this path.
            if (principal == null) {
                response.sendRedirect((String) context.getAttribute(Constants.ERRORPAGE));
                return;
            }

            HttpSession session = request.getSession();
            // A URL saved earlier in the session, such as the secure page an anonymous request
            // first asked for, sends the user back there after login.
            Object redirect = session.getAttribute(Constants.REDIRECT);

            session.setAttribute(Constants.USER, principal);
            session.setAttribute(Constants.AUTHMETHOD, HttpServletRequest.FORM_AUTH);
            if (redirect != null) {
                // Removing the saved URL makes a later login in the same session go to the root
                // unless a new URL has been saved.
                session.removeAttribute(Constants.REDIRECT);
                response.sendRedirect(redirect.toString());
            } else {
                // With context path /security this gives /security/, the Location that
                // loginWithoutSavedUrlGoesToRoot expects.
                response.sendRedirect(request.getContextPath() + "/");
            }
        } catch (SQLException e) {
            throw new ServletException("Chyba databáze při přihlašování", e);
        }
    }
}
