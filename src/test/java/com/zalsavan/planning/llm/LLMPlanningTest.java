/*
 * Tests the model-driven planning classes against a scripted client whose keys match text in each
 * prompt. The dynamic planner turns a goal and context into steps from fenced JSON, bare JSON or
 * numbered lines. The replan engine runs steps through a step executor and, after a failure, asks
 * for a new plan for the rest. The approval gate applies a reviewer's decision to a plan.
 */
package com.zalsavan.planning.llm;

import com.zalsavan.planning.PlannerHandle;
import com.zalsavan.stubs.ScriptedLLMClient;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LLMPlanningTest {

    /**
     * Prose surrounds the fenced JSON block, and only the first step carries arguments.
     */
    private static final String FENCED_PLAN = """
            Here is the plan:
            ```json
            {"reasoning": "fetch then build",
             "steps": [{"action": "fetch", "description": "Get sources", "arguments": {"repo": "shop"}},
                       {"action": "build", "description": "Compile"},
                       {"action": "deploy", "description": "Ship it"}]}
            ```""";

    private static List<String> actions(LLMPlan plan) {
        return plan.steps().stream().map(LLMPlanStep::actionName).toList();
    }

    @Test
    void plannerReadsFencedJsonBareJsonAndNumberedLines() {
        // Each key includes the "## Goal" heading, so a reply is chosen by the goal text the
        // prompt carries under that heading.
        ScriptedLLMClient llm = new ScriptedLLMClient()
                .on("## Goal\nRelease", FENCED_PLAN)
                .on("## Goal\nClean", "{\"steps\": [{\"action\": \"sweep\"}]}")
                .on("## Goal\nTidy", "1. [sort] Sort things\n2. [store] Put away");
        LLMDynamicPlanner planner = LLMDynamicPlanner.builder().llm(llm)
                .capability(CapabilityDescriptor.of("fetch", "Clone a repo")).build();

        // Context entries are rendered into the prompt as "- key: value" lines, as checked below.
        LLMPlan release = planner.generatePlan("Release", Map.of("branch", "main"));
        assertEquals(List.of("fetch", "build", "deploy"), actions(release));
        assertEquals(Map.of("repo", "shop"), release.steps().getFirst().arguments());
        assertEquals("fetch then build", release.reasoning());
        // Capabilities are listed in the prompt as bold-named bullets with their descriptions.
        assertTrue(llm.requests().getFirst().message().contains("- branch: main"));
        assertTrue(llm.requests().getFirst().message().contains("- **fetch**: Clone a repo"));
        assertEquals(List.of("sweep"), actions(planner.generatePlan("Clean")));
        // Numbered lines take the action name from the brackets and the description from the rest
        // of the line.
        assertEquals(List.of("sort", "store"), actions(planner.generatePlan("Tidy")));

        // When converted to handle steps, each step's description lands in the postcondition.
        List<PlannerHandle.PlanStep> steps = planner.planForGoal("Tidy", Map.of());
        assertEquals("Sort things", steps.getFirst().postcondition());
        // Run against a plain Object, which has none of these actions, the execution reports
        // failure.
        assertFalse(planner.execute(steps, new Object()).success());
    }

    @Test
    void replanEngineReplacesTheRestOfAFailedPlan() {
        ScriptedLLMClient llm = new ScriptedLLMClient()
                .on("## Failed Step", "1. [buildFromCache] Compile from cache\n2. [deploy] Ship it")
                .on("## Goal\nRelease", FENCED_PLAN);
        LLMDynamicPlanner planner = LLMDynamicPlanner.builder().llm(llm).build();
        List<String> ran = new ArrayList<>();
        // Only the build action fails, and every step run is recorded so the order can be checked.
        StepExecutor executor = step -> {
            ran.add(step.actionName());
            return step.actionName().equals("build")
                    ? StepExecutionResult.failure("compiler crashed")
                    : StepExecutionResult.success("ok");
        };

        PlanExecutionResult result = AdaptiveReplanEngine.builder().llm(llm).planner(planner)
                .stepExecutor(executor).maxReplanAttempts(1).build().execute("Release");

        // Fetch and build come from the first plan, then the replacement plan runs. Fetch is not
        // repeated.
        assertEquals(List.of("fetch", "build", "buildFromCache", "deploy"), ran);
        assertTrue(result.success());
        // After one replan, the result carries the replacement plan rather than the original.
        assertEquals(1, result.replanCount());
        assertEquals(List.of("buildFromCache", "deploy"), actions(result.plan()));
        // The second request is the replan prompt, which carries the failed step's error text.
        assertTrue(llm.requests().get(1).message().contains("- Error: compiler crashed"));

        // With no replans allowed, execution stops at the failed build, leaving two step results:
        // fetch and build. Deploy never runs.
        PlanExecutionResult gaveUp = AdaptiveReplanEngine.builder().llm(llm).planner(planner)
                .stepExecutor(executor).maxReplanAttempts(0).build().execute("Release");
        assertFalse(gaveUp.success());
        assertEquals(2, gaveUp.stepResults().size());
    }

    @Test
    void approvalGateAppliesTheReviewersDecision() {
        LLMPlan plan = new LLMPlan("Release", List.of(LLMPlanStep.of(0, "fetch", "a"),
                LLMPlanStep.of(1, "build", "b"), LLMPlanStep.of(2, "deploy", "c")), "");

        // Auto-approval returns the plan unchanged.
        assertEquals(Optional.of(plan), PlanApprovalGate.autoApprove().review(plan));
        assertTrue(PlanApprovalGate.builder().reviewCallback(p -> PlanApprovalGate.ApprovalDecision.reject("no"))
                .build().review(plan).isEmpty());
        // Index 1 (build) is removed first. The remaining fetch and deploy are then reordered by
        // [1, 0], giving deploy and then fetch.
        LLMPlan trimmed = PlanApprovalGate.builder()
                .reviewCallback(p -> PlanApprovalGate.ApprovalDecision.modify(List.of(1), List.of(1, 0)))
                .build().review(plan).orElseThrow();
        assertEquals(List.of("deploy", "fetch"), actions(trimmed));

        ScriptedLLMClient llm = new ScriptedLLMClient().on("Release", FENCED_PLAN);
        // Generates the plan from the model and then applies the review. Removing index 2 drops
        // deploy.
        LLMPlan reviewed = PlanApprovalGate.builder()
                .reviewCallback(p -> PlanApprovalGate.ApprovalDecision.removeSteps(List.of(2)))
                .build().generateAndReview(LLMDynamicPlanner.builder().llm(llm).build(), "Release").orElseThrow();
        assertEquals(List.of("fetch", "build"), actions(reviewed));
    }
}
