package com.zalsavan.planning;

import com.zalsavan.exceptions.ZalsaVanException;
import com.zalsavan.security.AccessDeclaration;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes GOAP plans by bridging the planner with actual method execution.
 * 
 * <p>This class extracts state from the role instance, generates plans,
 * and invokes the actual action methods on the role.</p>
 */
public class PlanExecutor {
    
    private static final Logger log = LoggerFactory.getLogger(PlanExecutor.class);
    
    private final Object roleInstance;
    private final Planner planner;
    
    public PlanExecutor(Object roleInstance) {
        // The default planner is built from the role's class; state is read from the instance on
        // every call.
        this(roleInstance, new BackwardChainingPlanner(roleInstance.getClass()));
    }
    
    public PlanExecutor(Object roleInstance, Planner planner) {
        this.roleInstance = roleInstance;
        this.planner = planner;
    }
    
    /**
     * Executes the agent's planning routine.
     *
     * <p>Uses backward chaining by default for goal-aware, multi-step plans.
     * Preconditions are verified against the live state immediately before each action
     * executes, so a plan generated from the current state cannot act on a stale
     * assumption when an earlier action in the same plan changes what a later
     * precondition needs. {@link #getPlan()} shows the unverified plan if you want to
     * inspect it without running it.</p>
     *
     * @return List of executed action names
     */
    public List<String> think() {
        return think(true);
    }
    
    /**
     * Executes the agent's planning routine.
     * 
     * @param useChaining If true, uses backward chaining for multi-step plans
     * @return List of executed action names
     */
    public List<String> think(boolean useChaining) {
        List<String> executedActions = new ArrayList<>();
        
        // Snapshot taken before anything runs; it feeds the planner and later serves as the before
        // state for the goal check.
        Map<String, Object> state = extractBeliefs();
        
        // Generate the plan up front; each step's precondition is re-checked against the
        // LIVE state before it is invoked below. The plan is refused outright if it touches
        // any step the agent declared a policy for.
        List<PlanningAction> plan = planner.plan(state, useChaining);
        // Must stay ahead of the loop: a protected step anywhere fails the call before any step's
        // method is invoked.
        refuseProtectedSteps(roleInstance, plan);

        // What the plan promised to establish, projected on its declared effects alone.
        Map<String, Object> promised = projectDeclaredEffects(plan, state);
        List<PlanningGoal> declaredGoals = planner.getGoals();
        // With no declared goals the skip below never applies, so any stale precondition fails the
        // plan.
        boolean anyGoalDeclared = declaredGoals != null && !declaredGoals.isEmpty();

        for (PlanningAction action : plan) {
            if (action.hasPrecondition()) {
                // Read fresh for each step, because methods invoked earlier change the role's
                // fields.
                Map<String, Object> current = extractBeliefs();
                if (!planner.isPreconditionSatisfied(action, current)) {
                    // "No longer applicable" may also mean "no longer needed": the run may
                    // already have achieved every declared goal.
                    if (anyGoalDeclared && planner.findUnsatisfiedGoals(current).isEmpty()) {
                        log.info("Skipping planned action '{}': precondition '{}' no longer "
                                        + "holds and every goal is already satisfied",
                                action.name(), action.precondition());
                        continue;
                    }
                    // A step whose condition has gone false is a plan that can no longer be
                    // executed as written.
                    throw PlanningFailureException.preconditionStale(
                            action.name(), action.precondition());
                }
            }
            try {
                executeAction(action);
                executedActions.add(action.name());
            } catch (Exception e) {
                // Every failure is wrapped, including the IllegalStateException for a marker step,
                // so a plan containing a marker action stops there. Steps already run are not
                // undone.
                throw new ZalsaVanException("Failed to execute action: " + action.name(), e);
            }
        }
        // An empty plan executes nothing, so an unsatisfied goal is unchanged; only a plan
        // that ran is judged. A goal counts as missed if it was unsatisfied before, the
        // declared effects promised it, and it is still unsatisfied now.
        if (!plan.isEmpty() && promised != null) {
            Map<String, Object> finalState = extractBeliefs();
            for (PlanningGoal goal : planner.findUnsatisfiedGoals(finalState)) {
                // Example: goal "hungry == false" with hungry true before, false in the projection
                // and still true at the end throws. A goal the effects never promised is not
                // reported.
                if (!planner.isGoalSatisfied(goal, state) && planner.isGoalSatisfied(goal, promised)) {
                    throw PlanningFailureException.goalUnsatisfiedAfterExecution(
                            goal.name(), executedActions);
                }
            }
        }
        return executedActions;
    }

    /**
     * The state as the executed steps were promised to leave it, using only the effects the
     * plan declares and no precondition checks and no method calls.
     *
     * <p>Null when the effects cannot be projected at all — an arithmetic postcondition over
     * a non-numeric value, for instance. Such a plan still executes; only the after-execution
     * goal check is skipped.</p>
     */
    private Map<String, Object> projectDeclaredEffects(List<PlanningAction> plan,
                                                       Map<String, Object> state) {
        // Starts from the pre-plan snapshot and feeds each action's result into the next.
        Map<String, Object> projection = state;
        try {
            for (PlanningAction action : plan) {
                projection = planner.applyEffects(action, projection);
            }
            return projection;
        } catch (RuntimeException e) {
            log.debug("Plan effects are not projectable, so the goals the plan set out to "
                    + "establish cannot be measured after execution", e);
            return null;
        }
    }
    
    /**
     * Extracts the current state (beliefs) from the role instance.
     * 
     * @return The state map
     */
    public Map<String, Object> extractBeliefs() {
        return BackwardChainingPlanner.extractState(roleInstance);
    }
    
    /**
     * Executes a specific planning action.
     * 
     * @param action The action to execute
     */
    public void executeAction(PlanningAction action) {
        // Marker actions have no method and are rejected here.
        if (!action.isExecutable()) {
            throw new IllegalStateException("Action has no executable method: " + action.name());
        }

        // Plans are refused when the PLAN contains a protected step (see think()), so this holds
        // whether the action arrives from the planner above it or is handed to it directly.
        refuseProtectedSteps(roleInstance, List.of(action));

        Method method = action.method();
        try {
            // setAccessible lets private action methods run. The method is called with no
            // arguments and its return value is discarded; InvocationTargetException carries
            // whatever the method itself threw.
            method.setAccessible(true);
            method.invoke(roleInstance);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new ZalsaVanException("Failed to invoke action method: " + method.getName(), e);
        }
    }

    /**
     * Refuses any plan containing a step the agent attached a policy to.
     *
     * <p>The whole plan is checked before any step runs, so an under-authorized plan never
     * starts. Plan execution does not enforce such policies; those steps must be dispatched
     * through {@code ActionExecutor}.</p>
     */
    public static void refuseProtectedSteps(Object roleInstance, List<PlanningAction> actions) {
        for (PlanningAction action : actions) {
            // Marker steps are passed over because there is no method to inspect; one declared
            // step rejects the whole list.
            if (action.isExecutable()
                    && AccessDeclaration.forType(roleInstance.getClass(), action.method(), null).declared()) {
                throw new com.zalsavan.security.SecurityException(
                    com.zalsavan.security.SecurityException.ViolationType.UNAUTHORIZED,
                    "Planned step '" + action.name() + "' declares an execution policy or "
                    + "@Security, which plan execution does not enforce; dispatch it through "
                    + "ActionExecutor");
            }
        }
    }
    
    /**
     * Returns the names of goals that are not yet satisfied.
     * 
     * @return List of unsatisfied goal names
     */
    public List<String> getUnsatisfiedGoals() {
        Map<String, Object> state = extractBeliefs();
        return planner.findUnsatisfiedGoals(state).stream()
                .map(PlanningGoal::name)
                .toList();
    }
    
    /**
     * Returns the names of goals that are satisfied.
     * 
     * @return List of satisfied goal names
     */
    public List<String> getSatisfiedGoals() {
        Map<String, Object> state = extractBeliefs();
        return planner.findSatisfiedGoals(state).stream()
                .map(PlanningGoal::name)
                .toList();
    }
    
    /**
     * Checks if a specific goal is currently satisfied based on field values.
     * 
     * @param goalName The goal name
     * @return true if the goal is satisfied
     */
    public boolean isGoalSatisfied(String goalName) {
        Map<String, Object> state = extractBeliefs();
        return planner.isGoalSatisfied(goalName, state);
    }
    
    /**
     * Gets the current plan without executing.
     * 
     * @return List of action names in the plan
     */
    public List<String> getPlan() {
        Map<String, Object> state = extractBeliefs();
        // Uses the one-argument plan, whose mode is up to the planner, whereas think() passes
        // useChaining true; the two may list different steps.
        return planner.plan(state).stream()
                .map(PlanningAction::name)
                .toList();
    }
    
    /**
     * Gets the planner used by this executor.
     * 
     * @return The planner
     */
    public Planner getPlanner() {
        return planner;
    }
    
    /**
     * Gets the role instance.
     * 
     * @return The role instance
     */
    public Object getRoleInstance() {
        return roleInstance;
    }
}
