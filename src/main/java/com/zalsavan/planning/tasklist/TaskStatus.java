package com.zalsavan.planning.tasklist;

/** Task execution status. */
public enum TaskStatus {
    /**
     * TaskResult's factory methods never produce PENDING.
     */
    PENDING,
    COMPLETED,
    FAILED,
    SKIPPED
}
