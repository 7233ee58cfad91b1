package com.zalsavan.planning;

import java.lang.reflect.Method;
import java.util.Set;

/**
 * Represents a GOAP action with preconditions, postconditions, and cost.
 * 
 * <p>In the GOAP (Goal-Oriented Action Planning) model, actions can only be executed
 * when their preconditions are satisfied. After execution, they change the world state
 * through their postconditions.</p>
 * 
 * <p>This implementation supports both forward chaining (state-to-goal) and backward
 * chaining (goal-to-actions) planning modes, as well as utility-based scoring for
 * intelligent action selection.</p>
 * 
 * <p>Actions can be:</p>
 * <ul>
 *   <li>MARKER - informational only, no execution method</li>
 *   <li>EXECUTABLE - has a method to be called during execution</li>
 * </ul>
 */
public record PlanningAction(
    String name,
    String description,
    String precondition,
    String postcondition,
    Set<String> fulfills,
    Method method,
    int cost,
    int value,
    float weight,
    Set<String> tags
) {
    public PlanningAction(String name, String description, 
                          String precondition, String postcondition,
                          Set<String> fulfills, Method method) {
        // Defaults match the builder: cost 1 and value 1 give utility 0, with weight 1 and no
        // tags.
        this(name, description, precondition, postcondition, fulfills, method, 1, 1, 1.0f, Set.of());
    }
    
    /**
     * Creates a new marker PlanningAction (no execution method) with the given parameters.
     *
     * @param name The action name
     * @param precondition The precondition string (use {@link ConditionEvaluator#evaluate} to check)
     * @param postcondition The postcondition string (use {@link ConditionEvaluator#applyEffects} to apply)
     * @param fulfills The names of the goals this action fulfills
     * @return A new PlanningAction
     */
    public static PlanningAction of(String name, String precondition, String postcondition, String... fulfills) {
        // Set.of rejects duplicate goal names with IllegalArgumentException and nulls with
        // NullPointerException. The result is a marker: its method is null, so it cannot be
        // executed.
        return new PlanningAction(name, "", precondition, postcondition, Set.of(fulfills), null, 1, 1, 1.0f, Set.of());
    }
    
    /**
     * Creates a builder for constructing PlanningAction instances.
     * 
     * @param name The action name
     * @return A new Builder
     */
    public static Builder builder(String name) {
        return new Builder(name);
    }
    
    /**
     * Returns the utility value of this action (value - cost).
     * Higher utility means better action selection priority.
     */
    public int utility() {
        // Example: value 10 and cost 3 give 7; negative when cost exceeds value.
        return value - cost;
    }
    
    /**
     * Returns the utility value weighted by the action's weight.
     * Used for more nuanced decision making in utility-based planning.
     */
    public float weightedUtility() {
        // The int difference is weighted as float: value 10, cost 4, weight 0.5 give 3.0.
        return (value - cost) * weight;
    }
    
    /**
     * Checks if this action fulfills a specific goal.
     * 
     * @param goalName The name of the goal
     * @return true if this action fulfills the goal
     */
    public boolean fulfillsGoal(String goalName) {
        // Reads fulfills directly, so it requires a non-null set.
        return fulfills.contains(goalName);
    }
    
    /**
     * Checks if this action has any preconditions defined.
     * 
     * @return true if precondition is not null and not empty
     */
    public boolean hasPrecondition() {
        // Whitespace-only counts as no precondition, matching ConditionEvaluator's blank rule.
        return precondition != null && !precondition.isBlank();
    }
    
    /**
     * Checks if this action has any postconditions defined.
     * 
     * @return true if postcondition is not null and not empty
     */
    public boolean hasPostcondition() {
        return postcondition != null && !postcondition.isBlank();
    }
    
    /**
     * Checks if this action is executable (has a method).
     * Marker actions return false.
     * 
     * @return true if the action has an execution method
     */
    public boolean isExecutable() {
        // The presence of a method alone separates executable actions from markers.
        return method != null;
    }
    
    /**
     * Checks if this action has a specific tag.
     * 
     * @param tag The tag to check
     * @return true if the action has the tag
     */
    public boolean hasTag(String tag) {
        // A null tag set means no tags.
        return tags != null && tags.contains(tag);
    }
    
    /**
     * Builder for PlanningAction.
     */
    public static class Builder {
        private final String name;
        private String description = "";
        /**
         * Empty conditions mean none: no precondition to check and no effects to apply.
         */
        private String precondition = "";
        private String postcondition = "";
        private Set<String> fulfills = Set.of();
        private Method method = null;
        private int cost = 1;
        private int value = 1;
        private float weight = 1.0f;
        private Set<String> tags = Set.of();
        
        public Builder(String name) {
            this.name = name;
        }
        
        public Builder description(String description) {
            this.description = description;
            return this;
        }
        
        public Builder precondition(String precondition) {
            this.precondition = precondition;
            return this;
        }
        
        public Builder postcondition(String postcondition) {
            this.postcondition = postcondition;
            return this;
        }
        
        public Builder fulfills(String... goals) {
            // Set.of throws on duplicate or null names when this is called, not at build().
            this.fulfills = Set.of(goals);
            return this;
        }
        
        public Builder method(Method method) {
            this.method = method;
            return this;
        }
        
        public Builder cost(int cost) {
            this.cost = cost;
            return this;
        }
        
        public Builder value(int value) {
            this.value = value;
            return this;
        }
        
        public Builder weight(float weight) {
            this.weight = weight;
            return this;
        }
        
        public Builder tags(String... tags) {
            // Same Set.of rule as fulfills: duplicate or null tags throw here.
            this.tags = Set.of(tags);
            return this;
        }
        
        /**
         * No validation: a null name or a negative cost passes through unchanged.
         */
        public PlanningAction build() {
            return new PlanningAction(
                name, description, precondition, postcondition,
                fulfills, method, cost, value, weight, tags
            );
        }
    }
}
