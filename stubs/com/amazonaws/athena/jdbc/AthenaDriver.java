/*
 * Stand-in for Amazon's Athena JDBC driver, which is not served here and whose service can't be reached.
 * It accepts jdbc:awsathena:// URLs, ignores host, user, password and all other properties, and runs each
 * query as it is on the local database named by the system property athena.standin.url.
 * Athena's partition statements are kept in that database's table standin_partitions.
 */
package com.amazonaws.athena.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AthenaDriver implements Driver {
    static final String PREFIX = "jdbc:awsathena://";
    static final String DEFAULT_URL = "jdbc:mysql://localhost:3306/athena_data?user=athenauser&password=YOUR_DB_PASSWORD";
    static final Pattern ALTER = Pattern.compile("^\\s*alter\\s+table\\s+([\\w.]+)\\s+(add|drop)\\s", Pattern.CASE_INSENSITIVE);
    static final Pattern PARTITION = Pattern.compile("partition\\s*\\(([^)]*)\\)", Pattern.CASE_INSENSITIVE);
    static final Pattern MSCK = Pattern.compile("^\\s*msck\\s+repair\\s+table\\s+([\\w.]+)", Pattern.CASE_INSENSITIVE);
    static final Pattern SHOW = Pattern.compile("^\\s*show\\s+partitions\\s+([\\w.]+)", Pattern.CASE_INSENSITIVE);

    static {
        try {
            DriverManager.registerDriver(new AthenaDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        final Connection conn = DriverManager.getConnection(System.getProperty("athena.standin.url", DEFAULT_URL));
        Statement init = conn.createStatement();
        init.execute("create table if not exists standin_partitions (table_name varchar(255) not null,"
                + " spec varchar(255) not null, primary key (table_name, spec))");
        init.close();
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[]{Connection.class},
                (proxy, method, args) -> {
                    Object result = invoke(conn, method, args);
                    // Only statements from createStatement() with no arguments are wrapped, and of
                    // those only executeQuery gets partition handling. execute, executeUpdate and
                    // prepareStatement reach the local database unchanged, whereas Athena's driver
                    // sends every statement to the service.
                    if (!method.getName().equals("createStatement") || args != null) {
                        return result;
                    }
                    Statement statement = (Statement) result;
                    return Proxy.newProxyInstance(Statement.class.getClassLoader(), new Class<?>[]{Statement.class},
                            (p, m, a) -> m.getName().equals("executeQuery")
                                    ? executeQuery(conn, statement, (String) a[0]) : invoke(statement, m, a));
                });
    }

    static Object invoke(Object target, java.lang.reflect.Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    static ResultSet executeQuery(Connection conn, Statement statement, String sql) throws SQLException {
        Matcher m;
        if ((m = SHOW.matcher(sql)).find()) {
            PreparedStatement ps = conn.prepareStatement("select spec from standin_partitions where table_name = ? order by spec");
            ps.setString(1, m.group(1));
            return ps.executeQuery();
        }
        if ((m = ALTER.matcher(sql)).find()) {
            PreparedStatement ps = conn.prepareStatement(m.group(2).equalsIgnoreCase("add")
                    ? "insert ignore into standin_partitions (table_name, spec) values (?, ?)"
                    : "delete from standin_partitions where table_name = ? and spec = ?");
            ps.setString(1, m.group(1));
            Matcher p = PARTITION.matcher(sql);
            while (p.find()) {
                StringBuilder spec = new StringBuilder();
                for (String pair : p.group(1).split(",")) {
                    String[] kv = pair.split("=", 2);
                    spec.append(spec.length() == 0 ? "" : "/").append(kv[0].trim()).append('=')
                            .append(kv[1].trim().replaceAll("^['\"]|['\"]$", ""));
                }
                ps.setString(2, spec.toString());
                ps.executeUpdate();
            }
            ps.close();
        } else if ((m = MSCK.matcher(sql)).find()) {
            // MSCK REPAIR is imitated by listing distinct app_key and cdate values of the named
            // local table, while Athena derives partitions from the table's storage location.
            PreparedStatement ps = conn.prepareStatement("insert ignore into standin_partitions (table_name, spec)"
                    + " select distinct ?, concat('app_key=', app_key, '/cdate=', cdate) from " + m.group(1));
            ps.setString(1, m.group(1));
            ps.executeUpdate();
            ps.close();
        } else {
            return statement.executeQuery(sql);
        }
        return statement.executeQuery("select spec from standin_partitions where 1 = 0");
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() {
        return Logger.getLogger(AthenaDriver.class.getName());
    }
}
