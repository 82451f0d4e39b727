/*
 * Thrown when the key's count of queries for the day has reached its quota.
 */
package com.zalrara.tech.athena_query_kika_tool;

public class QuotaExceededException extends Exception {
    public QuotaExceededException(String message) {
        super(message);
    }
}
