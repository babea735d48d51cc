/*
 * Tests the login servlet and user registration against one shared server. It covers redirects on
 * success and failure, the principal stored in the session, the roles and stored credential of a
 * registered user, and rollback of a failed registration, also while another registration runs at
 * the same time. It also checks the 500 answer when start published no manager.
 */
package authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.HttpURLConnection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LoginServletTest {

    static TestServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer(null);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private MyPrincipal sessionUser(HttpURLConnection response) throws Exception {
        // A cookie such as JSESSIONID=abc splits on = into its session id. The id is looked up in
        // Tomcat's own session manager, so the session attribute is read without another request.
        String id = TestServer.cookie(response).split("=")[1];

        return (MyPrincipal) server.context.getManager().findSession(id).getSession().getAttribute(Constants.USER);
    }

    /**
     * Reads the credential column through the manager's own connection. A null result means no
     * row, which the tests treat as the user not being registered.
     */
    private String storedCredential(String username) throws SQLException {
        PreparedStatement stmt = server.manager().getConnection()
            .prepareStatement("SELECT user_pass FROM users WHERE user_name = ?");

        stmt.setString(1, username);
        ResultSet rs = stmt.executeQuery();
        String credential = rs.next() ? rs.getString(1) : null;

        stmt.close();
        return credential;
    }

    @Test
    public void loginWithoutSavedUrlGoesToRoot() throws Exception {
        HttpURLConnection response = server.login(null, "admin", "admin");

        assertEquals(302, response.getResponseCode());
        assertEquals("/security/", response.getHeaderField("Location"));
        assertEquals("admin", this.sessionUser(response).getName());
    }

    @Test
    public void wrongOrEmptyPasswordGoesToErrorPage() throws Exception {
        String[] passwords = {"spatne", ""};

        for (int i = 0; i < passwords.length; i++) {
            HttpURLConnection response = server.login(null, "admin", passwords[i]);

            assertEquals(302, response.getResponseCode());
            assertEquals("http://localhost/security/loginError.html", response.getHeaderField("Location"));
        }
    }

    @Test
    public void registeredUserLogsInWithItsRoles() throws Exception {
        Vector roles = new Vector();

        roles.add("admin");
        roles.add("editor");
        server.manager().register("karel", "tajne", roles);

        HttpURLConnection response = server.login(null, "karel", "tajne");
        HashSet expected = new HashSet(roles);

        assertEquals(302, response.getResponseCode());
        assertEquals(expected, this.sessionUser(response).getRoles());
        // The stored credential must equal this fixed value, not the submitted password itself.
        assertEquals("9aeab6643d73b7e2d210471a3e82112b074271226e5d1b17411f3413c925097b",
            this.storedCredential("karel"));
    }

    @Test
    public void failedRegisterIsRolledBack() throws Exception {
        Vector roles = new Vector();

        roles.add("editor");
        // The repeated role makes register throw SQLException, which the test requires through
        // fail().
        roles.add("editor");
        try {
            server.manager().register("jana", "heslo", roles);
            fail();
        } catch (SQLException e) {
        }
        // Nothing of the failed registration may remain, and the connection must be back in
        // auto-commit mode.
        assertNull(this.storedCredential("jana"));
        assertTrue(server.manager().getConnection().getAutoCommit());
    }

    @Test
    public void concurrentRegisterDoesNotCommitFailedOne() throws Exception {
        final CountDownLatch inside = new CountDownLatch(1);
        final CountDownLatch other = new CountDownLatch(1);
        // When elements is called on this Vector, it signals inside and then blocks for up to two
        // seconds on other. This holds petr's registration open while eva's runs on the same
        // manager.
        final Vector failing = new Vector() {
            public Enumeration elements() {
                inside.countDown();
                try {
                    other.await(2, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
                return super.elements();
            }
        };
        Vector roles = new Vector();
        Thread first = new Thread() {
            public void run() {
                try {
                    server.manager().register("petr", "heslo", failing);
                } catch (SQLException e) {
                }
            }
        };

        failing.add("editor");
        failing.add("editor");
        roles.add("guest");
        first.start();
        // Waits until the first thread is inside its registration before starting the second.
        inside.await();
        server.manager().register("eva", "heslo", roles);
        other.countDown();
        first.join();
        // Petr's registration fails on the repeated role, so it must leave no row, while eva's,
        // run in the middle of it, must be stored.
        assertNull(this.storedCredential("petr"));
        assertNotNull(this.storedCredential("eva"));
    }

    @Test
    public void loginAnswers500WhenStartFailed() throws Exception {
        // With this driver name start publishes no manager, as the first assertion checks. The
        // finally block stops this extra server even when an assertion fails.
        TestServer broken = new TestServer("org.example.NoDriver");

        try {
            assertNull(broken.manager());
            assertEquals(500, broken.login(null, "admin", "admin").getResponseCode());
        } finally {
            broken.stop();
        }
    }
}
