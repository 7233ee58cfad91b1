/*
 * Records what set off an agent's decision: a required kind, a description, a source label, a time
 * and a read-only map of extra facts. The constructor fills a missing time with the current
 * instant, and each of the four factories fixes the kind and source label.
 */
package com.zalsavan.context.decision;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * What started a decision.
 *
 * @param timestamp when it happened, never null
 * @param context   extra facts about it, never null
 */
public record DecisionTrigger(
        TriggerType type,
        String description,
        String source,
        Instant timestamp,
        Map<String, Object> context
) {

    /**
     * Kinds of trigger; the names are persisted.
     */
    public enum TriggerType {
        MANUAL,
        GOAL_ACTIVATION,
        BELIEF_CHANGE,
        USER_REQUEST
    }

    public DecisionTrigger {
        Objects.requireNonNull(type, "type");
        timestamp = timestamp != null ? timestamp : Instant.now();
        // The map is copied, so later changes to the caller's map don't show here, and a null map
        // becomes an empty one.
        context = context != null ? Collections.unmodifiableMap(new LinkedHashMap<>(context)) : Map.of();
    }

    public static DecisionTrigger manual(String description) {
        return new DecisionTrigger(TriggerType.MANUAL, description, "manual", null, null);
    }

    public static DecisionTrigger goalActivation(String goal) {
        // Map.of rejects a null goal with a NullPointerException.
        return new DecisionTrigger(TriggerType.GOAL_ACTIVATION, "Goal activated: " + goal, "goal", null,
                Map.of("goal", goal));
    }

    public static DecisionTrigger beliefChange(String content, String changeType) {
        // Map.of rejects a null content or change type, and its iteration order, and so the order
        // of this context, is unspecified.
        return new DecisionTrigger(TriggerType.BELIEF_CHANGE, "Belief " + changeType + ": " + content, "belief", null,
                Map.of("belief", content, "changeType", changeType));
    }

    public static DecisionTrigger userRequest(String description, String source) {
        return new DecisionTrigger(TriggerType.USER_REQUEST, description, source, null, null);
    }
}
