/*
 * Creates one shared UserManager when the web application starts and disposes of it at shutdown.
 * Startup copies database and table settings from context init parameters into the manager and
 * opens its connection. Only after that does it publish the manager, plus absolute login-form and
 * error-page URLs, as context attributes under the keys in Constants. A failed start leaves those
 * attributes unset and only logs the cause.
 */
package authentication;

import java.net.MalformedURLException;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class ApplicationListener implements ServletContextListener {
    /**
     * The attribute is removed before the connection is closed. A SQLException from closing is
     * swallowed, and shutdown continues.
     */
    public void contextDestroyed(ServletContextEvent sce) {
        ServletContext context = sce.getServletContext();
        UserManager manager = (UserManager) context.getAttribute(Constants.USERMANAGER);

        try {
            if (manager != null) {
                context.removeAttribute(Constants.USERMANAGER);
                manager.closeConnection();
            }
        } catch (SQLException e) {
        }
    }

    public void contextInitialized(ServletContextEvent sce) {
        ServletContext context = sce.getServletContext();
        UserManager manager = new UserManager();

        // Missing init parameters arrive as null, which each setter turns into an empty string.
        manager.setConnectionName(context.getInitParameter("connectionName"));
        manager.setConnectionPassword(context
            .getInitParameter("connectionPassword"));
        manager.setConnectionURL(context.getInitParameter("connectionURL"));
        manager.setDigest(context.getInitParameter("digest"));
        manager.setDriverName(context.getInitParameter("driverName"));
        manager.setRoleNameCol(context.getInitParameter("roleNameCol"));
        manager.setUserCredCol(context.getInitParameter("userCredCol"));
        manager.setUserNameCol(context.getInitParameter("userNameCol"));
        manager.setUserRoleTable(context.getInitParameter("userRoleTable"));
        manager.setUserTable(context.getInitParameter("userTable"));

        try {
            manager.openConnection();
            // Reached only after openConnection succeeds, so this attribute is never set to a
            // manager whose connection failed to open here.
            context.setAttribute(Constants.USERMANAGER, manager);
            try {
                context.setAttribute(Constants.LOGINFORM, new StringBuffer("http:/")
                        .append(context.getResource("/").getPath())
                        .append(context.getInitParameter("loginForm"))
                        .toString());
                context.setAttribute(Constants.ERRORPAGE, new StringBuffer("http:/")
                        .append(context.getResource("/").getPath())
                        .append(context.getInitParameter("loginError"))
                        .toString());
            } catch(MalformedURLException e) {}
        } catch (SQLException e) {
            context.log(
                "Nelze inicializovat managera uživatelů. Autentifikace nebude fungovat!",
                e);
        } catch (ClassNotFoundException e) {
            context.log("Problém s ovladačem pro databázi. Autentifikace nebude fungovat!", e);
        }
    }
}
