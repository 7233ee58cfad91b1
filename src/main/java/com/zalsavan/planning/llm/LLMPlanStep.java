package com.zalsavan.planning.llm;

import java.util.Map;
import java.util.Objects;

/**
 * Represents a single step in an LLM-generated plan.
 *
 * <p>Each step describes an action the LLM wants to take, along with
 * contextual metadata (description, arguments, reasoning).
 *
 * @param stepIndex   zero-based position in the plan sequence
 * @param actionName  name of the action to execute (e.g., tool name)
 * @param description human-readable description of what this step does
 * @param arguments   key-value arguments the LLM extracted for this step
 * @param reasoning   LLM's reasoning for including this step
 *
 * @see LLMPlan
 * @see StepExecutor
 */
public record LLMPlanStep(
        int stepIndex,
        String actionName,
        String description,
        Map<String, Object> arguments,
        String reasoning
) {

    /**
     * Only actionName is required. A null description or reasoning becomes an empty string and
     * null arguments become an empty map, so readers of a step never see null in these fields.
     */
    public LLMPlanStep {
        Objects.requireNonNull(actionName, "actionName");
        description = description != null ? description : "";
        // Map.copyOf takes an unmodifiable snapshot, so later changes to the caller's map do not
        // reach the step. It throws on a null key or value.
        arguments = arguments != null ? Map.copyOf(arguments) : Map.of();
        reasoning = reasoning != null ? reasoning : "";
    }

    /**
     * Creates a minimal step with just name and description.
     *
     * @param stepIndex zero-based position
     * @param actionName action to execute
     * @param description what this step does
     * @return the step
     */
    public static LLMPlanStep of(int stepIndex, String actionName, String description) {
        return new LLMPlanStep(stepIndex, actionName, description, Map.of(), "");
    }

    /**
     * Creates a step with arguments.
     *
     * @param stepIndex zero-based position
     * @param actionName action to execute
     * @param description what this step does
     * @param arguments key-value arguments
     * @return the step
     */
    public static LLMPlanStep of(int stepIndex, String actionName, String description,
                                  Map<String, Object> arguments) {
        return new LLMPlanStep(stepIndex, actionName, description, arguments, "");
    }
}
