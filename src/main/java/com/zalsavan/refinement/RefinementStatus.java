package com.zalsavan.refinement;

/**
 * Status of a refinement loop.
 */
public enum RefinementStatus {
    /** All completion criteria were met */
    SUCCESS,

    /** Maximum iterations reached without meeting all criteria */
    MAX_ITERATIONS,

    /** Loop was stopped by a stop hook */
    STOPPED,

    /** Loop timed out */
    TIMEOUT,

    /** Loop encountered an error */
    ERROR,

    /** Loop is still in progress */
    IN_PROGRESS
}
