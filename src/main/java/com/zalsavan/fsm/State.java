/*
 * Immutable description of one machine state: its name, initial and terminal flags, optional entry
 * and exit actions, a timeout and metadata. A State is built only through Builder. The private
 * constructor copies the builder's settings once, so later builder calls do not change states
 * already built. Equality and hashing use only the name, and StateMachine relies on this to match
 * a transition's source against its current state.
 */
package com.zalsavan.fsm;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * State - Represents a state in the pipeline state machine.
 * 
 * <p>States define pipeline positions with optional entry/exit actions,
 * timeouts, and metadata.
 * 
 * <h3>Usage:</h3>
 * <pre>{@code
 * State idle = State.builder("IDLE")
 *     .initial()
 *     .onEntry(ctx -> log.info("Entering IDLE"))
 *     .timeout(60000)
 *     .metadata("actor", "planner")
 *     .build();
 * }</pre>
 */
public class State {

    private final String name;
    private final boolean initial;
    private final boolean terminal;
    private final StateAction onEntry;
    private final StateAction onExit;
    private final long timeoutMs;
    private final Map<String, Object> metadata;

    private State(Builder builder) {
        // The name is checked only here, so builder(null) succeeds and the failure shows up at
        // build() as a NullPointerException.
        this.name = Objects.requireNonNull(builder.name, "State name is required");
        this.initial = builder.initial;
        this.terminal = builder.terminal;
        this.onEntry = builder.onEntry;
        this.onExit = builder.onExit;
        this.timeoutMs = builder.timeoutMs;
        // Map.copyOf takes an unmodifiable snapshot of the builder's map and throws
        // NullPointerException on a null value, so metadata("k", null) makes build() fail.
        this.metadata = Map.copyOf(builder.metadata);
    }

    /**
     * Create a new state builder.
     */
    public static Builder builder(String name) {
        return new Builder(name);
    }

    /**
     * Create a simple state with just a name.
     */
    public static State of(String name) {
        return builder(name).build();
    }

    /**
     * Create an initial state.
     */
    public static State initial(String name) {
        return builder(name).initial().build();
    }

    /**
     * Create a terminal (final) state.
     */
    public static State terminal(String name) {
        return builder(name).terminal().build();
    }

    public String getName() {
        return name;
    }

    public boolean isInitial() {
        return initial;
    }

    public boolean isTerminal() {
        return terminal;
    }

    public StateAction getOnEntry() {
        return onEntry;
    }

    public StateAction getOnExit() {
        return onExit;
    }

    public long getTimeoutMs() {
        return timeoutMs;
    }

    public boolean hasTimeout() {
        // The builder clamps negative timeouts to 0, so 0 is the only value that means no timeout.
        return timeoutMs > 0;
    }

    /**
     * The caller's context decides T; if the stored value has another type, the ClassCastException
     * appears at the caller's assignment, not here.
     */
    public <T> T getMetadata(String key) {
        return (T) metadata.get(key);
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    /**
     * Execute entry action if defined.
     */
    public void executeOnEntry(StateMachineContext context) {
        // Entry and exit actions are optional, and a state built without them runs nothing here.
        if (onEntry != null) {
            onEntry.execute(context);
        }
    }

    /**
     * Execute exit action if defined.
     */
    public void executeOnExit(StateMachineContext context) {
        if (onExit != null) {
            onExit.execute(context);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        State state = (State) o;
        // Only the name is compared, so two states with the same name but different flags or
        // actions are equal.
        return name.equals(state.name);
    }

    @Override
    public int hashCode() {
        // Hashes only the name, to stay consistent with equals.
        return Objects.hash(name);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("State{name='").append(name).append("'");
        if (initial) sb.append(", initial");
        if (terminal) sb.append(", terminal");
        if (timeoutMs > 0) sb.append(", timeout=").append(timeoutMs).append("ms");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Builder for State.
     */
    public static class Builder {
        private final String name;
        private boolean initial = false;
        private boolean terminal = false;
        private StateAction onEntry;
        private StateAction onExit;
        private long timeoutMs = 0;
        private final Map<String, Object> metadata = new HashMap<>();

        private Builder(String name) {
            this.name = name;
        }

        public Builder initial() {
            this.initial = true;
            return this;
        }

        public Builder terminal() {
            this.terminal = true;
            return this;
        }

        public Builder onEntry(StateAction action) {
            this.onEntry = action;
            return this;
        }

        public Builder onExit(StateAction action) {
            this.onExit = action;
            return this;
        }

        public Builder timeout(long timeoutMs) {
            // Negative values become 0; for example, timeout(-500) leaves hasTimeout() false.
            this.timeoutMs = Math.max(0, timeoutMs);
            return this;
        }

        public Builder metadata(String key, Object value) {
            // Putting the same key twice keeps the later value.
            this.metadata.put(key, value);
            return this;
        }

        public State build() {
            // Each call makes a new State from the current settings, so one builder can produce
            // several states.
            return new State(this);
        }
    }
}
