/*
 * Keeps one JDBC connection plus the table and column names used to check and register users
 * against a user table and a user-role table. After the setters are filled, openConnection must
 * run before login or register, which both use that connection. Credentials are hashed with the
 * configured MessageDigest algorithm as lowercase hex, while an empty algorithm name leaves them
 * unhashed. login and register are synchronized, so two calls to them on one instance never run at
 * once.
 */
package authentication;

import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.regex.PatternSyntaxException;

public class UserManager {

    /**
     * Null until openConnection succeeds, and null again after closeConnection.
     */
    private Connection connection;

    private String connectionName;

    private String connectionPassword;

    private String connectionURL;

    /**
     * Name of a MessageDigest algorithm; an empty value means credentials are used as given.
     */
    private String digest;

    private String driverName;

    private String roleNameCol;

    private String userCredCol;

    private String userNameCol;

    private String userTable;

    private String userRoleTable;

    /**
     * Does nothing when no connection is open, so a second call is harmless. The field is cleared
     * only after close returns without an exception.
     */
    public void closeConnection() throws SQLException {
        Connection connection = this.getConnection();

        if (connection != null) {
            connection.close();
            this.setConnection(null);
        }
    }

    /**
     * Each byte becomes two lowercase hex digits, high nibble first. Byte -93 gives -93 >> 4 = -6,
     * masked to 10, which is 'a'. Then -93 & 0x0f = 3 gives '3', so the result is "a3".
     */
    public static String convert(byte bytes[]) {
        StringBuffer sb = new StringBuffer(bytes.length * 2);

        for (int i = 0; i < bytes.length; i++) {
            sb.append(convertDigit(bytes[i] >> 4));
            sb.append(convertDigit(bytes[i] & 0x0f));
        }
        return (sb.toString());
    }

    private static char convertDigit(int value) {
        // The mask removes the sign extension that >> gives negative bytes, keeping value in 0 to
        // 15.
        value &= 0x0f;

        if (value >= 10) {
            return ((char) (value - 10 + 'a'));
        } else {
            return ((char) (value + '0'));
        }
    }

    /**
     * Hashes the bytes of credentials in the platform default charset. On any exception, such as
     * an unknown algorithm name, it prints the stack trace and returns credentials unchanged, so
     * the unhashed value is used.
     */
    public String Digest(String credentials, String algorithm) {
        try {
            MessageDigest md = (MessageDigest) MessageDigest.getInstance(algorithm).clone();

            md.update(credentials.getBytes());
            return (convert(md.digest()));
        } catch (Exception e) {
            e.printStackTrace();
            return (credentials);
        }
    }

    /**
     * Closes the connection if the manager is finalized while still open.
     */
    public void finalize() throws SQLException {
        this.closeConnection();
    }

    public Connection getConnection() {
        return this.connection;
    }

    public String getConnectionName() {
        return this.connectionName;
    }

    public String getConnectionPassword() {
        return this.connectionPassword;
    }

    public String getConnectionURL() {
        return this.connectionURL;
    }

    public String getDigest() {
        return this.digest;
    }

    public String getDriverName() {
        return this.driverName;
    }

    public String getRoleNameCol() {
        return this.roleNameCol;
    }

    public String getUserCredCol() {
        return this.userCredCol;
    }

    public String getUserNameCol() {
        return this.userNameCol;
    }

    public String getUserRoleTable() {
        return this.userRoleTable;
    }

    public String getUserTable() {
        return this.userTable;
    }

    /**
     * Returns a principal with the user's name and every role row joined to it. It returns null
     * when no row matches the name and hashed credential; with the inner join, a user with no role
     * rows also gets null.
     */
    public synchronized MyPrincipal login(String username, String credentials)
    throws SQLException {
        MyPrincipal principal = null;
        String userTable = this.getUserTable();
        String userRoleTable = this.getUserRoleTable();
        String userNameCol = this.getUserNameCol();
        String userCredCol = this.getUserCredCol();
        String roleNameCol = this.getRoleNameCol();
        String pwd = credentials;
        String digestAlgorithm = this.getDigest();

        // An empty algorithm, which setDigest substitutes for null, compares the credential as
        // given.
        if ((digestAlgorithm != null) && (!"".equals(digestAlgorithm))) {
            pwd = Digest(pwd, digestAlgorithm);
        }

        // Table and column names are concatenated into the SQL; only the name and credential are
        // bound as parameters.
        PreparedStatement stmt = this.getConnection().prepareStatement("SELECT " + roleNameCol + ", " + userTable +
            "." + userNameCol + " FROM " + userTable + ", " + userRoleTable + " WHERE " +
            userTable + "." + userNameCol + " = " + userRoleTable + "." +
            userNameCol + " AND " + userTable + "." + userNameCol + " = ? AND " + userCredCol + " = ?");
        stmt.setString(1, transform(username));
        stmt.setString(2, transform(pwd));
        try {
            ResultSet rs = stmt.executeQuery();

            // The query gives one row per role, so the name is read from the first row only and
            // each row adds a role.
            while (rs.next()) {
                if (principal == null) {
                    principal = new MyPrincipal();
                    principal.setName(rs.getString(userNameCol));
                }
                principal.addRole(rs.getString(roleNameCol));
            }
            rs.close();
        } finally {
            stmt.close();
        }
        return principal;
    }

    public void openConnection() throws SQLException, ClassNotFoundException {
        // Any open connection is closed first, so reopening replaces it.
        this.closeConnection();
        // Loading the driver class lets it register with DriverManager; an unknown name throws
        // ClassNotFoundException.
        Class.forName(this.getDriverName());
        this.setConnection(DriverManager.getConnection(this.getConnectionURL(), this.getConnectionName(),
                this.getConnectionPassword()));
    }

    /**
     * Inserts one user row, then one role row per element of roles, in a single transaction; an
     * empty vector inserts only the user row. The connection's auto-commit setting is saved and
     * restored on both success and failure.
     */
    public synchronized void register(String username, String credentials, Vector roles) throws SQLException {
        Connection connection = this.getConnection();
        boolean autoCommit = connection.getAutoCommit();
        String trUsername = transform(username);
        String trCredentials = transform(credentials);

        // With auto-commit off, the user row and the role rows commit together or not at all.
        connection.setAutoCommit(false);

        String udQuery;
        String userTable = this.getUserTable();
        String userRoleTable = this.getUserRoleTable();
        String userNameCol = this.getUserNameCol();
        String userCredCol = this.getUserCredCol();
        String roleNameCol = this.getRoleNameCol();
        String pwd = trCredentials;
        String digestAlgorithm = this.getDigest();

        if ((digestAlgorithm != null) && (!"".equals(digestAlgorithm))) {
            pwd = Digest(pwd, digestAlgorithm);
        }

        udQuery = "INSERT INTO " + userTable + "(" + userNameCol + ", " + userCredCol + ") VALUES (?, ?)";

        String rQuery = "INSERT INTO " + userRoleTable + "(" + roleNameCol + ", " + userNameCol + ") VALUES(?,?)";

        try {
            PreparedStatement stmt = connection.prepareStatement(udQuery);
            PreparedStatement prepstmt;

            stmt.setString(1, trUsername);
            stmt.setString(2, transform(pwd));
            stmt.executeUpdate();
            stmt.close();
            prepstmt = connection.prepareStatement(rQuery);
            // The user name stays bound while the role parameter changes for each executeUpdate.
            prepstmt.setString(2, trUsername);

            Enumeration roleNames = roles.elements();

            while (roleNames.hasMoreElements()) {
                prepstmt.setString(1, (String) roleNames.nextElement());
                prepstmt.executeUpdate();
            }
            prepstmt.close();
            connection.commit();
            connection.setAutoCommit(autoCommit);
            return;
        } catch (SQLException error) {
            //  chyba aplikace kvuli DB - zrus transakci
            connection.rollback();
            // After the rollback undoes every insert so far, auto-commit is restored and the
            // SQLException is rethrown.
            connection.setAutoCommit(autoCommit);
            throw error;
        }
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    public void setConnectionName(String connectionName) {
        // Every setter maps null to an empty string, so once ApplicationListener has called them
        // no setting is null.
        if (connectionName == null) {
            connectionName = "";
        }
        this.connectionName = connectionName;
    }

    public void setConnectionPassword(String connectionPassword) {
        if (connectionPassword == null) {
            connectionPassword = "";
        }
        this.connectionPassword = connectionPassword;
    }

    public void setConnectionURL(String connectionURL) {
        if (connectionURL == null) {
            connectionURL = "";
        }
        this.connectionURL = connectionURL;
    }

    public void setDigest(String digest) {
        if (digest == null) {
            digest = "";
        }
        this.digest = digest;
    }

    public void setDriverName(String driverName) {
        if (driverName == null) {
            driverName = "";
        }
        this.driverName = driverName;
    }

    public void setRoleNameCol(String roleNameCol) {
        if (roleNameCol == null) {
            roleNameCol = "";
        }
        this.roleNameCol = roleNameCol;
    }

    public void setUserCredCol(String userCredCol) {
        if (userCredCol == null) {
            userCredCol = "";
        }
        this.userCredCol = userCredCol;
    }

    public void setUserNameCol(String userNameCol) {
        if (userNameCol == null) {
            userNameCol = "";
        }
        this.userNameCol = userNameCol;
    }

    public void setUserRoleTable(String userRoleTable) {
        if (userRoleTable == null) {
            userRoleTable = "";
        }
        this.userRoleTable = userRoleTable;
    }

    public void setUserTable(String userTable) {
        if (userTable == null) {
            userTable = "";
        }
        this.userTable = userTable;
    }

    /**
     * Passes the value through two String.replaceAll calls before it is bound or hashed. A
     * PatternSyntaxException yields an empty string.
     */
    private String transform(String data) {
        try {
            String firstPattern = data.replaceAll("\"", "\\\"");

            return firstPattern.replaceAll("'", "'");
        } catch (PatternSyntaxException e) {
            return ("");
        }
    }
}
