package com.zalsavan.state;

/**
 * Thrown when stored state cannot be read or written.
 */
public class StateException extends RuntimeException {
    public StateException(String message, Throwable cause) {
        super(message, cause);
    }
}
