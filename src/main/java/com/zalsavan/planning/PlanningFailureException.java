package com.zalsavan.planning;

import com.zalsavan.exceptions.ZalsaVanException;

import java.io.Serial;
import java.util.List;
import java.util.Objects;

/**
 * Runtime exception describing why GOAP planning could not produce or execute a valid plan.
 */
public final class PlanningFailureException extends ZalsaVanException {

    /**
     * Fixed serial version so serialized instances stay readable while the fields below keep their
     * shape.
     */
    @Serial
    private static final long serialVersionUID = 3659298243785336366L;

    private final Reason reason;
    private final String goalName;
    private final String actionName;
    private final String precondition;
    private final int maxDepth;

    /**
     * Planning failure category.
     */
    public enum Reason {
        /**
         * No action sequence can satisfy the goal within the configured depth.
         */
        UNREACHABLE,
        /**
         * A precondition chain revisited the same action/goal.
         */
        CYCLIC_PRECONDITION,
        /**
         * Recursive planning exceeded its configured depth limit.
         */
        MAX_DEPTH_EXCEEDED,
        /**
         * The configured search budget was exhausted.
         */
        SEARCH_BUDGET_EXCEEDED,
        /**
         * A planned action's preconditions no longer hold during execution.
         */
        PRECONDITION_STALE,
        /**
         * The plan completed but the target goal still evaluates false.
         */
        GOAL_UNSATISFIED_AFTER_EXECUTION
    }

    /**
     * Action-level failure with no goal, so the message shows '<unknown>' and maxDepth is 0 until
     * withGoal attaches them.
     */
    PlanningFailureException(Reason reason, String actionName, String precondition) {
        this(reason, "", actionName, precondition, 0, List.of());
    }

    /**
     * All factories funnel here. The message is built inside the super call, before the
     * null-to-empty normalization below runs, so message() must cope with null names on its own.
     */
    private PlanningFailureException(Reason reason,
                                     String goalName,
                                     String actionName,
                                     String precondition,
                                     int maxDepth,
                                     List<String> executedActions) {
        super(message(reason, goalName, actionName, precondition, maxDepth, executedActions), false);
        this.reason = Objects.requireNonNull(reason, "reason cannot be null");
        // Nulls become empty strings so the accessors never return null.
        this.goalName = goalName == null ? "" : goalName;
        this.actionName = actionName == null ? "" : actionName;
        this.precondition = precondition == null ? "" : precondition;
        this.maxDepth = maxDepth;
    }

    /**
     * Creates an unreachable-goal failure.
     *
     * @param goalName target goal
     * @param maxDepth configured planner depth
     * @return failure exception
     */
    static PlanningFailureException unreachable(String goalName, int maxDepth) {
        return new PlanningFailureException(Reason.UNREACHABLE, goalName, "", "", maxDepth, List.of());
    }

    /**
     * Creates a depth exhaustion failure for a goal.
     *
     * @param goalName target goal
     * @param maxDepth configured planner depth
     * @return failure exception
     */
    static PlanningFailureException goalDepthExhausted(String goalName, int maxDepth) {
        return new PlanningFailureException(Reason.MAX_DEPTH_EXCEEDED, goalName, "", "", maxDepth, List.of());
    }

    /**
     * Creates a stale-precondition execution failure.
     *
     * @param actionName planned action
     * @param precondition precondition that no longer holds
     * @return failure exception
     */
    static PlanningFailureException preconditionStale(String actionName, String precondition) {
        return new PlanningFailureException(Reason.PRECONDITION_STALE, actionName, precondition);
    }

    /**
     * Creates a post-execution goal failure.
     *
     * @param goalName target goal
     * @param executedActions action order
     * @return failure exception
     */
    static PlanningFailureException goalUnsatisfiedAfterExecution(String goalName, List<String> executedActions) {
        // List.copyOf throws NullPointerException if any executed action name is null. The list
        // appears only in the message and is not kept as a field.
        return new PlanningFailureException(Reason.GOAL_UNSATISFIED_AFTER_EXECUTION,
                goalName, "", "", 0, executedActions == null ? List.of() : List.copyOf(executedActions));
    }

    /**
     * Rebuilds the exception, keeping reason, action and precondition and regenerating the message
     * with the goal and depth filled in. The rebuilt message lists no executed actions.
     */
    PlanningFailureException withGoal(String goal, int maxDepth) {
        return new PlanningFailureException(reason, goal, actionName, precondition, maxDepth, List.of());
    }

    public Reason reason() {
        return reason;
    }

    public String goalName() {
        return goalName;
    }

    public String actionName() {
        return actionName;
    }

    public String precondition() {
        return precondition;
    }

    public int maxDepth() {
        return maxDepth;
    }

    private static String message(Reason reason,
                                  String goalName,
                                  String actionName,
                                  String precondition,
                                  int maxDepth,
                                  List<String> executedActions) {
        // Blank and null are treated alike, so the message shows a placeholder rather than an
        // empty quote.
        String condition = precondition == null || precondition.isBlank() ? "<none>" : precondition;
        String goal = goalName == null || goalName.isBlank() ? "<unknown>" : goalName;
        // This is a switch expression with no default, so every Reason constant must have a case
        // or the class does not compile.
        return switch (reason) {
            case UNREACHABLE -> "Goal '" + goal + "' is unreachable within maxDepth=" + maxDepth;
            case CYCLIC_PRECONDITION -> "Cyclic precondition detected for action '" + actionName + "': " + condition;
            // Two shapes share MAX_DEPTH_EXCEEDED. goalDepthExhausted leaves the action empty and
            // gets the goal wording, such as "Planning depth exhausted for goal 'eat' at
            // maxDepth=5". An action-level failure gets the action and condition wording.
            case MAX_DEPTH_EXCEEDED -> actionName == null || actionName.isBlank()
                    ? "Planning depth exhausted for goal '" + goal + "' at maxDepth=" + maxDepth
                    : "Planning depth exceeded while resolving action '" + actionName + "': " + condition;
            case SEARCH_BUDGET_EXCEEDED -> "Planning search budget exceeded while resolving action '"
                    + actionName + "': " + condition;
            case PRECONDITION_STALE -> "Precondition no longer holds for planned action '" + actionName
                    + "': " + condition;
            // The list prints in List.toString form, for example "[gather, cook]".
            case GOAL_UNSATISFIED_AFTER_EXECUTION -> "Goal '" + goal + "' is not satisfied after the plan executed "
                    + executedActions;
        };
    }
}
