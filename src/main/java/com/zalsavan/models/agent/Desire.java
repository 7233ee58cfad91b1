package com.zalsavan.models.agent;

import com.zalsavan.enums.agent.Priority;

import java.util.Objects;

/**
 * An objective an agent wants to reach. Ordered highest priority first.
 *
 * @param rationale why the agent wants it; null becomes ""
 */
public record Desire(String objective, Priority priority, String rationale) implements Comparable<Desire> {

    public Desire {
        Objects.requireNonNull(objective, "objective");
        Objects.requireNonNull(priority, "priority");
        rationale = rationale != null ? rationale : "";
    }

    @Override
    public int compareTo(Desire other) {
        return Integer.compare(other.priority.getValue(), priority.getValue());
    }
}
