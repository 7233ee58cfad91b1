/*
 * Runs a finite state machine whose states and transitions are fixed at build time, while its
 * current state, status, transition count and context change as it runs. Builder collects states
 * by name, checks that every transition's endpoints are registered, and passes everything to the
 * private constructor. start() enters the initial state. Each fire() picks the highest-priority
 * allowed transition and carries it out through executeTransition, then follows automatic
 * transitions. Listeners are notified at each step.
 */
package com.zalsavan.fsm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * StateMachine - Core FSM implementation for pipeline orchestration.
 * 
 * <p>Provides type-safe state transitions with guards, actions, and event listeners.
 * 
 * <h3>Usage:</h3>
 * <pre>{@code
 * StateMachine fsm = StateMachine.builder("Pipeline")
 *     .state(State.initial("IDLE"))
 *     .state(State.of("RUNNING"))
 *     .state(State.terminal("COMPLETED"))
 *     .state(State.terminal("FAILED"))
 *     .transition(Transition.on("START").from("IDLE").to("RUNNING")
 *         .guard(Guard.hasKey(StateKeys.TASK_ID)))
 *     .transition(Transition.on("COMPLETE").from("RUNNING").to("COMPLETED"))
 *     .build();
 * 
 * fsm.start(context);
 * fsm.fire(Event.of("START"));
 * }</pre>
 */
public class StateMachine {

    private final String name;
    private final Map<String, State> states;
    private final List<Transition> transitions;
    private final State initialState;
    private final int maxTransitions;
    private final List<StateMachineListener> listeners;

    private StateMachineContext context;
    private State currentState;
    private Status status;
    private int transitionCount;

    /**
     * FSM status.
     */
    public enum Status {
        NOT_STARTED,
        RUNNING,
        COMPLETED,
        FAILED,
        TIMEOUT
    }

    private StateMachine(Builder builder) {
        this.name = builder.name;
        // The LinkedHashMap copy keeps registration order, and the unmodifiable wrapper makes
        // getStates() read-only; List.copyOf does the same for transitions.
        this.states = Collections.unmodifiableMap(new LinkedHashMap<>(builder.states));
        this.transitions = List.copyOf(builder.transitions);
        this.initialState = builder.initialState;
        this.maxTransitions = builder.maxTransitions;
        // CopyOnWriteArrayList iterates over a snapshot, so a listener can add or remove listeners
        // during a notification without a ConcurrentModificationException.
        this.listeners = new CopyOnWriteArrayList<>();

        // A fresh context exists before start(), so getContext() is non-null on a new machine;
        // start(context) replaces it.
        this.context = new StateMachineContext();
        this.status = Status.NOT_STARTED;
        this.transitionCount = 0;
    }

    /**
     * Create a new state machine builder.
     */
    public static Builder builder(String name) {
        return new Builder(name);
    }

    /**
     * Start the state machine.
     */
    public StateMachine start() {
        return start(new StateMachineContext());
    }

    /**
     * Start with a pre-configured context.
     */
    public StateMachine start(StateMachineContext context) {
        // A machine can be started only once, until reset() puts it back to NOT_STARTED.
        if (status != Status.NOT_STARTED) {
            throw new StateMachineException("State machine already started");
        }
        if (initialState == null) {
            throw new StateMachineException("No initial state defined");
        }

        this.context = context;
        this.currentState = initialState;
        this.status = Status.RUNNING;

        context.setCurrentState(currentState);
        // The initial entry is recorded with a null source and a null event.
        context.recordTransition(null, currentState, null);

        // Execute entry action for initial state
        currentState.executeOnEntry(context);
        // Listeners hear about the initial state only after its entry action has run; any
        // automatic transitions out of it then follow at once.
        notifyStateEntered(currentState, null);

        // Check for immediate automatic transitions
        processAutomaticTransitions();

        return this;
    }

    /**
     * Fire an event and process transitions.
     * 
     * @return true if a transition occurred
     */
    public boolean fire(Event event) {
        if (status != Status.RUNNING) {
            throw new StateMachineException("State machine not running. Status: " + status);
        }

        // The event is stored before any guard runs, so guards such as Guard.eventDataEquals can
        // read its data; it stays set after fire returns.
        context.setCurrentEvent(event);

        // Find matching transition
        var matching = transitions.stream()
            .filter(t -> t.getSource().equals(currentState))
            .filter(t -> t.matchesEvent(event))
            .filter(t -> t.canFire(context))
            .sorted(Comparator.comparingInt(Transition::getPriority).reversed())
            .toList();

        // When no transition matches, state, status and count stay unchanged; listeners get
        // onNoTransition and the caller gets false.
        if (matching.isEmpty()) {
            notifyNoTransition(currentState, event);
            return false;
        }

        // Candidates are sorted by priority, highest first. The stream sort is stable, so equal
        // priorities keep declaration order; for example, with allowed priorities 5 and 10, the
        // priority-10 transition fires. The guard of every candidate runs before sorting.
        Transition transition = matching.get(0);
        executeTransition(transition, event);
        
        // Process any automatic transitions that follow
        processAutomaticTransitions();
        
        return true;
    }

    /**
     * Process automatic transitions (no event required).
     */
    private void processAutomaticTransitions() {
        // Tracks the states reached during this one call. Example: if A goes automatically to B
        // and B to A, starting in A moves to B, then back to A, then stops because A is already in
        // the set.
        Set<String> visitedStates = new HashSet<>();
        
        // Stops once a terminal state is reached, because executeTransition then sets the status
        // to COMPLETED.
        while (status == Status.RUNNING && !currentState.isTerminal()) {
            // Prevent infinite loops
            if (!visitedStates.add(currentState.getName())) {
                break;
            }

            var automatic = transitions.stream()
                .filter(t -> t.getSource().equals(currentState))
                .filter(Transition::isAutomatic)
                .filter(t -> t.canFire(context))
                .sorted(Comparator.comparingInt(Transition::getPriority).reversed())
                .toList();

            if (automatic.isEmpty()) {
                break;
            }

            // Listeners see a null event for automatic transitions, while the context keeps
            // whatever event fire() last stored.
            executeTransition(automatic.get(0), null);
        }
    }

    /**
     * Execute a transition.
     */
    private void executeTransition(Transition transition, Event event) {
        // The limit is checked before any side effect and counts every transition since start or
        // reset, including automatic ones. Example: with maxTransitions 1, the first transition
        // runs and the second sets FAILED and throws.
        if (transitionCount >= maxTransitions) {
            status = Status.FAILED;
            context.setError("Maximum transitions exceeded: " + maxTransitions);
            throw new StateMachineException("Maximum transitions exceeded: " + maxTransitions);
        }

        // Order matters. The exit action, onStateExited, the transition action and onTransition
        // all run while the source is still current, and the state changes only after them. An
        // exception from any action propagates and skips the later steps.
        State from = currentState;
        State to = transition.getTarget();

        // Execute exit action
        from.executeOnExit(context);
        notifyStateExited(from, event);

        // Execute transition action
        transition.executeAction(context);
        notifyTransition(from, to, event);

        // Update current state
        this.currentState = to;
        context.setCurrentState(to);
        context.recordTransition(from, to, event);

        // Execute entry action
        to.executeOnEntry(context);
        notifyStateEntered(to, event);
        // The count rises only after the entry step has finished.
        transitionCount++;

        // Check for terminal state
        if (to.isTerminal()) {
            // Reaching a terminal state ends the run: until reset(), fire() throws and automatic
            // processing stops.
            status = Status.COMPLETED;
            notifyCompleted();
        }
    }

    // === Getters ===

    public State getCurrentState() {
        return currentState;
    }

    public StateMachineContext getContext() {
        return context;
    }

    public Status getStatus() {
        return status;
    }

    public boolean isRunning() {
        return status == Status.RUNNING;
    }

    public boolean isInTerminalState() {
        // currentState is null before start() and after reset().
        return currentState != null && currentState.isTerminal();
    }

    public String getName() {
        return name;
    }

    public int getTransitionCount() {
        return transitionCount;
    }

    public Map<String, State> getStates() {
        return states;
    }

    public List<Transition> getTransitions() {
        return transitions;
    }

    /**
     * Get available events from current state.
     */
    public List<String> getAvailableEvents() {
        if (currentState == null) return List.of();
        
        // Lists the distinct event names of non-automatic transitions out of the current state.
        // Guards are not evaluated, so fire() may still refuse a listed event.
        return transitions.stream()
            .filter(t -> t.getSource().equals(currentState))
            .filter(t -> !t.isAutomatic())
            .map(Transition::getEventName)
            .distinct()
            .toList();
    }

    /**
     * Reset the state machine so it can be started again.
     */
    public void reset() {
        // States, transitions and listeners are kept and only the run state is cleared, so start()
        // can be called again.
        this.context = new StateMachineContext();
        this.currentState = null;
        this.status = Status.NOT_STARTED;
        this.transitionCount = 0;
    }

    // === Listeners ===

    public void addListener(StateMachineListener listener) {
        listeners.add(listener);
    }

    public void removeListener(StateMachineListener listener) {
        listeners.remove(listener);
    }

    private void notifyStateEntered(State state, Event event) {
        listeners.forEach(l -> l.onStateEntered(this, state, event));
    }

    private void notifyStateExited(State state, Event event) {
        listeners.forEach(l -> l.onStateExited(this, state, event));
    }

    private void notifyTransition(State from, State to, Event event) {
        listeners.forEach(l -> l.onTransition(this, from, to, event));
    }

    private void notifyNoTransition(State state, Event event) {
        listeners.forEach(l -> l.onNoTransition(this, state, event));
    }

    private void notifyCompleted() {
        listeners.forEach(l -> l.onCompleted(this));
    }

    @Override
    public String toString() {
        return "StateMachine{name='" + name + "', state=" + 
               (currentState != null ? currentState.getName() : "null") + 
               ", status=" + status + "}";
    }

    /**
     * Builder for StateMachine.
     */
    public static class Builder {
        private final String name;
        private final Map<String, State> states = new LinkedHashMap<>();
        private final List<Transition> transitions = new ArrayList<>();
        private State initialState;
        private int maxTransitions = 1000;

        private Builder(String name) {
            this.name = Objects.requireNonNull(name);
        }

        public Builder state(State state) {
            // States are keyed by name, so a later state with the same name replaces the earlier
            // one.
            states.put(state.getName(), state);
            if (state.isInitial()) {
                // The state already named by initialState() may be added here too.
                if (initialState != null && !initialState.equals(state)) {
                    // State.equals compares names, so adding a second initial state with a
                    // different name throws.
                    throw new IllegalStateException("Multiple initial states defined");
                }
                this.initialState = state;
            }
            return this;
        }

        public Builder states(State... states) {
            for (State state : states) {
                state(state);
            }
            return this;
        }

        public Builder transition(Transition transition) {
            transitions.add(transition);
            return this;
        }

        public Builder transition(Transition.Builder transitionBuilder) {
            return transition(transitionBuilder.build());
        }

        public Builder initialState(State state) {
            // Sets the initial state without the multiple-initial check; putIfAbsent keeps any
            // state already registered under that name.
            this.initialState = state;
            states.putIfAbsent(state.getName(), state);
            return this;
        }

        public Builder maxTransitions(int max) {
            // Values below 1 become 1.
            this.maxTransitions = Math.max(1, max);
            return this;
        }

        public StateMachine build() {
            validate();
            return new StateMachine(this);
        }

        private void validate() {
            if (states.isEmpty()) {
                throw new StateMachineException("No states defined");
            }
            if (initialState == null) {
                throw new StateMachineException("No initial state defined");
            }
            
            // Validate all transitions
            for (Transition t : transitions) {
                // Only names are checked against the registry, which matches the name-based
                // equality of State.
                if (!states.containsKey(t.getSource().getName())) {
                    throw new StateMachineException(
                        "Transition source state not found: " + t.getSource().getName());
                }
                if (!states.containsKey(t.getTarget().getName())) {
                    throw new StateMachineException(
                        "Transition target state not found: " + t.getTarget().getName());
                }
            }
        }
    }
}
