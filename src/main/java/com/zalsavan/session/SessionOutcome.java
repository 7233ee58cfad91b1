package com.zalsavan.session;

/**
 * Outcome of a session.
 */
public enum SessionOutcome {
    /** Session completed successfully */
    SUCCESS,

    /** Session failed with error */
    FAILED,

    /** Session was cancelled */
    CANCELLED,

    /** Session timed out */
    TIMEOUT,

    /** Session hit max iterations */
    MAX_ITERATIONS,

    /** Session is still in progress */
    IN_PROGRESS,

    /** Unknown outcome */
    UNKNOWN
}
