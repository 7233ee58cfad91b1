package com.zalsavan.planning.llm;

import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.planning.PlannerHandle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LLM-powered dynamic planner implementing {@link PlannerHandle}.
 *
 * <p><b>Key advantage over {@link com.zalsavan.planning.BackwardChainingPlanner}:</b>
 * Instead of requiring pre-defined {@code @ActionSpec} methods, this planner takes
 * capability descriptors and asks the LLM to compose them into plans.</p>
 *
 * <p><b>Two modes of operation:</b></p>
 * <ol>
 *     <li>{@link #generatePlan(String)} — generate a multi-step plan for a goal</li>
 *     <li>{@link PlannerHandle} adapter — plug into Role pipeline for existing agents</li>
 * </ol>
 *
 * <p><b>Security:</b> Capability descriptions are included in the LLM prompt.
 * All descriptions must come from trusted, internal sources (defined by the agent builder),
 * not from LLM output or external input.</p>
 */
public final class LLMDynamicPlanner implements PlannerHandle {

	private static final Logger log = LoggerFactory.getLogger(LLMDynamicPlanner.class);

	private static final String PLAN_SYSTEM_PROMPT = """
			You are a planning agent. Given a goal and a list of available capabilities,
			decompose the goal into a sequence of executable steps.

			IMPORTANT RULES:
			- Each step MUST use one of the provided capabilities
			- Steps should be ordered logically (dependencies first)
			- Include reasoning for each step
			- Keep the plan minimal — only include necessary steps

			Respond in JSON format:
			```json
			{
			  "reasoning": "Overall strategy explanation",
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
	private final List<CapabilityDescriptor> capabilities;
	private final String additionalContext;
	/**
	 * The builder defaults this to 0.2 and accepts values from 0.0 to 2.0 inclusive.
	 */
	private final float temperature;

	private LLMDynamicPlanner(Builder builder) {
		this.llm = Objects.requireNonNull(builder.llm, "llm");
		// Copying means later changes to the builder do not reach this planner.
		this.capabilities = List.copyOf(builder.capabilities);
		// This may be null if the builder was given null; the prompt builder skips both null and
		// empty values.
		this.additionalContext = builder.additionalContext;
		this.temperature = builder.temperature;
	}

	public static Builder builder() {
		return new Builder();
	}

	// --- Core planning ---

	/**
	 * Generates a plan for the given goal using the registered capabilities.
	 *
	 * @param goal the goal to achieve
	 * @return an LLMPlan with ordered steps
	 */
	public LLMPlan generatePlan(String goal) {
		return generatePlan(goal, Map.of());
	}

	/**
	 * Generates a plan with additional context/state.
	 *
	 * @param goal         the goal to achieve
	 * @param currentState current state information for the LLM
	 * @return an LLMPlan with ordered steps
	 */
	public LLMPlan generatePlan(String goal, Map<String, Object> currentState) {
		Objects.requireNonNull(goal, "goal");

		String prompt = buildPlanPrompt(goal, currentState);

		log.debug("Generating plan for goal: {}", goal);

		// The temperature applies only to this initial plan request.
		ChatResponse response = llm.chat(prompt, Optional.of(PLAN_SYSTEM_PROMPT),
				Optional.empty(), Optional.empty(), temperature);

		String content = response.getContent();
		LLMPlan plan = PlanResponseParser.parse(content, goal);

		log.info("Generated plan with {} steps for goal: {}", plan.size(), goal);
		return plan;
	}

	/**
	 * Returns the registered capabilities.
	 */
	public List<CapabilityDescriptor> getCapabilities() {
		return capabilities;
	}

	// --- PlannerHandle implementation ---

	@Override
	public List<PlanStep> plan(Map<String, Object> state) {
		// Without a specific goal there is nothing to plan
		return List.of();
	}

	@Override
	public List<PlanStep> planForGoal(String goalName, Map<String, Object> state) {
		Objects.requireNonNull(goalName, "goalName");

		LLMPlan plan = generatePlan(goalName, state);
		// The goal name is used as free-text goal text. Each step becomes a PlanStep with an empty
		// precondition, its description in the slot PlannerHandleAdapter fills with a
		// postcondition, and no fulfilled goals. Arguments and reasoning are dropped.
		return plan.steps().stream()
				.map(step -> new PlanStep(step.actionName(), "", step.description(), Set.of()))
				.toList();
	}

	@Override
	public PlanResult execute(List<PlanStep> steps, Object roleInstance) {
		// PlannerHandle.execute is designed for reflection-based execution.
		// LLMDynamicPlanner delegates actual execution to AdaptiveReplanEngine.
		List<StepResult> results = steps.stream()
				.map(step -> StepResult.failure(step.actionName(),
						"LLMDynamicPlanner does not execute reflection-based steps. Use AdaptiveReplanEngine."))
				.toList();

		return new PlanResult(false, results, Map.of());
	}

	/**
	 * This always returns false, so a caller waiting for a goal to be satisfied through this
	 * planner never sees one.
	 */
	@Override
	public boolean isGoalSatisfied(String goalName, Map<String, Object> state) {
		// LLM planner doesn't have formal goals
		return false;
	}

	@Override
	public List<String> getUnsatisfiedGoals(Map<String, Object> state) {
		return List.of();
	}

	@Override
	public List<String> getRegisteredGoals() {
		// LLM planner has no pre-registered goals
		return List.of();
	}

	// --- Prompt building ---

	/**
	 * Builds the user prompt for plan generation.
	 */
	private String buildPlanPrompt(String goal, Map<String, Object> state) {
		StringBuilder sb = new StringBuilder();

		sb.append("## Goal\n");
		sb.append(goal).append("\n\n");

		// An empty state map leaves out the state section; generatePlan(goal) passes an empty map.
		if (!state.isEmpty()) {
			sb.append("## Current State\n");
			for (Map.Entry<String, Object> entry : state.entrySet()) {
				sb.append("- ").append(entry.getKey()).append(": ")
						.append(entry.getValue()).append("\n");
			}
			sb.append("\n");
		}

		sb.append("## Available Capabilities\n");
		// Even with no capabilities a prompt is still sent, asking the LLM for generic steps.
		if (capabilities.isEmpty()) {
			sb.append("No specific capabilities registered. Generate generic steps.\n");
		} else {
			for (CapabilityDescriptor cap : capabilities) {
				sb.append(cap.toPromptString()).append("\n");
			}
		}

		if (additionalContext != null && !additionalContext.isEmpty()) {
			sb.append("\n## Additional Context\n");
			sb.append(additionalContext).append("\n");
		}

		sb.append("\nGenerate a plan to achieve this goal using the available capabilities.");

		return sb.toString();
	}

	// --- Builder ---

	/**
	 * Builder for {@link LLMDynamicPlanner}.
	 */
	public static final class Builder {
		private LLMClient llm;
		private final List<CapabilityDescriptor> capabilities = new ArrayList<>();
		private String additionalContext = "";
		private float temperature = 0.2f;

		private Builder() {
		}

		public Builder llm(LLMClient llm) {
			this.llm = llm;
			return this;
		}

		public Builder capability(CapabilityDescriptor capability) {
			this.capabilities.add(Objects.requireNonNull(capability, "capability"));
			return this;
		}

		/**
		 * This replaces everything added so far, including single capabilities added earlier with
		 * capability(); capability() appends.
		 */
		public Builder capabilities(List<CapabilityDescriptor> capabilities) {
			this.capabilities.clear();
			this.capabilities.addAll(Objects.requireNonNull(capabilities, "capabilities"));
			return this;
		}

		public Builder additionalContext(String context) {
			this.additionalContext = context;
			return this;
		}

		public Builder temperature(float temperature) {
			if (temperature < 0.0f || temperature > 2.0f) {
				throw new IllegalArgumentException("temperature must be between 0.0 and 2.0");
			}
			this.temperature = temperature;
			return this;
		}

		public LLMDynamicPlanner build() {
			return new LLMDynamicPlanner(this);
		}
	}
}
