/*
 * Decides when to run a MemoryConsolidationPipeline on a session. Callers report each added
 * message through onMessageAdded and the end of a session through onSessionEnd. Each path checks
 * the enabled triggers before handing off to tryConsolidate. One atomic message counter is shared
 * across calls and is reset only after a pipeline run returns normally, and an atomic flag lets
 * only one consolidation run at a time on this instance. A null result means nothing ran or the
 * run failed.
 */
package com.zalsavan.session.consolidation;

import com.zalsavan.session.AgentSession;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages automatic triggering of memory consolidation based on configurable triggers.
 *
 * <p>This manager tracks conversation state and decides when consolidation
 * should be triggered based on:
 * <ul>
 *   <li>Message count threshold</li>
 *   <li>Token count threshold</li>
 *   <li>Session end events</li>
 * </ul>
 */
public final class AutoConsolidationManager {

    private static final Logger log = LoggerFactory.getLogger(AutoConsolidationManager.class);

    private final MemoryConsolidationPipeline pipeline;
    /**
     * Built with Set.copyOf, so this set is unmodifiable and later changes to the set handed to
     * the builder have no effect; a null set or a null element fails at build time.
     */
    private final Set<ConsolidationTrigger> triggers;
    private final int messageCountThreshold;
    private final int tokenBudget;
    private final int tokenThresholdPercent;

    /**
     * One count per manager, not per session: every onMessageAdded call adds to it, whichever
     * session it names.
     */
    private final AtomicInteger messagesSinceLastConsolidation = new AtomicInteger(0);
    /**
     * Set by compareAndSet in tryConsolidate and cleared in its finally block.
     */
    private final AtomicBoolean consolidating = new AtomicBoolean(false);

    private AutoConsolidationManager(Builder builder) {
        this.pipeline = Objects.requireNonNull(builder.pipeline, "pipeline is required");
        this.triggers = Set.copyOf(builder.triggers);
        this.messageCountThreshold = builder.messageCountThreshold;
        this.tokenBudget = builder.tokenBudget;
        this.tokenThresholdPercent = builder.tokenThresholdPercent;
    }

    /**
     * Called when a new message is added to the session.
     * Increments counters and triggers consolidation if thresholds are met.
     */
    public ConsolidationResult onMessageAdded(AgentSession session, int estimatedTokens) {
        Objects.requireNonNull(session, "session is required");

        // The increment comes before the checks, so the first call yields 1 and, with a threshold
        // of 50, the 50th call since the last reset fires; if that run is skipped or fails, the
        // count stays at or above the threshold and the next call fires again.
        int count = messagesSinceLastConsolidation.incrementAndGet();

        // Check MESSAGE_COUNT trigger
        if (triggers.contains(ConsolidationTrigger.MESSAGE_COUNT)
                && count >= messageCountThreshold) {
            log.debug("Message count threshold reached ({}/{}), triggering consolidation", count, messageCountThreshold);
            // MESSAGE_COUNT is checked first, and once it fires the token check is skipped for
            // this call, even if the run is skipped.
            return tryConsolidate(session, ConsolidationTrigger.MESSAGE_COUNT);
        }

        // Check TOKEN_LIMIT trigger
        if (triggers.contains(ConsolidationTrigger.TOKEN_LIMIT)
                && tokenBudget > 0) {
            // Computed in long so budget times percent cannot overflow int; with defaults 8192 *
            // 80 / 100 truncates to 6553, and only an estimate strictly above it (6554 or more)
            // fires; a budget of zero or less disables this trigger.
            long threshold = (long) tokenBudget * tokenThresholdPercent / 100;
            if (estimatedTokens > threshold) {
                log.debug("Token threshold reached ({}/{}), triggering consolidation", estimatedTokens, tokenBudget);
                return tryConsolidate(session, ConsolidationTrigger.TOKEN_LIMIT);
            }
        }

        // No trigger fired.
        return null;
    }

    /**
     * Called when a session ends.
     * Triggers consolidation if ON_SESSION_END trigger is configured.
     */
    public ConsolidationResult onSessionEnd(AgentSession session) {
        Objects.requireNonNull(session, "session is required");

        // The message counter is neither checked nor changed here unless the run below succeeds.
        if (!triggers.contains(ConsolidationTrigger.ON_SESSION_END)) {
            return null;
        }

        log.debug("Session ending, triggering consolidation for: {}", session.getId());
        return tryConsolidate(session, ConsolidationTrigger.ON_SESSION_END);
    }

    /**
     * Returns the current number of messages since last consolidation.
     */
    public int getMessagesSinceLastConsolidation() {
        return messagesSinceLastConsolidation.get();
    }

    /**
     * Returns the configured triggers.
     */
    public Set<ConsolidationTrigger> getTriggers() {
        // The unmodifiable copy made at construction, so callers cannot change which triggers are
        // checked.
        return triggers;
    }

    /**
     * Callers that lose the compareAndSet return null at once rather than waiting, so their
     * trigger is dropped, not queued.
     */
    private ConsolidationResult tryConsolidate(AgentSession session, ConsolidationTrigger trigger) {
        // Prevent concurrent consolidation
        if (!consolidating.compareAndSet(false, true)) {
            log.debug("Consolidation already in progress, skipping {} trigger", trigger);
            return null;
        }

        try {
            log.info("Running auto-consolidation (trigger: {}) for session: {}", trigger, session.getId());
            ConsolidationResult result = pipeline.consolidate(session);

            // Reset counter
            messagesSinceLastConsolidation.set(0);

            log.info("Auto-consolidation complete: {} knowledge items extracted", result.knowledgeCount());
            return result;
        } catch (Exception e) {
            // Only the message is logged, and null is returned, so callers see a failure the same
            // way as a skipped run.
            log.warn("Auto-consolidation failed (trigger: {}): {}", trigger, e.getMessage());
            return null;
        } finally {
            // Runs on every exit path, so a failed run does not block later consolidations.
            consolidating.set(false);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private MemoryConsolidationPipeline pipeline;
        private Set<ConsolidationTrigger> triggers = Set.of(
                ConsolidationTrigger.MESSAGE_COUNT,
                ConsolidationTrigger.TOKEN_LIMIT,
                ConsolidationTrigger.ON_SESSION_END);
        /**
         * Defaults apply when the matching setter is not called.
         */
        private int messageCountThreshold = 50;
        private int tokenBudget = 8192;
        private int tokenThresholdPercent = 80;

        private Builder() {}

        /**
         * Null is accepted here; the constructor rejects it at build time.
         */
        public Builder pipeline(MemoryConsolidationPipeline pipeline) {
            this.pipeline = pipeline;
            return this;
        }

        public Builder triggers(Set<ConsolidationTrigger> triggers) {
            this.triggers = triggers;
            return this;
        }

        public Builder messageCountThreshold(int threshold) {
            if (threshold < 1) {
                throw new IllegalArgumentException("messageCountThreshold must be >= 1");
            }
            this.messageCountThreshold = threshold;
            return this;
        }

        /**
         * Not validated; zero or a negative value turns off the TOKEN_LIMIT check.
         */
        public Builder tokenBudget(int budget) {
            this.tokenBudget = budget;
            return this;
        }

        public Builder tokenThresholdPercent(int percent) {
            if (percent < 1 || percent > 100) {
                throw new IllegalArgumentException("tokenThresholdPercent must be 1-100");
            }
            this.tokenThresholdPercent = percent;
            return this;
        }

        public AutoConsolidationManager build() {
            return new AutoConsolidationManager(this);
        }
    }
}
