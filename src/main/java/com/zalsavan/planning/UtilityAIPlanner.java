package com.zalsavan.planning;

import com.zalsavan.actions.ActionDiscovery;
import com.zalsavan.annotations.ActionSpec;
import com.zalsavan.annotations.Goal;
import com.zalsavan.annotations.RoleSpec;
import com.zalsavan.annotations.Utility;
import com.zalsavan.metadata.ActionMetadata;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * A planner that uses utility AI for action selection.
 * <p>
 * This planner evaluates all applicable actions based on utility scores and selects
 * the action with the highest utility. It combines multiple considerations (cost,
 * value, precondition satisfaction) using configurable weights.
 * </p>
 */
public class UtilityAIPlanner implements Planner {

    /**
     * Private mutable copies; getGoals and getActions hand out immutable snapshots.
     */
    private final List<PlanningGoal> goals;
    private final List<PlanningAction> actions;
    private final List<Consideration> considerations;

    /**
     * Creates a new UtilityAIPlanner from a role class.
     *
     * @param roleClass the role class with @RoleSpec, @ActionSpec, and @Goal annotations
     */
    public UtilityAIPlanner(Class<?> roleClass) {
        this(roleClass, defaultConsiderations());
    }

    /**
     * Creates a new UtilityAIPlanner from a role class with custom considerations.
     *
     * @param roleClass      the role class with @RoleSpec and @ActionSpec annotations
     * @param considerations the considerations for utility evaluation
     */
    public UtilityAIPlanner(Class<?> roleClass, List<Consideration> considerations) {
        // A class without @RoleSpec yields no goals, and only methods carrying @ActionSpec become
        // actions.
        this.goals = extractGoals(roleClass);
        this.actions = extractActions(roleClass);
        this.considerations = new ArrayList<>(considerations);
    }

    /**
     * Creates a new UtilityAIPlanner with explicit goals, actions, and considerations.
     *
     * @param goals          the goals to achieve
     * @param actions        the available actions
     * @param considerations the considerations for utility evaluation
     */
    public UtilityAIPlanner(List<PlanningGoal> goals, List<PlanningAction> actions,
                            List<Consideration> considerations) {
        this.goals = new ArrayList<>(goals);
        this.actions = new ArrayList<>(actions);
        this.considerations = new ArrayList<>(considerations);
    }

    /**
     * Creates a builder for fluent configuration.
     *
     * @return a new Builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Value outweighs cost, 0.5 against 0.3; the precondition consideration uses its own weight.
     */
    private static List<Consideration> defaultConsiderations() {
        return List.of(
                Consideration.cost(0.3f),
                Consideration.value(0.5f),
                Consideration.preconditionSatisfied()
        );
    }

    @Override
    public List<PlanningAction> plan(Map<String, Object> state) {
        return plan(state, false);
    }

    @Override
    public List<PlanningAction> plan(Map<String, Object> state, boolean useChaining) {
        // The result is either empty or a single best action, never a chain.
        Optional<PlanningAction> best = selectBestAction(state);
        return best.map(List::of).orElse(Collections.emptyList());
    }

    /**
     * Selects the action with the highest utility score.
     *
     * @param state current world state
     * @return the best action or empty if none applicable
     */
    public Optional<PlanningAction> selectBestAction(Map<String, Object> state) {
        // Stream.max keeps the earlier element on equal scores, so ties go to the action listed
        // first. Utility is recomputed on every comparison.
        return actions.stream()
                .filter(action -> isApplicable(action, state))
                .max(Comparator.comparingDouble(action -> calculateUtility(action, state)));
    }

    /**
     * Gets all applicable actions sorted by utility score (descending).
     *
     * @param state current world state
     * @return list of actions sorted by utility (highest first)
     */
    public List<PlanningAction> getActionsByUtility(Map<String, Object> state) {
        // Arguments are swapped for descending order. sorted is stable, so equal scores keep list
        // order.
        return actions.stream()
                .filter(action -> isApplicable(action, state))
                .sorted((a, b) -> Double.compare(
                        calculateUtility(b, state),
                        calculateUtility(a, state)))
                .toList();
    }

    /**
     * Calculates the total utility score for an action in a given state.
     *
     * @param action the action to evaluate
     * @param state  current world state
     * @return the normalized weighted consideration score multiplied by the action's weight,
     *         or the action's weighted utility when no considerations are set
     */
    public float calculateUtility(PlanningAction action, Map<String, Object> state) {
        // If no considerations are defined, just use the action's weighted utility
        if (considerations.isEmpty()) {
            // Reached only through the list constructors; the Builder always supplies at least the
            // defaults.
            return action.weightedUtility();
        }

        // Weighted average of consideration scores. With weights 0.3 and 0.5 and scores 1.0 and
        // 0.4, the total is 0.3 + 0.2 = 0.5 over a weight of 0.8, giving 0.625. An action weight
        // of 2 then gives 1.25.
        float totalScore = 0.0f;
        float totalWeight = 0.0f;

        for (Consideration consideration : considerations) {
            float score = consideration.evaluate(action, state);
            float weight = consideration.getWeight();
            totalScore += score * weight;
            totalWeight += weight;
        }

        // Guards against 0/0, which would give NaN for floats and break the utility comparisons.
        float normalizedScore = totalWeight > 0.0f ? totalScore / totalWeight : 0.0f;
        // Also multiply by the action's own utility weight
        return normalizedScore * action.weight();
    }

    private boolean isApplicable(PlanningAction action, Map<String, Object> state) {
        // An action without a precondition is applicable in every state.
        if (!action.hasPrecondition()) {
            return true;
        }
        return ConditionEvaluator.evaluate(action.precondition(), state);
    }

    @Override
    public List<PlanningGoal> getGoals() {
        return List.copyOf(goals);
    }

    @Override
    public List<PlanningAction> getActions() {
        return List.copyOf(actions);
    }

    @Override
    public List<PlanningGoal> findUnsatisfiedGoals(Map<String, Object> state) {
        // Highest priority value first. The sort is stable, so goals of equal priority keep
        // declaration order.
        return goals.stream()
                .filter(g -> !isGoalSatisfied(g, state))
                .sorted((a, b) -> Integer.compare(b.priority().getValue(), a.priority().getValue()))
                .toList();
    }

    @Override
    public List<PlanningGoal> findSatisfiedGoals(Map<String, Object> state) {
        return goals.stream()
                .filter(g -> isGoalSatisfied(g, state))
                .toList();
    }

    @Override
    public boolean isGoalSatisfied(String goalName, Map<String, Object> state) {
        // A name with no matching goal counts as unsatisfied.
        return getGoal(goalName)
                .map(g -> isGoalSatisfied(g, state))
                .orElse(false);
    }

    @Override
    public boolean isGoalSatisfied(PlanningGoal goal, Map<String, Object> state) {
        return ConditionEvaluator.evaluate(goal.condition(), state);
    }

    @Override
    public List<PlanningAction> findActionsForGoal(PlanningGoal goal, Map<String, Object> state) {
        // Find actions that directly fulfill the goal OR whose postconditions could satisfy the goal
        return actions.stream()
                .filter(a -> a.fulfillsGoal(goal.name()) || postconditionSatisfiesGoal(a, goal))
                .sorted((a, b) -> Float.compare(
                        calculateUtility(b, state),
                        calculateUtility(a, state)))
                .toList();
    }

    /**
     * Checks if an action's postcondition could satisfy a goal's condition.
     * This enables automatic action discovery without requiring fulfills attribute.
     *
     * @param action the action to check
     * @param goal   the goal to satisfy
     * @return true if the action's postcondition affects the goal condition
     */
    private boolean postconditionSatisfiesGoal(PlanningAction action, PlanningGoal goal) {
        if (!action.hasPostcondition()) {
            return false;
        }
        String goalCondition = goal.condition();
        // Extract variable names from goal condition (simple heuristic)
        // Goal: "hunger <= 50" -> check if postcondition affects "hunger"
        String[] parts = goalCondition.split("\\s*(==|!=|>=|<=|>|<|&&|\\|\\|)\\s*");
        // split drops trailing empty strings, so a condition made only of operators can give an
        // empty array.
        if (parts.length > 0) {
            // A negated goal such as "!hungry" names the variable after the "!".
            String variable = parts[0].trim().replaceFirst("^(!\\s*)+", "");
            return action.postcondition().contains(variable);
        }
        return false;
    }

    @Override
    public List<PlanningAction> findApplicableActions(Map<String, Object> state) {
        return actions.stream()
                .filter(a -> isApplicable(a, state))
                .toList();
    }

    @Override
    public Map<String, Object> applyEffects(PlanningAction action, Map<String, Object> state) {
        // Effects are written into a copy, so the caller's map is never handed to the evaluator.
        Map<String, Object> newState = new HashMap<>(state);
        if (action.hasPostcondition()) {
            ConditionEvaluator.applyEffects(action.postcondition(), newState);
        }
        return newState;
    }

    private static List<PlanningGoal> extractGoals(Class<?> roleClass) {
        List<PlanningGoal> goals = new ArrayList<>();

        RoleSpec roleSpec = roleClass.getAnnotation(RoleSpec.class);
        if (roleSpec != null) {
            for (Goal g : roleSpec.goals()) {
                goals.add(new PlanningGoal(
                        g.name(), g.condition(), g.priority(),
                        g.description(), g.persistent(), g.deadline()));
            }
        }

        return goals;
    }

    private static List<PlanningAction> extractActions(Class<?> roleClass) {
        List<PlanningAction> actions = new ArrayList<>();

        for (ActionMetadata meta : ActionDiscovery.discoverActions(roleClass).getActions()) {
            Method method = meta.getMethod();
            ActionSpec spec = method.getAnnotation(ActionSpec.class);
            if (spec != null) {
                Utility u = spec.utility();
                // Set.of throws IllegalArgumentException if fulfills or tags repeat an entry.
                actions.add(new PlanningAction(
                        method.getName(),
                        spec.description(),
                        spec.precondition(),
                        spec.postcondition(),
                        Set.of(spec.fulfills()),
                        method,
                        u.cost(),
                        u.value(),
                        u.weight(),
                        Set.of(u.tags())));
            }
        }

        return actions;
    }

    /**
     * Builder for UtilityAIPlanner.
     */
    public static class Builder {
        private final List<PlanningGoal> goals = new ArrayList<>();
        private final List<PlanningAction> actions = new ArrayList<>();
        private final List<Consideration> considerations = new ArrayList<>();

        /**
         * Adds a goal.
         */
        public Builder goal(PlanningGoal goal) {
            goals.add(goal);
            return this;
        }

        /**
         * Adds multiple goals.
         */
        public Builder goals(List<PlanningGoal> goals) {
            this.goals.addAll(goals);
            return this;
        }

        /**
         * Adds an action.
         */
        public Builder action(PlanningAction action) {
            actions.add(action);
            return this;
        }

        /**
         * Adds multiple actions.
         */
        public Builder actions(List<PlanningAction> actions) {
            this.actions.addAll(actions);
            return this;
        }

        /**
         * Adds a consideration for utility evaluation.
         */
        public Builder consideration(Consideration consideration) {
            considerations.add(consideration);
            return this;
        }

        /**
         * Adds multiple considerations.
         */
        public Builder considerations(Consideration... considerations) {
            this.considerations.addAll(Arrays.asList(considerations));
            return this;
        }

        /**
         * Uses default considerations (cost, value, precondition).
         */
        public Builder defaultConsiderations() {
            this.considerations.addAll(UtilityAIPlanner.defaultConsiderations());
            return this;
        }

        /**
         * Builds the UtilityAIPlanner.
         */
        public UtilityAIPlanner build() {
            // Defaults are added only when nothing was configured. Calling defaultConsiderations()
            // together with custom ones keeps both sets.
            if (considerations.isEmpty()) {
                considerations.addAll(UtilityAIPlanner.defaultConsiderations());
            }
            return new UtilityAIPlanner(goals, actions, considerations);
        }
    }
}
