package com.zalsavan.planning;

import java.util.Map;

/**
 * A scoring function for candidate action selection.
 * 
 * <p>Considerations evaluate an action in the context of the current state
 * and return a score between 0 and 1. These scores can be combined to
 * make intelligent utility-based decisions.</p>
 * 
 * <p>Example considerations:</p>
 * <ul>
 *   <li>Cost efficiency - prefer lower cost actions</li>
 *   <li>Urgency - prefer actions that address critical needs</li>
 *   <li>Risk assessment - prefer safer options</li>
 *   <li>Context fit - prefer actions that match the current situation</li>
 * </ul>
 */
@FunctionalInterface
public interface Consideration {
    
    /**
     * Evaluates an action in the given state context.
     * 
     * @param action The action to evaluate
     * @param state The current state context
     * @return A score between 0 and 1, where 1 is best
     */
    float evaluate(PlanningAction action, Map<String, Object> state);
    
    /**
     * Returns the weight of this consideration.
     * Higher weights mean this consideration has more influence on the score.
     * 
     * @return The weight (default 1.0)
     */
    default float getWeight() {
        return 1.0f;
    }
    
    /**
     * Returns the name of this consideration for debugging.
     */
    default String getName() {
        // Anonymous classes have an empty simple name, so the anonymous factories below override
        // this.
        return getClass().getSimpleName();
    }
    
    // ===== Built-in Consideration Factories =====
    
    /**
     * Creates a consideration that favors lower cost actions.
     * 
     * @return A cost-efficiency consideration
     */
    static Consideration cost() {
        return cost(1.0f);
    }
    
    /**
     * Creates a consideration that favors lower cost actions.
     * 
     * @param weight The weight of this consideration
     * @return A cost-efficiency consideration
     */
    static Consideration cost(float weight) {
        return new Consideration() {
            @Override
            public float evaluate(PlanningAction action, Map<String, Object> state) {
                int cost = action.cost();
                // Invert cost (lower is better) and normalize
                return Math.max(0, 1.0f - (cost / 100.0f));
            }
            @Override
            public float getWeight() { return weight; }
            @Override
            public String getName() { return "CostConsideration"; }
        };
    }
    
    /**
     * Creates a consideration that favors higher value actions.
     * 
     * @return A value consideration
     */
    static Consideration value() {
        return value(1.0f);
    }
    
    /**
     * Creates a consideration that favors higher value actions.
     * 
     * @param weight The weight of this consideration
     * @return A value consideration
     */
    static Consideration value(float weight) {
        return new Consideration() {
            @Override
            public float evaluate(PlanningAction action, Map<String, Object> state) {
                int value = action.value();
                // Normalize value (higher is better)
                return Math.min(1.0f, value / 100.0f);
            }
            @Override
            public float getWeight() { return weight; }
            @Override
            public String getName() { return "ValueConsideration"; }
        };
    }
    
    /**
     * Creates a consideration that favors actions with positive utility.
     * 
     * @return A utility consideration
     */
    static Consideration utility() {
        return utility(1.0f);
    }
    
    /**
     * Creates a consideration that favors actions with positive utility.
     * 
     * @param weight The weight of this consideration
     * @return A utility consideration
     */
    static Consideration utility(float weight) {
        return new Consideration() {
            @Override
            public float evaluate(PlanningAction action, Map<String, Object> state) {
                int utility = action.value() - action.cost();
                // Normalize to 0-1 range (assuming -100 to 100 range), clamped beyond it
                return Math.max(0f, Math.min(1f, (utility + 100) / 200.0f));
            }
            @Override
            public float getWeight() { return weight; }
            @Override
            public String getName() { return "UtilityConsideration"; }
        };
    }
    
    /**
     * Creates a consideration that checks if the action's precondition is satisfied.
     * 
     * @return A precondition consideration
     */
    static Consideration preconditionSatisfied() {
        return (action, state) -> {
            // No precondition scores full. A precondition naming a variable absent from the state
            // scores 0, since evaluate treats unknown as unsatisfied.
            if (!action.hasPrecondition()) return 1.0f;
            return ConditionEvaluator.evaluate(action.precondition(), state) ? 1.0f : 0.0f;
        };
    }
    
    /**
     * Creates a consideration based on action tags matching preferences.
     * 
     * @param preferredTag The tag to prefer
     * @return A tag matching consideration
     */
    static Consideration hasTag(String preferredTag) {
        // Exact, case-sensitive membership in the action's tag set.
        return (action, state) -> action.tags().contains(preferredTag) ? 1.0f : 0.0f;
    }
    
    /**
     * Creates a composite consideration that averages multiple considerations.
     * 
     * @param considerations The considerations to combine
     * @return A combined consideration
     */
    static Consideration combine(Consideration... considerations) {
        return (action, state) -> {
            // No considerations scores 0, not 1.
            if (considerations.length == 0) return 0.0f;
            
            float totalScore = 0.0f;
            float totalWeight = 0.0f;
            
            for (Consideration c : considerations) {
                // Weighted mean: scores 1.0 at weight 1 and 0.5 at weight 3 give (1.0 + 1.5) / 4 =
                // 0.625.
                float score = c.evaluate(action, state);
                float weight = c.getWeight();
                totalScore += score * weight;
                totalWeight += weight;
            }
            
            // A total weight of zero or below, for example weights 1 and -1, yields 0 instead of
            // dividing.
            return totalWeight > 0 ? totalScore / totalWeight : 0.0f;
        };
    }
}
