/*
 * Checks application start and stop. After start the manager holds an open connection and the
 * context holds absolute URLs of the login form and error page. After stop the manager is gone
 * from the context and its connection is null.
 */
package authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import javax.servlet.ServletContext;

import org.junit.Test;

public class ApplicationListenerTest {

    @Test
    public void startPublishesManagerAndStopClosesIt() throws Exception {
        TestServer server = new TestServer(null);
        ServletContext context = server.context.getServletContext();
        UserManager manager = server.manager();

        assertFalse(manager.getConnection().isClosed());
        assertEquals("http://localhost/security/login.html", context.getAttribute(Constants.LOGINFORM));
        assertEquals("http://localhost/security/loginError.html", context.getAttribute(Constants.ERRORPAGE));

        // Stopping Tomcat runs the application's shutdown, which the two assertions that follow
        // observe.
        server.stop();
        assertNull(context.getAttribute(Constants.USERMANAGER));
        assertNull(manager.getConnection());
    }
}
