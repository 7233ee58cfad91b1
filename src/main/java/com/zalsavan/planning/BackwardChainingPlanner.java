/*
 * Builds a goal-directed planner from a role class's annotations or from given goal and action
 * lists, then turns a state map into an ordered list of actions. Each planning call picks the
 * unsatisfied goals in descending priority and, for each one, looks for an action that fulfils it,
 * either by its declared goal names or by a postcondition that assigns the goal's variable. When
 * that action cannot run yet, it chains backwards through helper actions whose postconditions
 * assign variables its precondition reads, simulating their effects on copied state maps. The
 * search is bounded by a depth clamped to 0..256 and by one expansion budget shared by all goals
 * of a call, and it refuses to revisit the same action in the same state. Failed searches are
 * ranked, and the strongest one is thrown as a PlanningFailureException.
 */
package com.zalsavan.planning;

import com.zalsavan.actions.ActionDiscovery;
import com.zalsavan.annotations.ActionSpec;
import com.zalsavan.annotations.Goal;
import com.zalsavan.annotations.RoleSpec;
import com.zalsavan.annotations.State;
import com.zalsavan.exceptions.ZalsaVanException;
import com.zalsavan.metadata.ActionMetadata;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackwardChainingPlanner implements Planner {

    /**
     * Depth used by the constructors that take no depth argument.
     */
    private static final int DEFAULT_MAX_DEPTH = 10;
    /**
     * Upper clamp applied by boundedDepth, both at construction and when the public single-goal
     * entry point is called with a larger depth.
     */
    private static final int MAX_SAFE_DEPTH = 256;
    /**
     * Size of the expansion budget created per planning call. Each call to
     * planForPreconditionWithSentinel for an action that has a precondition spends one unit.
     */
    private static final int MAX_SEARCH_EXPANSIONS = 10_000;
    /**
     * Captures the left-hand operand of one clause: an identifier after any number of "!",
     * optionally followed by a comparison and anything after it. For example, " !!hungry " yields
     * hungry and "fuel >= 5" yields fuel, but "fuel + 1 > 3" does not match because "+" is not a
     * comparison.
     */
    private static final Pattern CONDITION_STATE_OPERAND = Pattern.compile(
        "^\\s*(?:!\\s*)*(\\w+)\\s*(?:(?:==|!=|>=|<=|>|<).*)?$"
    );

    private final List<PlanningGoal> goals;
    /**
     * Order matters here: candidates and helpers are tried in this list order, and the first one
     * that works wins.
     */
    private final List<PlanningAction> actions;
    private final int maxDepth;

    public BackwardChainingPlanner(Class<?> roleClass) {
        this(roleClass, DEFAULT_MAX_DEPTH);
    }

    /**
     * The depth is clamped before the annotations are read, so a negative request becomes 0, and
     * every goal that is not already satisfied then fails with a depth error.
     */
    public BackwardChainingPlanner(Class<?> roleClass, int maxDepth) {
        this.maxDepth = boundedDepth(maxDepth);
        this.goals = extractGoals(roleClass);
        this.actions = extractActions(roleClass);
    }

    public BackwardChainingPlanner(List<PlanningGoal> goals, List<PlanningAction> actions) {
        this(goals, actions, DEFAULT_MAX_DEPTH);
    }

    public BackwardChainingPlanner(List<PlanningGoal> goals, List<PlanningAction> actions, int maxDepth) {
        // The lists are copied, so later additions to the caller's lists do not change what this
        // planner searches.
        this.goals = new ArrayList<>(goals);
        this.actions = new ArrayList<>(actions);
        this.maxDepth = boundedDepth(maxDepth);
    }

    @Override
    public List<PlanningAction> plan(Map<String, Object> state) {
        return plan(state, true);
    }

    @Override
    public List<PlanningAction> plan(Map<String, Object> state, boolean useChaining) {
        List<PlanningAction> plan = new ArrayList<>();
        // One budget spans every goal in this call, so expansions spent on an early goal are no
        // longer available for later ones.
        SearchBudget searchBudget = new SearchBudget(MAX_SEARCH_EXPANSIONS);

        // Unsatisfied goals are computed once against the caller's state. A goal that an earlier
        // goal's actions happen to satisfy still gets an empty plan below, because each goal is
        // rechecked against the simulated state.
        List<PlanningGoal> unsatisfied = findUnsatisfiedGoals(state);

        // The copy keeps the caller's map untouched while effects are accumulated across goals.
        Map<String, Object> simulatedState = new HashMap<>(state);

        for (PlanningGoal goal : unsatisfied) {
            List<PlanningAction> goalPlan;
            try {
                if (useChaining) {
                    goalPlan = planForGoalWithChaining(goal, simulatedState, maxDepth, searchBudget);
                } else {
                    goalPlan = planForGoalSimple(goal, simulatedState);
                }
            } catch (PlanningFailureException failure) {
                // Adds the goal's name and the configured depth to a failure raised deep inside
                // the search.
                throw failure.withGoal(goal.name(), maxDepth);
            }

            // An empty plan is acceptable only when the simulated state already meets the goal.
            // Otherwise, for example when simple mode finds no runnable candidate, the goal is
            // reported unreachable.
            if (goalPlan.isEmpty() && !isGoalSatisfied(goal, simulatedState)) {
                throw PlanningFailureException.unreachable(goal.name(), maxDepth);
            }

            for (PlanningAction action : goalPlan) {
                // The effects are applied in plan order, so the next goal is planned from the
                // state these actions leave behind.
                simulatedState = applyEffects(action, simulatedState);
            }

            plan.addAll(goalPlan);
        }

        return plan;
    }
    
    public int maxDepth() {
        return maxDepth;
    }
    
    // Plans for a single goal with a fresh search budget.
    public List<PlanningAction> planForGoalWithChaining(PlanningGoal goal, Map<String, Object> state, int maxDepth) {
        return planForGoalWithChaining(goal, state, maxDepth, new SearchBudget(MAX_SEARCH_EXPANSIONS));
    }

    private List<PlanningAction> planForGoalWithChaining(
            PlanningGoal goal,
            Map<String, Object> state,
            int maxDepth,
            SearchBudget searchBudget) {
        
        // Goal already satisfied in this state.
        if (isGoalSatisfied(goal, state)) {
            return Collections.emptyList();
        }
        
        // Stop descending once the requested remaining budget is exhausted.
        if (maxDepth <= 0) {
            // This is reached when planning is configured with depth 0, or when the public entry
            // point is given a depth of 0 or less.
            throw PlanningFailureException.goalDepthExhausted(goal.name(), maxDepth);
        }
        
        // Find actions that fulfill this goal
        List<PlanningAction> candidates = findActionsForGoal(goal, state);
        SearchFailure failure = null;
        
        // The first candidate whose precondition already holds is returned as a one-step plan.
        // Otherwise, a precondition-enabling plan is searched for each candidate in turn.
        for (PlanningAction action : candidates) {
            // Terminal case: preconditions already satisfied
            if (isPreconditionSatisfied(action, state)) {
                return List.of(action);
            }
            
            // The candidate consumes one level of depth, so its enabling helpers get the clamped
            // depth minus one.
            SearchResult preconditionResult = planForPrecondition(action, state, boundedDepth(maxDepth) - 1, searchBudget);
            if (preconditionResult.succeeded()) {
                List<PlanningAction> fullPlan = new ArrayList<>(preconditionResult.plan());
                fullPlan.add(action);
                return fullPlan;
            }
            // Only the most significant failure across all candidates is kept for reporting.
            failure = preferredFailure(failure, preconditionResult.failure());
        }
        
        // A candidate that merely found no plan leaves nothing to throw. If no candidate recorded
        // a failure, the empty list lets the caller decide whether the goal is unreachable.
        if (failure != null) {
            throw failure.toException();
        }
        return Collections.emptyList();
    }
    
    private SearchResult planForPrecondition(
            PlanningAction targetAction,
            Map<String, Object> state,
            int maxDepth,
            SearchBudget searchBudget) {
        return planForPreconditionWithSentinel(targetAction, state, maxDepth, Set.of(), searchBudget);
    }

    private SearchResult planForPreconditionWithSentinel(
            PlanningAction targetAction,
            Map<String, Object> state,
            int maxDepth,
            Set<SearchFrame> activePath,
            SearchBudget searchBudget) {

        // No precondition means there is nothing to enable. noPlan is neither a success nor a
        // failure, so the caller moves on without recording a reason.
        if (!targetAction.hasPrecondition()) {
            return SearchResult.noPlan();
        }
        // The budget is charged before the cycle and depth checks, so expansions rejected by those
        // checks still count against it.
        if (!searchBudget.tryConsume()) {
            return SearchResult.failed(SearchFailure.searchBudget(targetAction));
        }

        // A frame identifies the action by name and precondition together with a value-based
        // snapshot of the state. Meeting the same frame again on the current path means the search
        // would repeat itself.
        SearchFrame frame = SearchFrame.of(targetAction, state);
        if (activePath.contains(frame)) {
            return SearchResult.failed(SearchFailure.cycle(targetAction));
        }

        if (maxDepth <= 0) {
            return SearchResult.failed(SearchFailure.maxDepth(targetAction));
        }

        // Each branch gets its own copy of the path, so a frame reached again through a sibling
        // branch is not treated as a cycle.
        Set<SearchFrame> nextPath = new HashSet<>(activePath);
        nextPath.add(frame);

        SearchFailure failure = null;
        for (PlanningAction helper : actions) {
            // An action is never used as its own helper. If it would have contributed to its own
            // precondition, that dead end is recorded as a cycle.
            if (helper.name().equals(targetAction.name())) {
                if (helper.hasPostcondition() && postconditionContributesToPrecondition(helper, targetAction)) {
                    failure = preferredFailure(failure, SearchFailure.cycle(targetAction));
                }
                continue;
            }

            // Only helpers whose postcondition assigns a variable that the target's precondition
            // tests on a left-hand side are considered.
            if (!helper.hasPostcondition() || !postconditionContributesToPrecondition(helper, targetAction)) {
                continue;
            }

            if (isPreconditionSatisfied(helper, state)) {
                Map<String, Object> afterHelper = applyEffects(helper, state);
                // A helper whose effects leave the state identical makes no progress, so it is
                // skipped rather than recursed on.
                if (frame.state().equals(StateSignature.of(afterHelper))) {
                    continue;
                }

                if (isPreconditionSatisfied(targetAction, afterHelper)) {
                    return SearchResult.success(List.of(helper));
                }

                // The target is still blocked after this helper, so the search continues from the
                // new state one level deeper, with this frame recorded on the path.
                SearchResult moreResult = planForPreconditionWithSentinel(
                        targetAction,
                        afterHelper,
                        maxDepth - 1,
                        nextPath,
                        searchBudget);
                if (moreResult.succeeded()) {
                    List<PlanningAction> fullPlan = new ArrayList<>();
                    fullPlan.add(helper);
                    fullPlan.addAll(moreResult.plan());
                    return SearchResult.success(fullPlan);
                }
                failure = preferredFailure(failure, moreResult.failure());
                continue;
            }

            // The helper cannot run yet, so the search recursively looks for a plan that enables
            // the helper's own precondition, starting from the current state.
            SearchResult enableResult = planForPreconditionWithSentinel(
                    helper,
                    state,
                    maxDepth - 1,
                    nextPath,
                    searchBudget);
            if (enableResult.succeeded()) {
                // Simulate the helper's precondition-enabling plan before its postcondition can apply.
                Map<String, Object> afterEnablePlan = new HashMap<>(state);
                for (PlanningAction a : enableResult.plan()) {
                    afterEnablePlan = applyEffects(a, afterEnablePlan);
                }

                // If the replayed plan still leaves the helper blocked, the helper is dropped
                // without recording a failure.
                if (isPreconditionSatisfied(helper, afterEnablePlan)) {
                    Map<String, Object> afterHelper = applyEffects(helper, afterEnablePlan);
                    if (frame.state().equals(StateSignature.of(afterHelper))) {
                        continue;
                    }

                    if (isPreconditionSatisfied(targetAction, afterHelper)) {
                        List<PlanningAction> fullPlan = new ArrayList<>(enableResult.plan());
                        fullPlan.add(helper);
                        return SearchResult.success(fullPlan);
                    }

                    SearchResult moreResult = planForPreconditionWithSentinel(
                            targetAction,
                            afterHelper,
                            maxDepth - 1,
                            nextPath,
                            searchBudget);
                    if (moreResult.succeeded()) {
                        List<PlanningAction> fullPlan = new ArrayList<>(enableResult.plan());
                        fullPlan.add(helper);
                        fullPlan.addAll(moreResult.plan());
                        return SearchResult.success(fullPlan);
                    }
                    failure = preferredFailure(failure, moreResult.failure());
                }
                continue;
            }
            failure = preferredFailure(failure, enableResult.failure());
        }

        // noPlan is returned when every helper was skipped or merely found nothing, so callers can
        // tell a reasoned failure from an empty search.
        return failure == null ? SearchResult.noPlan() : SearchResult.failed(failure);
    }

    /**
     * Keeps the failure with the higher priority. On a tie, the earlier failure stays.
     */
    private static SearchFailure preferredFailure(SearchFailure current, SearchFailure candidate) {
        if (candidate == null) {
            return current;
        }
        if (current == null) {
            return candidate;
        }
        if (failurePriority(candidate) > failurePriority(current)) {
            return candidate;
        }
        return current;
    }

    private static int failurePriority(SearchFailure failure) {
        // Budget exhaustion ranks above a cycle, a cycle above a depth limit, and the remaining
        // reasons rank lowest.
        return switch (failure.reason()) {
            case MAX_DEPTH_EXCEEDED -> 1;
            case UNREACHABLE -> 0;
            case PRECONDITION_STALE, GOAL_UNSATISFIED_AFTER_EXECUTION -> 0;
            case CYCLIC_PRECONDITION -> 2;
            case SEARCH_BUDGET_EXCEEDED -> 3;
        };
    }

    /**
     * A mutable counter shared by reference across the whole recursion of one planning call.
     */
    private static final class SearchBudget {
        private int remaining;

        private SearchBudget(int remaining) {
            this.remaining = remaining;
        }

        private boolean tryConsume() {
            // With a budget of 10000, the first 10000 calls succeed and every later call returns
            // false.
            if (remaining <= 0) {
                return false;
            }
            remaining--;
            return true;
        }
    }

    /**
     * Record equality compares all three parts, which is what the cycle check on activePath relies
     * on.
     */
    private record SearchFrame(String actionName, String precondition, StateSignature state) {
        private static SearchFrame of(PlanningAction action, Map<String, Object> state) {
            return new SearchFrame(action.name(), action.precondition(), StateSignature.of(state));
        }
    }

    private record StateSignature(List<StateSlot> slots) {
        /**
         * The entries are sorted by key (null first), so two maps with equal contents give equal
         * signatures whatever their hash iteration order.
         */
        private static StateSignature of(Map<String, Object> state) {
            List<StateSlot> slots = state.entrySet().stream()
                    .sorted(Map.Entry.<String, Object>comparingByKey(Comparator.nullsFirst(Comparator.naturalOrder())))
                    .map(entry -> new StateSlot(entry.getKey(), SafeStateValue.of(entry.getValue())))
                    .toList();
            return new StateSignature(slots);
        }
    }

    private record StateSlot(String name, SafeStateValue value) {}

    private sealed interface SafeStateValue permits ScalarStateValue, IdentityStateValue {
        /**
         * Scalars are compared by a type tag plus text, so a null value and a string never
         * collide. All listed numeric types go through their double value, so Integer 5 and Double
         * 5.0 both become the same hexadecimal text and compare equal. Enums are keyed by their
         * declaring class and constant name. Any other object is compared by identity.
         */
        private static SafeStateValue of(Object value) {
            if (value == null) {
                return new ScalarStateValue("null", "");
            }
            if (value instanceof String string) {
                return new ScalarStateValue("string", string);
            }
            if (value instanceof Boolean bool) {
                return new ScalarStateValue("boolean", bool.toString());
            }
            if (value instanceof Character character) {
                return new ScalarStateValue("character", character.toString());
            }
            if (value instanceof Byte || value instanceof Short || value instanceof Integer
                    || value instanceof Long || value instanceof Float || value instanceof Double
                    || value instanceof BigInteger || value instanceof BigDecimal) {
                return new ScalarStateValue("number", Double.toHexString(((Number) value).doubleValue()));
            }
            if (value instanceof Enum<?> enumValue) {
                return new ScalarStateValue(
                        "enum",
                        enumValue.getDeclaringClass().getName() + ":" + enumValue.name());
            }
            return new IdentityStateValue(value);
        }
    }

    private record ScalarStateValue(String type, String value) implements SafeStateValue {}

    /**
     * Equal only to a wrapper around the very same reference. An object mutated in place therefore
     * still matches its earlier snapshot.
     */
    private static final class IdentityStateValue implements SafeStateValue {
        private final Object reference;

        private IdentityStateValue(Object reference) {
            this.reference = reference;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof IdentityStateValue identity && reference == identity.reference;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(reference);
        }
    }

    /**
     * Records why the expansion of an action failed, along with that action's name and
     * precondition, so the strongest failure can be thrown later.
     */
    private record SearchFailure(
            PlanningFailureException.Reason reason,
            String actionName,
            String precondition) {

        private static SearchFailure cycle(PlanningAction action) {
            return new SearchFailure(
                    PlanningFailureException.Reason.CYCLIC_PRECONDITION,
                    action.name(),
                    action.precondition());
        }

        private static SearchFailure maxDepth(PlanningAction action) {
            return new SearchFailure(
                    PlanningFailureException.Reason.MAX_DEPTH_EXCEEDED,
                    action.name(),
                    action.precondition());
        }

        private static SearchFailure searchBudget(PlanningAction action) {
            return new SearchFailure(
                    PlanningFailureException.Reason.SEARCH_BUDGET_EXCEEDED,
                    action.name(),
                    action.precondition());
        }

        private PlanningFailureException toException() {
            return new PlanningFailureException(reason, actionName, precondition);
        }
    }

    /**
     * Encodes three outcomes: success with a non-null plan (copied to an immutable list), noPlan
     * with both fields null, and failed with only a failure set. succeeded looks at the plan
     * alone.
     */
    private record SearchResult(List<PlanningAction> plan, SearchFailure failure) {
        private static SearchResult success(List<PlanningAction> plan) {
            return new SearchResult(List.copyOf(plan), null);
        }

        private static SearchResult noPlan() {
            return new SearchResult(null, null);
        }

        private static SearchResult failed(SearchFailure failure) {
            return new SearchResult(null, failure);
        }

        private boolean succeeded() {
            return plan != null;
        }
    }
    
    /**
     * Each comma-separated effect names its variable before its first '='. For "fuel = fuel + 10,
     * ready = true" the checked variables are fuel and ready. An effect that starts with '=' or
     * contains none is ignored.
     */
    private boolean postconditionContributesToPrecondition(PlanningAction helper, PlanningAction target) {
        // Check if helper's postcondition variables are used in target's precondition
        String postcondition = helper.postcondition();
        String precondition = target.precondition();
        
        // Simple check: does postcondition contain assignments to variables in precondition?
        for (String effect : postcondition.split(",")) {
            int eqIndex = effect.indexOf('=');
            if (eqIndex > 0) {
                String variable = effect.substring(0, eqIndex).trim();
                if (conditionReferencesState(precondition, variable)) {
                    return true;
                }
            }
        }
        
        return false;
    }

    private static boolean conditionReferencesState(String condition, String identifier) {
        // The condition is split on && and ||, and each clause's left operand is compared with the
        // identifier. For identifier fuel, "!hungry && fuel > 0" matches, while "5 < fuel" does
        // not, because fuel is not on the left. true and false literals are never treated as state
        // names.
        for (String clause : condition.split("&&|\\|\\|")) {
            Matcher matcher = CONDITION_STATE_OPERAND.matcher(clause);
            if (matcher.matches()
                    && !"true".equalsIgnoreCase(matcher.group(1))
                    && !"false".equalsIgnoreCase(matcher.group(1))
                    && matcher.group(1).equals(identifier)) {
                return true;
            }
        }
        return false;
    }

    private static int boundedDepth(int requestedDepth) {
        // Clamps to 0..256: -5 becomes 0 and 1000 becomes 256.
        return Math.max(0, Math.min(requestedDepth, MAX_SAFE_DEPTH));
    }
    
    // Fallback when chaining is disabled
    private List<PlanningAction> planForGoalSimple(PlanningGoal goal, Map<String, Object> state) {
        if (isGoalSatisfied(goal, state)) {
            return Collections.emptyList();
        }
        
        List<PlanningAction> candidates = findActionsForGoal(goal, state);
        
        for (PlanningAction action : candidates) {
            if (isPreconditionSatisfied(action, state)) {
                return List.of(action);
            }
        }
        
        return Collections.emptyList();
    }
    
    // Query methods
    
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
        // Higher priority values come first. Stream sorting is stable here, so goals with equal
        // priority keep their declaration order.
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
        // A name that getGoal does not resolve counts as unsatisfied.
        return getGoal(goalName)
            .map(g -> isGoalSatisfied(g, state))
            .orElse(false);
    }
    
    @Override
    public List<PlanningAction> findActionsForGoal(PlanningGoal goal, Map<String, Object> state) {
        // An action is a candidate when it lists the goal's name in its fulfilled goals, or when
        // its postcondition assigns the goal's variable.
        return actions.stream()
            .filter(a -> a.fulfillsGoal(goal.name()) || postconditionSatisfiesGoal(a, goal))
            .toList();
    }
    
    private boolean postconditionSatisfiesGoal(PlanningAction action, PlanningGoal goal) {
        if (!action.hasPostcondition()) return false;
        
        // Simple heuristic: if action changes a variable in the goal condition
        // e.g., goal "fuel > 0" and postcondition "fuel = fuel + 10"
        String goalCondition = goal.condition();
        String postcondition = action.postcondition();
        
        // Extract variable from goal condition (simplified)
        String[] parts = goalCondition.split("\\s*(==|!=|>=|<=|>|<|&&|\\|\\|)\\s*");
        if (parts.length > 0) {
            // A negated goal such as "!hungry" names the variable after the "!".
            String variable = parts[0].trim().replaceFirst("^(!\\s*)+", "");
            // The variable must be assigned by one of the comma-separated effects, so an effect
            // such as "fuelTank = 5" does not serve a goal on "fuel".
            return Pattern.compile("(^|,)\\s*" + Pattern.quote(variable) + "\\s*=")
                .matcher(postcondition).find();
        }
        
        return false;
    }
    
    @Override
    public List<PlanningAction> findApplicableActions(Map<String, Object> state) {
        return actions.stream()
            .filter(a -> isPreconditionSatisfied(a, state))
            .toList();
    }
    
    @Override
    public Map<String, Object> applyEffects(PlanningAction action, Map<String, Object> state) {
        Map<String, Object> newState = new HashMap<>(state);
        
        if (action.hasPostcondition()) {
            ConditionEvaluator.applyEffects(action.postcondition(), newState);
        }
        
        return newState;
    }
    
    // Private initialization methods
    
    private static List<PlanningGoal> extractGoals(Class<?> roleClass) {
        List<PlanningGoal> goals = new ArrayList<>();
        // A class without RoleSpec yields no goals, and every planning call then returns an empty
        // plan.
        RoleSpec roleSpec = roleClass.getAnnotation(RoleSpec.class);
        
        if (roleSpec != null) {
            for (Goal goal : roleSpec.goals()) {
                goals.add(new PlanningGoal(
                    goal.name(),
                    goal.condition(),
                    goal.priority(),
                    goal.description(),
                    goal.persistent(),
                    goal.deadline()
                ));
            }
        }
        
        return goals;
    }
    
    private static List<PlanningAction> extractActions(Class<?> roleClass) {
        List<PlanningAction> actions = new ArrayList<>();
        
        // Only discovered methods that still carry ActionSpec and declare a precondition, a
        // postcondition or fulfilled goals become actions. The action is named after the method,
        // and the search treats actions with the same name as the same action.
        for (ActionMetadata discovered : ActionDiscovery.discoverActions(roleClass).getActions()) {
            Method method = discovered.getMethod();
            ActionSpec action = method.getAnnotation(ActionSpec.class);
            if (action == null) {
                continue;
            }

            if (!action.precondition().isEmpty()
                    || !action.postcondition().isEmpty()
                    || action.fulfills().length > 0) {
                actions.add(new PlanningAction(
                    method.getName(),
                    action.description(),
                    action.precondition(),
                    action.postcondition(),
                    Set.of(action.fulfills()),
                    method
                ));
            }
        }
        
        return actions;
    }
    
    public static Map<String, Object> extractState(Object roleInstance) {
        Map<String, Object> state = new HashMap<>();
        
        // Walks from the runtime class up to, but excluding, Object, so subclass fields are read
        // before inherited ones.
        for (Class<?> clazz = roleInstance.getClass(); clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
            for (Field field : clazz.getDeclaredFields()) {
                State stateAnnotation = field.getAnnotation(State.class);
                if (stateAnnotation != null) {
                    // The state key is the annotation's name, or the field's own name when that is
                    // empty.
                    String name = stateAnnotation.name().isEmpty() 
                        ? field.getName() 
                        : stateAnnotation.name();
                    
                    // When two fields map to the same key, the first one seen wins, so a subclass
                    // field shadows a superclass field of the same state name.
                    if (state.containsKey(name)) continue;
                    
                    try {
                        field.setAccessible(true);
                        Object value = field.get(roleInstance);
                        
                        // Enum values are stored by constant name, so conditions see them as
                        // strings.
                        if (value instanceof Enum<?> constant) {
                            state.put(name, constant.name());
                        } else {
                            state.put(name, value);
                        }
                    } catch (IllegalAccessException e) {
                        // The failure is rethrown unchecked, naming the field that could not be
                        // read.
                        throw new ZalsaVanException("Cannot access @State field: " + field.getName(), e);
                    }
                }
            }
        }
        
        return state;
    }
}
