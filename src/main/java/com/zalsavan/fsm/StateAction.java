package com.zalsavan.fsm;

/**
 * StateAction - Functional interface for state entry/exit actions.
 * 
 * <p>Actions can read/write to the state machine context and perform
 * side effects such as logging, metrics, or external system calls.
 * 
 * <h3>Usage:</h3>
 * <pre>{@code
 * // Entry action
 * StateAction onEntry = ctx -> {
 *     log.info("Entering state: {}", ctx.getCurrentState().getName());
 *     ctx.put("entryTime", System.currentTimeMillis());
 * };
 * 
 * // Exit action
 * StateAction onExit = ctx -> {
 *     long duration = System.currentTimeMillis() - ctx.get("entryTime");
 *     ctx.put("stateVisitDuration", duration);
 * };
 * }</pre>
 */
@FunctionalInterface
public interface StateAction {

    /**
     * Execute the action.
     * 
     * @param context The state machine context
     */
    void execute(StateMachineContext context);

    /**
     * No-op action that does nothing.
     */
    static StateAction noop() {
        // Useful as a neutral element for andThen chains.
        return ctx -> {};
    }

    /**
     * Chain with another action.
     */
    default StateAction andThen(StateAction after) {
        // Both actions get the same context, so after sees this action's writes. after is skipped
        // if this action throws.
        return ctx -> {
            this.execute(ctx);
            after.execute(ctx);
        };
    }
}
