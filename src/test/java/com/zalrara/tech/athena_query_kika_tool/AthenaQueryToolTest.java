package com.zalrara.tech.athena_query_kika_tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class AthenaQueryToolTest {
    /**
     * Filters on both app_key and cdate, which the helper requires (see
     * sqlWithoutCdateOrAppKeyIsRefused). Ascending order puts the null clicks row first in MySQL,
     * so the expected rows are t/null then t/3, and the 'u' row is excluded.
     */
    static final String SELECT = "select app_key, clicks from events where app_key='t' and cdate='2026-12-17' order by clicks";
    /**
     * Opened in createEvents and closed in dropEvents; every helper method below goes through it.
     */
    static Connection db;

    @BeforeClass
    public static void createEvents() throws Exception {
        db = DriverManager.getConnection(AthenaQueryHelper.MySQLUrl, AthenaQueryHelper.username, AthenaQueryHelper.password);
        Statement st = db.createStatement();
        st.execute("create table athena_data.events (app_key varchar(32), cdate date, clicks int)");
        // Two rows match SELECT, one of them with null clicks to test null handling; the 'u' row
        // must be filtered out.
        st.execute("insert into athena_data.events values ('t','2026-12-17',3), ('t','2026-12-17',null), ('u','2026-12-17',5)");
    }

    @AfterClass
    public static void dropEvents() throws Exception {
        db.createStatement().execute("drop table athena_data.events");
        db.close();
    }

    @After
    public void cleanUp() throws Exception {
        Statement st = db.createStatement();
        // Logged queries go first: once the users are deleted, the join can no longer find their
        // rows by access key.
        st.execute("delete query from query join user on query.athena_id = user.id where user.accesskey like 'test-%'");
        st.execute("delete from user where accesskey like 'test-%'");
        // Partitions added through the Athena stub persist in standin_partitions, so a test that
        // fails before its drop would otherwise leak them.
        st.execute("delete from athena_data.standin_partitions where table_name = 'events'");
    }

    /**
     * Returns the generated user id, which query.athena_id refers to and recorded() filters on.
     */
    static int addUser(String key, int quota) throws Exception {
        PreparedStatement ps = db.prepareStatement("insert into user (accesskey, secretkey, quota) values (?, 'secret', ?)",
                Statement.RETURN_GENERATED_KEYS);
        ps.setString(1, key);
        ps.setInt(2, quota);
        ps.executeUpdate();
        ResultSet rs = ps.getGeneratedKeys();
        rs.next();
        return rs.getInt(1);
    }

    /**
     * group_concat joins every logged q_sql for the user with commas and yields null when there is
     * none. This lets one call check both what was logged and whether anything was.
     */
    static String recorded(int id) throws Exception {
        PreparedStatement ps = db.prepareStatement("select group_concat(q_sql) from query where athena_id = ?");
        ps.setInt(1, id);
        ResultSet rs = ps.executeQuery();
        rs.next();
        return rs.getString(1);
    }

    /**
     * main writes its output to System.out, so the stream is swapped to capture it and restored in
     * finally even when main throws.
     */
    static String run(String... args) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            AthenaQueryTool.main(args);
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    static AthenaQueryHelper helper(String key) throws Exception {
        AthenaQueryHelper helper = new AthenaQueryHelper(key);
        helper.init();
        return helper;
    }

    @Test
    public void commandLinePrintsRowsAndRecordsQuery() throws Exception {
        int id = addUser("test-cli", 10);
        // Output has one line per row with tab-separated columns, and a null cell is printed as
        // the text "null".
        assertEquals("t\tnull\nt\t3\n", run("test-cli", SELECT));
        assertEquals(SELECT, recorded(id));
    }

    @Test
    public void debugFlagPrintsQuotaAndQuery() throws Exception {
        addUser("test-debug", 10);
        String out = run("test-debug", SELECT, "-d");
        // The quota line reports 0 used, so it is printed before this run's query is counted.
        assertTrue(out, out.contains("Today  you have used the quota:\t0, your upper limit is:\t10"));
        assertTrue(out, out.contains("running query:\t" + SELECT));
    }

    @Test(expected = IllegalAccessKeyException.class)
    public void unknownAccessKeyIsRefused() throws Exception {
        // No user row exists for this key, so creating and initialising the helper must throw.
        helper("test-unknown");
    }

    @Test
    public void sqlWithoutCdateOrAppKeyIsRefused() throws Exception {
        int id = addUser("test-sql", 10);
        AthenaQueryHelper helper = helper("test-sql");
        for (String sql : new String[]{"select * from events where app_key='t'", "select * from events where cdate='2026-12-17'"}) {
            try {
                helper.executeQuery(sql);
                fail(sql);
            } catch (IllegalSqlException expected) {
            }
        }
        helper.release();
        // Refused SQL is never logged.
        assertEquals(null, recorded(id));
    }

    @Test(expected = QuotaExceededException.class)
    public void queryBeyondDailyQuotaIsRefused() throws Exception {
        addUser("test-quota", 2);
        AthenaQueryHelper helper = helper("test-quota");
        helper.executeQuery(SELECT);
        helper.executeQuery(SELECT);
        // A quota of 2 allows the first two queries, so the third is the one expected to throw.
        helper.executeQuery(SELECT);
    }

    @Test
    public void partitionUpkeepNeedsNoFilterAndAddOrDropIsNotRecorded() throws Exception {
        int id = addUser("test-partition", 10);
        AthenaQueryHelper helper = helper("test-partition");
        // Partition upkeep needs no app_key or cdate filter. Of the three statements, only SHOW
        // PARTITIONS is expected in the log (see the assertion below).
        helper.executeQuery("ALTER TABLE events ADD PARTITION (app_key='t', cdate='2026-12-17')");
        List<String[]> rows = helper.executeQuery("SHOW PARTITIONS events");
        helper.executeQuery("alter table events drop partition (app_key='t', cdate='2026-12-17')");
        helper.release();
        // The stub builds the spec from the ADD PARTITION pairs with the quotes stripped, e.g.
        // app_key='t', cdate='2026-12-17' gives app_key=t/cdate=2026-12-17.
        assertArrayEquals(new String[]{"app_key=t/cdate=2026-12-17"}, rows.get(0));
        assertEquals("SHOW PARTITIONS events", recorded(id));
    }

    @Test
    public void executeQueryReturnsRowsKeepingNull() throws Exception {
        addUser("test-rows", 10);
        AthenaQueryHelper helper = helper("test-rows");
        List<String[]> rows = helper.executeQuery(SELECT);
        helper.release();
        assertEquals(2, rows.size());
        assertArrayEquals(new String[]{"t", null}, rows.get(0));
        assertArrayEquals(new String[]{"t", "3"}, rows.get(1));
    }

    @Test
    public void usedQuotaCountsThePekingDay() throws Exception {
        int id = addUser("test-day", 10);
        AthenaQueryHelper helper = helper("test-day");
        // One query is logged just before midnight and one just after. At the instant used below
        // only 'late' falls on the same Peking day, so the expected count is 1.
        PreparedStatement ps = db.prepareStatement("insert into query (athena_id, q_sql, q_time) values (?, 'late', '2026-12-17 23:59:59'), (?, 'next', '2026-12-18 00:00:01')");
        ps.setInt(1, id);
        ps.setInt(2, id);
        ps.executeUpdate();
        // 2026-12-17 02:00 in Peking, still 2026-12-16 in UTC
        assertEquals(1, helper.getUsedQuota(1797444000000L));
        helper.release();
    }

    @Test(expected = IllegalArgumentException.class)
    public void emptyAccessKeyIsRefused() {
        // The constructor alone rejects an empty key, so no database access is needed.
        new AthenaQueryHelper("");
    }
}
