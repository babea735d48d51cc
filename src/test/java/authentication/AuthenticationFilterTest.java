/*
 * Drives the secure area over HTTP, with one server shared by both tests. An anonymous request is
 * redirected to the login form. Logging in with the same session cookie returns the user to the
 * page first requested, which then shows the user name, login method and role. A user without the
 * needed role gets 403.
 */
package authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class AuthenticationFilterTest {

    static TestServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer(null);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void anonymousLogsInAndSeesThePage() throws Exception {
        HttpURLConnection response = server.request("/security/secure/index.jsp", null, null);
        // The cookie from the first response ties the redirect, the form and the login to one
        // session, so the login finds the saved URL.
        String cookie = TestServer.cookie(response);

        assertEquals(302, response.getResponseCode());
        assertEquals("http://localhost/security/login.html", response.getHeaderField("Location"));
        assertEquals(200, server.request("/security/login.html", cookie, null).getResponseCode());

        response = server.login(cookie, "admin", "admin");
        // The return Location carries the real port because it is the URL first requested, unlike
        // the fixed localhost login URL.
        assertEquals("http://localhost:" + server.port + "/security/secure/index.jsp",
            response.getHeaderField("Location"));

        String page = TestServer.body(server.request("/security/secure/index.jsp", cookie, null));

        assertTrue(page, page.contains("Uživatel: admin"));
        assertTrue(page, page.contains("Způsob přihlášení: FORM"));
        assertTrue(page, page.contains("Role admin: true"));
    }

    @Test
    public void userWithoutRoleIsForbidden() throws Exception {
        // With a null cookie the login opens a new session, and its cookie is taken from the login
        // response.
        String cookie = TestServer.cookie(server.login(null, "guest", "guest"));

        assertEquals(403, server.request("/security/secure/index.jsp", cookie, null).getResponseCode());
    }
}
