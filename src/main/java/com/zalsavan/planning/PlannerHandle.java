package com.zalsavan.planning;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A planner as a role pipeline sees it: plans steps for its goals and runs them on a role object.
 */
public interface PlannerHandle {

    /**
     * Plan steps towards the unsatisfied goals.
     */
    List<PlanStep> plan(Map<String, Object> state);

    /**
     * Plan steps towards one goal.
     */
    List<PlanStep> planForGoal(String goalName, Map<String, Object> state);

    /**
     * Run the steps on the role object.
     */
    PlanResult execute(List<PlanStep> steps, Object roleInstance);

    boolean isGoalSatisfied(String goalName, Map<String, Object> state);

    List<String> getUnsatisfiedGoals(Map<String, Object> state);

    List<String> getRegisteredGoals();

    /**
     * Creates a planner handle for a role class.
     */
    interface Factory {
        PlannerHandle create(Class<?> roleClass);
    }

    /**
     * One planned step.
     */
    record PlanStep(String actionName, String precondition, String postcondition, Set<String> fulfills) {}

    /**
     * The outcome of one executed step; the error is null on success and may be null on failure.
     */
    record StepResult(String actionName, boolean success, String error) {

        public static StepResult success(String actionName) {
            return new StepResult(actionName, true, null);
        }

        public static StepResult failure(String actionName, String error) {
            return new StepResult(actionName, false, error);
        }
    }

    /**
     * The outcome of executing a plan, with the role's state afterwards.
     */
    record PlanResult(boolean success, List<StepResult> stepResults, Map<String, Object> finalState) {}
}
