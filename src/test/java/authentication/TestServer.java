/*
 * Starts the webapp from src/main/webapp under /security in an embedded Tomcat 7 on a free port
 * and gives tests HTTP helpers: raw requests that do not follow redirects, form login, and reading
 * the session cookie and the body. The constructor starts the server, and stop must be called to
 * stop and destroy it. manager reads the UserManager from the servlet context and returns null
 * when start did not publish one.
 */
package authentication;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.apache.catalina.Context;
import org.apache.catalina.deploy.ApplicationParameter;
import org.apache.catalina.startup.Tomcat;

/**
 * Aplikace nasazená v embedded Tomcatu 7 na volném portu, a dotazy na ni
 */
public class TestServer {

    public Tomcat tomcat = new Tomcat();

    public Context context;

    public int port;

    /**
     * @param driverName ovladač místo toho z web.xml, nebo null
     */
    public TestServer(String driverName) throws Exception {
        // Port 0 lets the system choose a free port, and the real port is read after start.
        this.tomcat.setPort(0);
        this.tomcat.setBaseDir(new File("target/tomcat-test").getAbsolutePath());
        this.context = this.tomcat.addWebapp("/security", new File("src/main/webapp").getAbsolutePath());
        if (driverName != null) {
            ApplicationParameter parameter = new ApplicationParameter();

            parameter.setName("driverName");
            parameter.setValue(driverName);
            // With override false, a context-param of the same name in web.xml does not replace
            // the driver name given here.
            parameter.setOverride(false);
            this.context.addApplicationParameter(parameter);
        }
        this.tomcat.start();
        this.port = this.tomcat.getConnector().getLocalPort();
    }

    public UserManager manager() {
        return (UserManager) this.context.getServletContext().getAttribute(Constants.USERMANAGER);
    }

    /**
     * GET, nebo POST s daty formuláře; přesměrování se nesledují
     */
    public HttpURLConnection request(String path, String cookie, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + this.port + path).openConnection();

        // Tests inspect the 302 status and the Location header themselves, so redirects must not
        // be followed.
        connection.setInstanceFollowRedirects(false);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        if (form != null) {
            // Enabling output makes HttpURLConnection send the form as a POST body.
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();

            out.write(form.getBytes("UTF-8"));
            out.close();
        }
        // Reading the status sends the request and waits for the response. Error statuses such as
        // 403 or 500 come back as codes instead of exceptions.
        connection.getResponseCode();
        return connection;
    }

    /**
     * Přihlásí uživatele formulářem v relaci cookie (nebo nové) a vrátí odpověď
     */
    public HttpURLConnection login(String cookie, String username, String password) throws Exception {
        // The username and password are put into the form body as given, without URL encoding.
        return this.request("/security/login", cookie, "username=" + username + "&password=" + password);
    }

    public static String cookie(HttpURLConnection connection) {
        // Keeps the name=value part of the Set-Cookie header, such as JSESSIONID=abc, and drops
        // attributes like Path. A response without that header makes this throw.
        return connection.getHeaderField("Set-Cookie").split(";")[0];
    }

    public static String body(HttpURLConnection connection) throws Exception {
        InputStream in = connection.getInputStream();
        // The \A delimiter makes the whole stream a single token, and an empty body yields "".
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");

        return scanner.hasNext() ? scanner.next() : "";
    }

    public void stop() throws Exception {
        this.tomcat.stop();
        this.tomcat.destroy();
    }
}
