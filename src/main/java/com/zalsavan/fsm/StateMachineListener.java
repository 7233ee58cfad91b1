package com.zalsavan.fsm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * StateMachineListener - Callbacks for state machine events.
 * 
 * <p>Implement this interface to receive notifications about state
 * transitions for logging, metrics, or external integration.
 * 
 * <h3>Usage:</h3>
 * <pre>{@code
 * stateMachine.addListener(new StateMachineListener() {
 *     public void onTransition(StateMachine sm, State from, State to, Event event) {
 *         metrics.increment("fsm.transitions", tags("from", from.getName(), "to", to.getName()));
 *     }
 *     
 *     public void onCompleted(StateMachine sm) {
 *         log.info("State machine completed in state: {}", sm.getCurrentState().getName());
 *     }
 * });
 * }</pre>
 */
public interface StateMachineListener {

    /**
     * Called when the state machine enters a new state.
     */
    default void onStateEntered(StateMachine stateMachine, State state, Event event) {}

    /**
     * Called when the state machine exits a state.
     */
    default void onStateExited(StateMachine stateMachine, State state, Event event) {}

    /**
     * Called when a transition occurs.
     */
    default void onTransition(StateMachine stateMachine, State from, State to, Event event) {}

    /**
     * Called when an event is fired but no matching transition is found.
     */
    default void onNoTransition(StateMachine stateMachine, State state, Event event) {}

    /**
     * Called when the state machine reaches a terminal state.
     */
    default void onCompleted(StateMachine stateMachine) {}

    /**
     * Create a logging listener.
     */
    static StateMachineListener logging() {
        // One logger per logging() call, captured by the returned listener.
        Logger logger = LoggerFactory.getLogger(StateMachineListener.class);
        // Callbacks run synchronously inside start and fire, so an exception thrown here aborts
        // the transition midway. Exits and unmatched events are not logged.
        return new StateMachineListener() {
            public void onStateEntered(StateMachine sm, State state, Event event) {
                logger.info("[FSM:{}] Entered: {}", sm.getName(), state.getName());
            }

            public void onTransition(StateMachine sm, State from, State to, Event event) {
                // The event is null for automatic transitions and for the initial entry.
                String eventStr = event != null ? event.getName() : "auto";
                logger.info("[FSM:{}] {} -> {} [{}]", sm.getName(), from.getName(), to.getName(), eventStr);
            }

            public void onCompleted(StateMachine sm) {
                // This is called only after currentState is set to the terminal state, so
                // getCurrentState is non-null here.
                logger.info("[FSM:{}] Completed in state: {}", sm.getName(), sm.getCurrentState().getName());
            }
        };
    }
}
