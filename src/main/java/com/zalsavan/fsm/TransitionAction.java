package com.zalsavan.fsm;

/**
 * Action executed during a state transition.
 *
 * <p>Actions are executed when a transition occurs.</p>
 */
@FunctionalInterface
public interface TransitionAction {

    /**
     * Executes the action.
     *
     * @param context the state machine context
     * @param from the source state
     * @param to the target state
     */
    void execute(StateMachineContext context, State from, State to);

    /**
     * Gets a no-op action.
     */
    static TransitionAction noop() {
        // Does nothing; it can start an andThen chain.
        return (ctx, from, to) -> {};
    }

    /**
     * Creates an action that runs this action and then the given one.
     */
    default TransitionAction andThen(TransitionAction after) {
        return (ctx, from, to) -> {
            // Runs this action first. If it throws, after is never run.
            this.execute(ctx, from, to);
            after.execute(ctx, from, to);
        };
    }
}
