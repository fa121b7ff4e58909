package com.obdevan.android.library.common;

/**
 * Unchecked exception for the library's and apps' own failures.
 */
public class ObdeVanException extends RuntimeException {

    public ObdeVanException(String message) {
        super(message);
    }

    public ObdeVanException(String message, Throwable cause) {
        super(message, cause);
    }
}
