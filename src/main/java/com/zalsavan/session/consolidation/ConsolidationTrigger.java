package com.zalsavan.session.consolidation;

/**
 * Configurable triggers for automatic memory consolidation.
 *
 * <p>Multiple triggers can be enabled simultaneously for OR semantics
 * (any trigger fires = consolidation runs).
 */
public enum ConsolidationTrigger {

    /** Trigger when the session ends. */
    ON_SESSION_END,

    /** Trigger when token count exceeds a configured threshold. */
    TOKEN_LIMIT,

    /** Trigger on a periodic time interval. */
    TIME_INTERVAL,

    /** Trigger when message count reaches a configured threshold. */
    MESSAGE_COUNT
}
