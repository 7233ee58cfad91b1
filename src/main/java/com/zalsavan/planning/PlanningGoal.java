package com.zalsavan.planning;

import com.zalsavan.enums.agent.Priority;

/**
 * A desired world-state predicate expressed in the GOAP condition DSL.
 *
 * @param name goal name
 * @param condition DSL condition evaluated against the world state
 * @param priority planning priority
 * @param description human-readable intent
 * @param persistent whether the goal is persistent
 * @param deadline optional deadline, or {@code -1} for none
 */
public record PlanningGoal(
        String name,
        String condition,
        Priority priority,
        String description,
        boolean persistent,
        int deadline
) {

    /**
     * Creates a non-deadline goal with normal priority.
     *
     * @param name goal name
     * @param condition DSL condition
     * @return planning goal
     */
    public static PlanningGoal of(String name, String condition) {
        // Both factories give a persistent goal with an empty description and deadline -1.
        return new PlanningGoal(name, condition, Priority.NORMAL, "", true, -1);
    }

    /**
     * Creates a non-deadline goal with explicit priority.
     *
     * @param name goal name
     * @param condition DSL condition
     * @param priority goal priority
     * @return planning goal
     */
    public static PlanningGoal of(String name, String condition, Priority priority) {
        return new PlanningGoal(name, condition, priority, "", true, -1);
    }

    /**
     * Returns whether this goal has a deadline.
     *
     * @return {@code true} when {@link #deadline()} is positive
     */
    public boolean hasDeadline() {
        // Zero or any negative value counts as no deadline, not just -1.
        return deadline > 0;
    }
}
