package com.zalsavan.exceptions;

/**
 * Base unchecked exception of the library.
 */
public class ZalsaVanException extends RuntimeException {

    /**
     * @param retryable whether the failed operation may succeed when retried
     */
    public ZalsaVanException(String message, boolean retryable) {
        super(message);
    }

    public ZalsaVanException(String message, Throwable cause, boolean retryable) {
        super(message, cause);
    }

    public ZalsaVanException(String message, Throwable cause) {
        super(message, cause);
    }
}
