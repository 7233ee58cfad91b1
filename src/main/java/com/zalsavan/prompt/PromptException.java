package com.zalsavan.prompt;

/**
 * Thrown when a prompt template cannot be found, loaded or rendered.
 */
public class PromptException extends RuntimeException {

    public PromptException(String message) {
        super(message);
    }

    public PromptException(String message, Throwable cause) {
        super(message, cause);
    }
}
