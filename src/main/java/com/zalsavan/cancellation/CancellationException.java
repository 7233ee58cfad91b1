package com.zalsavan.cancellation;

/**
 * Thrown when running work is cancelled or interrupted.
 */
public class CancellationException extends RuntimeException {
    public CancellationException(String message, Throwable cause) {
        super(message, cause);
    }
}
