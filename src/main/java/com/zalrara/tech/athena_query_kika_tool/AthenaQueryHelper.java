/*
 * Runs SQL on Athena over JDBC for a caller identified by an access key, and enforces a per-day
 * query count kept in a MySQL database. The constructor stores the key. init must be called next:
 * it loads both drivers, looks the key up in the user table to get the user id, secret key and
 * quota, and builds the Athena connection properties. Each execute method checks the statement
 * text, compares the day's count of rows in the query table with the quota, opens the Athena
 * connection on first use, runs the statement, logs it to the query table and reads every row as
 * strings. release closes both connections.
 */
package com.zalrara.tech.athena_query_kika_tool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class AthenaQueryHelper {
    static final String athenaUrl = "jdbc:awsathena://athena.us-west-2.amazonaws.com:443";
    /**
     * Milliseconds in a day: 24 * 3600 * 1000 = 86,400,000, small enough to be computed in int
     * before widening to long.
     */
    static final long ONE_DAY = 24 * 3600 * 1000;
    /**
     * Can be overridden with the mysql.url system property; the literal is used only when that
     * property is unset.
     */
    static final String MySQLUrl = System.getProperty("mysql.url", "jdbc:mysql://172.31.21.163:3306/athena");
    static final String username = "athenauser";
    static final String password = "YOUR_DB_PASSWORD";
    boolean isDebug = false;
    /**
     * Set from the matched user row; it is used both to count and to log this user's queries.
     */
    int userId = -1;
    String accessKey = null;
    /**
     * Stays null until initSecretKey finds a row, and a null afterwards is how an unknown key is
     * detected.
     */
    String secretKey = null;
    /**
     * Daily limit; while it is still 0, checkQuota rejects every call.
     */
    int quota = 0;
    Properties athenaInfo = null;
    /**
     * Opened in initSecretKey and reused for quota counting and query logging, so init must run
     * before any execute method.
     */
    Connection privilegeConn = null;
    /**
     * Opened on the first execute call and kept open until release.
     */
    Connection athenaConn = null;

    /**
     * Rejects a null or empty key at once; nothing connects until init.
     */
    public AthenaQueryHelper(String accessKey) {
        if (accessKey == null || accessKey.length() == 0) {
            throw new IllegalArgumentException("AccessKey can't be null/empty.");
        }
        this.accessKey = accessKey;
    }

    public void setDebug(boolean isDebug) {
        this.isDebug = isDebug;
    }

    /**
     * Must run once before executing. The Athena driver authenticates with the access key as user
     * and the looked-up secret key as password, so the lookup has to finish first.
     */
    public void init() throws ClassNotFoundException, SQLException, IllegalAccessKeyException {
        Class.forName("com.amazonaws.athena.jdbc.AthenaDriver");
        Class.forName("com.mysql.jdbc.Driver");
        initSecretKey(accessKey);
        athenaInfo = new Properties();
        athenaInfo.put("user", accessKey);
        athenaInfo.put("password", secretKey);
        // S3 Path for your query output
        athenaInfo.put("s3_staging_dir","s3://aws-athena-query-results-YOUR_ACCOUNT_ID-us-west-2/");
        athenaInfo.put("connection_timeout", "300000"); // milliseconds
        athenaInfo.put("socket_timeout", "300000");
    }

    /**
     * If several rows match, only the first is read.
     */
    private void initSecretKey(String aKey) throws SQLException, IllegalAccessKeyException {
        String priSql = "select id,secretkey,quota from user where accesskey = ?";
        privilegeConn = DriverManager.getConnection(MySQLUrl, username, password);
        PreparedStatement statement = privilegeConn.prepareStatement(priSql);
        statement.setString(1, aKey);
        ResultSet rs = statement.executeQuery();
        if (rs.next()) {
            userId = rs.getInt(1);
            secretKey = rs.getString(2);
            // The quota column is read as a short, so the limit is confined to the short range.
            quota = rs.getShort(3);
        }
        rs.close();
        statement.close();
        // A matched row whose secretkey column is SQL NULL also ends here, because getString
        // returns null for it.
        if (secretKey == null) {
            throw new IllegalAccessKeyException(accessKey + " this accessKey is illegal.");
        }
    }

    /**
     * Allows a query only while the day's count is below quota, and a -1 count also blocks.
     * Example: with quota 100, a count of 99 passes and a count of 100 fails.
     */
    private boolean checkQuota(long t1)
            throws SQLException {
        int usedQuota = getUsedQuota(t1);
        if (isDebug) System.out.println("Today  you have used the quota:\t" + usedQuota + ", your upper limit is:\t" + quota);
        return usedQuota >= 0 && usedQuota < quota;
    }

    /**
     *
     * @param t1 timestamp in milliseconds; the day containing it (Peking time) is counted
     * @return number of queries recorded that day, or -1 if none could be read
     * @throws SQLException
     */
    public int getUsedQuota(long t1) throws SQLException {
        // The window runs from the GMT+8 date of t1 up to, but not including, the date one day
        // later, so it covers the whole calendar day whatever the time of t1. For t1 at 15:00 on
        // day D, the query counts rows with q_time >= D and < D+1.
        long t2 = t1 + ONE_DAY;
        int usedQuota = -1;
        Statement statement = privilegeConn.createStatement();
        String sql = "select count(*) from query where athena_id=" + userId + " and q_time>='"
                + Helper.getDate("yyyy-MM-dd", t1) + "' and q_time<'" + Helper.getDate("yyyy-MM-dd", t2) + "'";
        ResultSet rs = statement.executeQuery(sql);
        // count(*) yields a row even when nothing matches, so -1 remains only if no row is
        // returned.
        if (rs.next()) {
            usedQuota = rs.getInt(1);
        }
        rs.close();
        statement.close();
        return usedQuota;
    }

    /**
     * Each logged row counts against the quota. Statements that add or drop partitions are not
     * logged and so use no quota, but msck repair and show partitions are logged.
     */
    private void insertQuery(long t1, String sql) throws SQLException {
        if (sql.toLowerCase().contains("add partition") || sql.toLowerCase().contains("drop partition")) {
            return;
        }
        String insertSql = "insert into query (athena_id,q_sql,q_time) values (?,?,?)";
        PreparedStatement stmt = privilegeConn.prepareStatement(insertSql);
        stmt.setInt(1, userId);
        stmt.setString(2, sql);
        // Written as GMT+8 text, the same zone getUsedQuota uses for its day boundaries.
        stmt.setString(3, Helper.getDate("yyyy-MM-dd HH:mm:ss", t1));
        stmt.executeUpdate();
        stmt.close();
    }

    /**
     * Returns one String array per row, with one entry per column and null where the value is SQL
     * NULL; the list is empty when there are no rows.
     */
    public List<String[]> executeQuery(String sql) throws SQLException, QuotaExceededException, IllegalSqlException {
        // partition maintenance statements need no app_key/cdate filter
        if (sql.toLowerCase().contains("msck repair")
                || sql.toLowerCase().contains("show partitions")
                || sql.toLowerCase().contains("add partition")
                || sql.toLowerCase().contains("drop partition")) {
        } else {
            // Every other statement must contain both app_key and cdate somewhere in its text, in
            // any letter case.
            if (!sql.toLowerCase().contains("app_key") || !sql.toLowerCase().contains("cdate")) {
                throw new IllegalSqlException(sql + "\tmissing app_key or cdate");
            }
        }

        // Taken once before the query runs, so both the day checked and the logged time refer to
        // the start.
        long t1 = System.currentTimeMillis();
        if (!checkQuota(t1)) {
            throw new QuotaExceededException(accessKey + " this accessKey has queried more than the quota.");
        }

        List<String[]> results = new ArrayList<String[]>();
        Statement statement = null;
        try {
            // The connection made here serves later calls until release.
            if (athenaConn == null) {
                athenaConn = DriverManager.getConnection(athenaUrl, athenaInfo);
            }
            statement = athenaConn.createStatement();
            if (isDebug) System.out.println("running query:\t" + sql);
            long t2 = System.currentTimeMillis();
            ResultSet resultSet = statement.executeQuery(sql);
            if (isDebug) System.out.println("executeQuery completed.\t" + (System.currentTimeMillis() - t2));
            ResultSetMetaData rsmd = resultSet.getMetaData();
            int columnCount = rsmd.getColumnCount();
            // Reached only if the statement ran without throwing, so failed queries use no quota;
            // logging happens before the rows are read.
            insertQuery(t1, sql);
            while (resultSet.next()) {
                String[] oneResult = new String[columnCount];
                for (int i = 0; i < columnCount; i++) {
                    if (resultSet.getObject(i + 1) == null) {
                        oneResult[i] = null;
                    } else {
                        oneResult[i] = resultSet.getObject(i + 1).toString();
                    }
                }
                results.add(oneResult);
            }
            resultSet.close();
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
        return results;
    }

    /**
     * Applies the same checks, quota and logging as executeQuery, but prints each row instead of
     * collecting it.
     */
    public void executeQueryNoReturn(String sql) throws SQLException, QuotaExceededException, IllegalSqlException {
        if (sql.toLowerCase().contains("msck repair")
                || sql.toLowerCase().contains("show partitions")
                || sql.toLowerCase().contains("add partition")
                || sql.toLowerCase().contains("drop partition")) {
        } else {
            if (!sql.toLowerCase().contains("app_key") || !sql.toLowerCase().contains("cdate")) {
                throw new IllegalSqlException(sql + "\tmissing app_key or cdate");
            }
        }

        long t1 = System.currentTimeMillis();
        if (!checkQuota(t1)) {
            throw new QuotaExceededException(accessKey + " this accessKey has queried more than the quota.");
        }

        Statement statement = null;
        try {
            if (athenaConn == null) {
                athenaConn = DriverManager.getConnection(athenaUrl, athenaInfo);
            }
            statement = athenaConn.createStatement();
            if (isDebug) System.out.println("running query:\t" + sql);
            long t2 = System.currentTimeMillis();
            ResultSet resultSet = statement.executeQuery(sql);
            if (isDebug) System.out.println("executeQuery completed.\t" + (System.currentTimeMillis() - t2));
            ResultSetMetaData rsmd = resultSet.getMetaData();
            int columnCount = rsmd.getColumnCount();
            insertQuery(t1, sql);
            while (resultSet.next()) {
                String[] oneResult = new String[columnCount];
                for (int i = 0; i < columnCount; i++) {
                    if (resultSet.getObject(i + 1) == null) {
                        oneResult[i] = null;
                    } else {
                        oneResult[i] = resultSet.getObject(i + 1).toString();
                    }
                }
                // Columns are separated by tabs, and SQL NULL values print as the text null.
                System.out.println(String.join("\t", oneResult));
            }
            resultSet.close();
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    /**
     * Each close error is printed and swallowed, so the Athena connection is still closed if
     * closing the MySQL one fails.
     */
    public void release() {
        if (privilegeConn != null) {
            try {
                privilegeConn.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        if (athenaConn != null) {
            try {
                athenaConn.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }


}
