/*
 * Command-line entry point taking the access key, the SQL and an optional third argument -d for
 * debug output. It prints the rows and does nothing when fewer than two arguments are given.
 */
package com.zalrara.tech.athena_query_kika_tool;

import java.sql.SQLException;

public class AthenaQueryTool {
    public static void main( String[] args ) throws IllegalAccessKeyException, SQLException, ClassNotFoundException, QuotaExceededException, IllegalSqlException {
        if (args.length < 2) {
            return;
        }
        AthenaQueryHelper tool = new AthenaQueryHelper(args[0]);
        tool.init();
        if (args.length == 3 && args[2].equals("-d")) {
            tool.setDebug(true);
        }

        String qSql = args[1];
        tool.executeQueryNoReturn(qSql);
        tool.release();
    }





}
