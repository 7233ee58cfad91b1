package com.zalsavan.planning.llm;

import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes an {@link LLMPlan} step-by-step, and when a step fails,
 * <b>replans</b> instead of aborting.
 *
 * <p><b>Core loop:</b></p>
 * <pre>
 * plan     = llmPlanner.generatePlan(goal)
 * replanCount = 0
 *
 * for each step in plan:
 *     result = execute(step)
 *     if not result.success:
 *         if replanCount >= maxReplanAttempts: abort
 *         replanCount++
 *         plan = replan(goal, completedSteps, failedStep, state)
 *         resume from step 0 of new plan
 *
 * return success if all steps complete
 * </pre>
 *
 * <p><b>Key difference from fixed-plan replanning:</b> The LLM sees the error
 * message and generates a new approach (not just a retry). It can:</p>
 * <ul>
 *     <li>Retry with different arguments</li>
 *     <li>Add a prerequisite step before the failed step</li>
 *     <li>Skip the failed step and continue</li>
 *     <li>Use an entirely different capability</li>
 * </ul>
 *
 * <p><b>Step execution:</b> The engine does NOT execute steps itself.
 * It uses a {@link StepExecutor} callback, making it agnostic to how
 * steps are actually executed (shell commands, HTTP calls, Role methods, etc.).</p>
 */
public final class AdaptiveReplanEngine {

	private static final Logger log = LoggerFactory.getLogger(AdaptiveReplanEngine.class);

	private static final String REPLAN_SYSTEM_PROMPT = """
			You are a replanning agent. A plan was being executed but a step failed.
			Given the completed steps, the failed step with its error, and the remaining goal,
			generate a revised plan to achieve the goal.

			RULES:
			- Do NOT repeat already-completed steps
			- Address the failure (try alternative approach or workaround)
			- Use only the provided capabilities
			- Keep the revised plan minimal

			Respond in JSON format:
			```json
			{
			  "reasoning": "Why this revised plan should work",
			  "steps": [
			    {
			      "action": "capability_name",
			      "description": "What this step does",
			      "arguments": {"param": "value"},
			      "reasoning": "Why this step is needed"
			    }
			  ]
			}
			```
			""";

	private final LLMClient llm;
	private final LLMDynamicPlanner planner;
	private final StepExecutor stepExecutor;
	/**
	 * Zero means the first failed step aborts the run without asking for a new plan.
	 */
	private final int maxReplanAttempts;

	private AdaptiveReplanEngine(Builder builder) {
		// The LLM client, planner and step executor must all be set before build(), or this
		// throws.
		this.llm = Objects.requireNonNull(builder.llm, "llm");
		this.planner = Objects.requireNonNull(builder.planner, "planner");
		this.stepExecutor = Objects.requireNonNull(builder.stepExecutor, "stepExecutor");
		this.maxReplanAttempts = builder.maxReplanAttempts;
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Executes a full goal-to-completion cycle: generate plan, execute, replan on failure.
	 *
	 * @param goal the goal to achieve
	 * @return the execution result with all step outcomes
	 */
	public PlanExecutionResult execute(String goal) {
		return execute(goal, Map.of());
	}

	/**
	 * Executes a full goal-to-completion cycle with initial state.
	 *
	 * @param goal         the goal to achieve
	 * @param initialState the initial state for planning
	 * @return the execution result with all step outcomes
	 */
	public PlanExecutionResult execute(String goal, Map<String, Object> initialState) {
		Objects.requireNonNull(goal, "goal");

		// This same initial state is sent to every later replan prompt; step results never update
		// it.
		LLMPlan currentPlan = planner.generatePlan(goal, initialState);
		return executePlan(currentPlan, initialState);
	}

	/**
	 * Executes a pre-generated plan with automatic replanning on failure.
	 *
	 * @param plan the plan to execute
	 * @return the execution result
	 */
	public PlanExecutionResult executePlan(LLMPlan plan) {
		return executePlan(plan, Map.of());
	}

	/**
	 * Executes a pre-generated plan with automatic replanning on failure.
	 *
	 * @param plan         the plan to execute
	 * @param initialState the initial state
	 * @return the execution result
	 */
	public PlanExecutionResult executePlan(LLMPlan plan, Map<String, Object> initialState) {
		Objects.requireNonNull(plan, "plan");

		List<StepExecutionResult> allResults = new ArrayList<>();
		List<LLMPlanStep> completedSteps = new ArrayList<>();
		int replanCount = 0;

		LLMPlan currentPlan = plan;
		int stepOffset = 0;

		// Each failure either aborts or uses one replan, and each success advances the offset, so
		// the loop ends after at most maxReplanAttempts + 1 plans. An empty starting plan skips
		// the loop and reports success with no results.
		while (stepOffset < currentPlan.steps().size()) {
			LLMPlanStep step = currentPlan.steps().get(stepOffset);

			log.info("Executing step {}/{}: [{}] {}", stepOffset + 1, currentPlan.size(),
					step.actionName(), step.description());

			StepExecutionResult result;
			try {
				result = stepExecutor.execute(step);
			} catch (Exception e) {
				log.error("Step executor threw exception for [{}]: {}", step.actionName(), e.getMessage());
				result = StepExecutionResult.failure(e.getMessage());
			}

			// Failed attempts stay in this list after replanning, so it can hold more entries than
			// the final plan has steps.
			allResults.add(result);

			if (result.success()) {
				completedSteps.add(step);
				stepOffset++;
			} else {
				// Step failed — try replanning
				log.warn("Step [{}] failed: {}", step.actionName(), result.error());

				// With the default of 3, the fourth failure aborts, and the result reports 3
				// replans.
				if (replanCount >= maxReplanAttempts) {
					log.error("Max replan attempts ({}) reached. Aborting.", maxReplanAttempts);
					return new PlanExecutionResult(
							currentPlan, allResults, false, replanCount);
				}
				replanCount++;

				log.info("Replanning (attempt {}/{})", replanCount, maxReplanAttempts);

				// Get remaining steps (after the failed one)
				LLMPlan remainingPlan = currentPlan.remainingFrom(stepOffset + 1);

				// Generate revised plan via LLM
				LLMPlan revisedPlan = replan(currentPlan.goal(), completedSteps,
						step, result, remainingPlan, initialState);

				// An empty revision ends the run here and reports the plan that failed, not the
				// empty one.
				if (revisedPlan.isEmpty()) {
					log.error("Replanning produced empty plan. Aborting.");
					return new PlanExecutionResult(
							currentPlan, allResults, false, replanCount);
				}

				currentPlan = revisedPlan;
				stepOffset = 0;
				// Later replan prompts list only the steps completed in the current plan, not
				// those from earlier plans.
				completedSteps.clear(); // Fresh start in the new plan
			}
		}

		// Every step of the final plan completed, so a run that recovered through replanning is a
		// success; its failed attempts stay in allResults.
		return new PlanExecutionResult(currentPlan, allResults, true, replanCount);
	}

	/**
	 * Generates a revised plan after a step failure.
	 */
	private LLMPlan replan(String originalGoal, List<LLMPlanStep> completedSteps,
	                       LLMPlanStep failedStep, StepExecutionResult failureResult,
	                       LLMPlan remainingPlan, Map<String, Object> currentState) {
		String prompt = buildReplanPrompt(originalGoal, completedSteps, failedStep,
				failureResult, remainingPlan, currentState);

		// No temperature is passed here, unlike the planner's initial plan request.
		ChatResponse response = llm.chat(prompt, Optional.of(REPLAN_SYSTEM_PROMPT),
				Optional.empty(), Optional.empty());

		// The revised plan keeps the original goal text as its goal.
		return PlanResponseParser.parse(response.getContent(), originalGoal);
	}

	/**
	 * Builds the replanning prompt.
	 */
	private String buildReplanPrompt(String originalGoal, List<LLMPlanStep> completedSteps,
	                                 LLMPlanStep failedStep, StepExecutionResult failureResult,
	                                 LLMPlan remainingPlan, Map<String, Object> currentState) {
		StringBuilder sb = new StringBuilder();

		sb.append("## Original Goal\n").append(originalGoal).append("\n\n");

		if (!completedSteps.isEmpty()) {
			sb.append("## Completed Steps\n");
			for (LLMPlanStep step : completedSteps) {
				sb.append("- [").append(step.actionName()).append("] ")
						.append(step.description()).append("\n");
			}
			sb.append("\n");
		}

		sb.append("## Failed Step\n");
		sb.append("- Action: ").append(failedStep.actionName()).append("\n");
		sb.append("- Description: ").append(failedStep.description()).append("\n");
		sb.append("- Error: ").append(failureResult.error()).append("\n");
		if (!failureResult.output().isEmpty()) {
			sb.append("- Partial output: ").append(failureResult.output()).append("\n");
		}
		sb.append("\n");

		if (!remainingPlan.isEmpty()) {
			sb.append("## Originally Remaining Steps\n");
			for (LLMPlanStep step : remainingPlan.steps()) {
				sb.append("- [").append(step.actionName()).append("] ")
						.append(step.description()).append("\n");
			}
			sb.append("\n");
		}

		if (!currentState.isEmpty()) {
			sb.append("## Current State\n");
			for (Map.Entry<String, Object> entry : currentState.entrySet()) {
				sb.append("- ").append(entry.getKey()).append(": ")
						.append(entry.getValue()).append("\n");
			}
			sb.append("\n");
		}

		sb.append("## Available Capabilities\n");
		// Capabilities come from the planner, so a revised plan can use only the capabilities
		// offered for the first plan.
		for (CapabilityDescriptor cap : planner.getCapabilities()) {
			sb.append(cap.toPromptString()).append("\n");
		}

		sb.append("\nGenerate a revised plan for the REMAINING work only.");

		return sb.toString();
	}

	/**
	 * Builder for {@link AdaptiveReplanEngine}.
	 */
	public static final class Builder {
		private LLMClient llm;
		private LLMDynamicPlanner planner;
		private StepExecutor stepExecutor;
		private int maxReplanAttempts = 3;

		private Builder() {
		}

		public Builder llm(LLMClient llm) {
			this.llm = llm;
			return this;
		}

		public Builder planner(LLMDynamicPlanner planner) {
			this.planner = planner;
			return this;
		}

		public Builder stepExecutor(StepExecutor executor) {
			this.stepExecutor = executor;
			return this;
		}

		public Builder maxReplanAttempts(int max) {
			// Zero is accepted and disables replanning.
			if (max < 0) {
				throw new IllegalArgumentException("maxReplanAttempts must be >= 0");
			}
			this.maxReplanAttempts = max;
			return this;
		}

		public AdaptiveReplanEngine build() {
			return new AdaptiveReplanEngine(this);
		}
	}
}
