/*
 * Thrown when a statement lacks the required app_key or cdate text.
 */
package com.zalrara.tech.athena_query_kika_tool;

public class IllegalSqlException extends Exception {
    public IllegalSqlException(String message) {
        super(message);
    }
}
