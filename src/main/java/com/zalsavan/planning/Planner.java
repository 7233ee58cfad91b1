package com.zalsavan.planning;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Interface for GOAP (Goal-Oriented Action Planning) planners.
 * 
 * <p>A planner finds the best sequence of actions to achieve goals
 * given the current world state and declared preconditions/postconditions.</p>
 */
public interface Planner {
    
    /**
     * Plans a sequence of actions to achieve the given goals.
     * 
     * @param state The current world state (field values)
     * @return The planned actions, in order, or empty if no plan found
     */
    List<PlanningAction> plan(Map<String, Object> state);
    
    /**
     * Plans a sequence of actions with explicit planning mode selection.
     * 
     * @param state The current world state
     * @param useBackwardChaining Whether to use backward chaining (goal-aware) or
     *                            simple forward planning
     * @return The planned actions, in order, or empty if no plan found
     */
    default List<PlanningAction> plan(Map<String, Object> state, boolean useBackwardChaining) {
        // Default implementation ignores the mode and delegates to plan(state)
        return plan(state);
    }
    
    /**
     * Gets the goals known to this planner.
     * 
     * @return List of planning goals
     */
    List<PlanningGoal> getGoals();
    
    /**
     * Gets the actions known to this planner.
     * 
     * @return List of planning actions
     */
    List<PlanningAction> getActions();
    
    /**
     * Gets a specific goal by name, if known.
     * 
     * @param goalName The goal name
     * @return The goal, or empty if not found
     */
    default Optional<PlanningGoal> getGoal(String goalName) {
        // First exact, case-sensitive name match; a later goal with the same name is never
        // returned.
        return getGoals().stream()
                .filter(g -> g.name().equals(goalName))
                .findFirst();
    }
    
    /**
     * Gets a specific action by name, if known.
     * 
     * @param actionName The action name
     * @return The action, or empty if not found
     */
    default Optional<PlanningAction> getAction(String actionName) {
        // Same first-match rule as getGoal.
        return getActions().stream()
                .filter(a -> a.name().equals(actionName))
                .findFirst();
    }
    
    /**
     * Finds which goals are currently unsatisfied.
     * 
     * @param state The current world state
     * @return List of unsatisfied goals
     */
    List<PlanningGoal> findUnsatisfiedGoals(Map<String, Object> state);
    
    /**
     * Finds which goals are currently satisfied.
     * 
     * @param state The current world state
     * @return List of satisfied goals
     */
    List<PlanningGoal> findSatisfiedGoals(Map<String, Object> state);
    
    /**
     * Checks if a specific goal is satisfied.
     * 
     * @param goalName The goal name to check
     * @param state The current world state
     * @return true if the goal is satisfied
     */
    boolean isGoalSatisfied(String goalName, Map<String, Object> state);
    
    /**
     * Checks if a specific goal is satisfied.
     * 
     * @param goal The planning goal
     * @param state The current world state
     * @return true if the goal is satisfied
     */
    default boolean isGoalSatisfied(PlanningGoal goal, Map<String, Object> state) {
        // A condition naming a variable missing from the state counts as unsatisfied; a null or
        // blank condition counts as satisfied.
        return ConditionEvaluator.evaluate(goal.condition(), state);
    }
    
    /**
     * Finds actions that can fulfill a given goal.
     * 
     * @param goal The goal to fulfill
     * @param state The current world state
     * @return Actions that can fulfill the goal
     */
    List<PlanningAction> findActionsForGoal(PlanningGoal goal, Map<String, Object> state);
    
    /**
     * Finds all actions with satisfied preconditions in the current state.
     * 
     * @param state The current world state
     * @return Applicable actions
     */
    List<PlanningAction> findApplicableActions(Map<String, Object> state);
    
    /**
     * Checks if an action's precondition is satisfied.
     * 
     * @param action The action to check
     * @param state The current world state
     * @return true if the precondition is satisfied
     */
    default boolean isPreconditionSatisfied(PlanningAction action, Map<String, Object> state) {
        // A null or blank precondition means the action is always applicable.
        if (!action.hasPrecondition()) {
            return true;
        }
        // A variable absent from the state makes the precondition fail rather than pass.
        return ConditionEvaluator.evaluate(action.precondition(), state);
    }
    
    /**
     * Applies an action's postconditions to the state.
     * 
     * @param action The action being executed
     * @param state The current world state
     * @return The resulting state
     */
    Map<String, Object> applyEffects(PlanningAction action, Map<String, Object> state);
}
