package com.zalsavan.context.snapshot;

/**
 * Why a context snapshot was taken; the names are persisted.
 */
public enum SnapshotTrigger {
    MANUAL,
    CONVERSATION_START,
    CONVERSATION_END,
    PRE_DECISION,
    POST_DECISION
}
