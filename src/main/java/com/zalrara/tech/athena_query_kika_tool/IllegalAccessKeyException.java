/*
 * Thrown by init when the access key matches no user with a secret key.
 */
package com.zalrara.tech.athena_query_kika_tool;

public class IllegalAccessKeyException extends Exception {
    public IllegalAccessKeyException(String message) {
        super(message);
    }
}
