package com.zalsavan.planning.llm;

import java.util.List;

/**
 * The outcome of executing an LLM plan, with replanning.
 *
 * @param plan        the plan that was executed last
 * @param stepResults the result of every executed step, in order
 * @param success     whether every step of the last plan succeeded
 * @param replanCount how many times the plan was replaced
 */
public record PlanExecutionResult(
        LLMPlan plan,
        List<StepExecutionResult> stepResults,
        boolean success,
        int replanCount
) {}
