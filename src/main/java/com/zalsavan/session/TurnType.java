package com.zalsavan.session;

/**
 * Type of conversation turn.
 */
public enum TurnType {
    /** User message */
    USER_MESSAGE,

    /** Assistant response */
    ASSISTANT_MESSAGE,

    /** System message or instruction */
    SYSTEM_MESSAGE,

    /** Tool call request */
    TOOL_CALL,

    /** Tool execution result */
    TOOL_RESULT,

    /** Error occurred */
    ERROR,

    /** Checkpoint/save point */
    CHECKPOINT,

    /** Thinking/reasoning (if captured) */
    THINKING
}
