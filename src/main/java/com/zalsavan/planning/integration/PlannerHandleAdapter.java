/*
 * Bridges a Planner to the PlannerHandle contract. Planning calls go to the planner, and each
 * returned action becomes a PlanStep carrying its name, precondition, postcondition and fulfilled
 * goals. Execution looks up each step's action again by name and checks the found actions against
 * protected constructs. It then runs the steps in order by reflective invocation on the role
 * instance, rereading the role's state after each invocation attempt. A failing step is recorded
 * and skipped rather than ending the run.
 */
package com.zalsavan.planning.integration;

import com.zalsavan.planning.BackwardChainingPlanner;
import com.zalsavan.planning.PlanExecutor;
import com.zalsavan.planning.Planner;
import com.zalsavan.planning.PlannerHandle;
import com.zalsavan.planning.PlanningAction;
import com.zalsavan.planning.PlanningGoal;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Adapts a {@link com.zalsavan.planning.Planner} (the existing reflection-based
 * planner) to the {@link PlannerHandle} interface.
 */
final class PlannerHandleAdapter implements PlannerHandle {
    
    /**
     * All goal and action lookups go through this planner, so step names must match action names
     * it knows.
     */
    private final Planner planner;
    
    PlannerHandleAdapter(Planner planner) {
        this.planner = Objects.requireNonNull(planner, "planner cannot be null");
    }
    
    @Override
    public List<PlanStep> plan(Map<String, Object> state) {
        return planner.plan(state).stream()
                .map(PlannerHandleAdapter::toPlanStep)
                .toList();
    }
    
    @Override
    public List<PlanStep> planForGoal(String goalName, Map<String, Object> state) {
        // An unknown goal fails fast, and the message lists the registered goal names instead of
        // returning an empty plan.
        Objects.requireNonNull(goalName, "goalName cannot be null");
        
        var goal = planner.getGoal(goalName)
                .orElseThrow(() -> new IllegalArgumentException(
                        "Unknown goal: " + goalName + ". Registered: " + getRegisteredGoals()));
        
        return planner.findActionsForGoal(goal, state).stream()
                .map(PlannerHandleAdapter::toPlanStep)
                .toList();
    }
    
    @Override
    public PlanResult execute(List<PlanStep> steps, Object roleInstance) {
        Objects.requireNonNull(steps, "steps cannot be null");
        Objects.requireNonNull(roleInstance, "roleInstance cannot be null");
        
        var results = new ArrayList<StepResult>();
        
        // Refuse protected constructs before any execution
        PlanExecutor.refuseProtectedSteps(
                roleInstance,
                steps.stream()
                        .flatMap(step -> planner.getAction(step.actionName()).stream())
                        .toList());
        
        // State is read once before the loop so the first precondition check sees the role as it
        // is at call time. Step names with no matching action were dropped from the protected
        // check above and are reported as failures in the loop instead.
        var currentState = BackwardChainingPlanner.extractState(roleInstance);
        boolean allSucceeded = true;
        
        for (var step : steps) {
            var actionOpt = planner.getAction(step.actionName());
            if (actionOpt.isEmpty()) {
                results.add(StepResult.failure(
                        step.actionName(), "Action not found: " + step.actionName()));
                allSucceeded = false;
                // A failed step never stops later steps; allSucceeded only records that at least
                // one step failed.
                continue;
            }
            
            var action = actionOpt.get();
            // Preconditions are checked against the live state, not the state the plan was made
            // from. For example, if step 1 sets a field that step 2's precondition reads, step 2
            // sees the new value.
            if (action.hasPrecondition() && !planner.isPreconditionSatisfied(action, currentState)) {
                results.add(StepResult.failure(
                        step.actionName(), "Precondition not met: " + action.precondition()));
                allSucceeded = false;
                continue;
            }
            
            if (!action.isExecutable()) {
                results.add(StepResult.failure(
                        step.actionName(), "No executable method"));
                allSucceeded = false;
                continue;
            }
            
            try {
                var method = action.method();
                // This lets non-public action methods be invoked.
                method.setAccessible(true);
                method.invoke(roleInstance);
                results.add(StepResult.success(step.actionName()));
            } catch (IllegalAccessException | InvocationTargetException e) {
                // InvocationTargetException wraps what the action method itself threw, so its
                // cause's message is reported rather than the wrapper's.
                var cause = e instanceof InvocationTargetException ite 
                        ? ite.getCause() : e;
                results.add(StepResult.failure(step.actionName(), cause.getMessage()));
                allSucceeded = false;
            } finally {
                // Extract updated state after execution
                currentState = BackwardChainingPlanner.extractState(roleInstance);
            }
        }
        
        // The returned state is the one read after the last step, or the initial reading when
        // steps is empty.
        return new PlanResult(allSucceeded, results, currentState);
    }
    
    @Override
    public boolean isGoalSatisfied(String goalName, Map<String, Object> state) {
        return planner.isGoalSatisfied(goalName, state);
    }
    
    @Override
    public List<String> getUnsatisfiedGoals(Map<String, Object> state) {
        return planner.findUnsatisfiedGoals(state).stream()
                .map(PlanningGoal::name)
                .toList();
    }
    
    @Override
    public List<String> getRegisteredGoals() {
        return planner.getGoals().stream()
                .map(PlanningGoal::name)
                .toList();
    }
    
    // --- Helpers ---
    
    /**
     * Converts a PlanningAction to a PlanStep.
     */
    private static PlanStep toPlanStep(PlanningAction action) {
        return new PlanStep(
                action.name(),
                action.precondition(),
                action.postcondition(),
                action.fulfills());
    }
}
