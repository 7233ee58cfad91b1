package com.zalsavan.planning.llm;

/**
 * Executes a single step of an {@link LLMPlan}.
 *
 * <p>Implementations determine how each action is carried out
 * (e.g., via {@code ChatClient}, HTTP call, agent invocation).
 */
@FunctionalInterface
public interface StepExecutor {

    /**
     * Executes a single plan step.
     *
     * @param step the step to execute
     * @return the execution result
     */
    StepExecutionResult execute(LLMPlanStep step);
}
