/*
 * Models an immutable edge from a source state to a target state, optionally tied to an event
 * name, with a guard, an action and an integer priority. Instances are built through a staged
 * chain: from(source).to(target), then on(name) or automatic(), then optional when/action/priority
 * calls, then build(). The stages mean a target and an event choice must be given before build()
 * can be reached. The constructor rejects a null source or target and substitutes Guard.always()
 * for a missing guard. Callers use matchesEvent, canFire and executeAction to test and run the
 * transition.
 */
package com.zalsavan.fsm;

import java.util.Objects;

/**
 * Represents a transition between states.
 *
 * <p>A transition is a directed edge in the state graph, connecting a source
 * state to a target state. Transitions can be:</p>
 * <ul>
 *   <li>Event-driven - triggered by specific events (on "eventName")</li>
 *   <li>Automatic (eventless)</li>
 * </ul>
 *
 * <p>Transitions can include:</p>
 * <ul>
 *   <li>Guards - conditions that must be true for the transition to occur</li>
 *   <li>Actions - code to execute during the transition</li>
 * </ul>
 */
public class Transition {

    private final State source;
    private final State target;
    private final String eventName;
    private final Guard guard;
    private final TransitionAction action;
    private final int priority;

    private Transition(Builder builder) {
        // Builders accept null states, so from(null) or to(null) fails only here, at build(), with
        // a NullPointerException carrying this message.
        this.source = Objects.requireNonNull(builder.source, "Source state is required");
        this.target = Objects.requireNonNull(builder.target, "Target state is required");
        this.eventName = builder.eventName;
        // Leaving out when(), or passing when(null), stores Guard.always(); the visualizer
        // compares against that object to decide whether to show "[guarded]".
        this.guard = builder.guard != null ? builder.guard : Guard.always();
        this.action = builder.action;
        // The priority defaults to 0 in the builder; nothing in this class orders transitions by
        // it.
        this.priority = builder.priority;
    }

    public static SourceBuilder from(State source) {
        return new SourceBuilder(source);
    }

    public static EventBuilder internal(State state) {
        // Source and target are the same state, so isInternal() returns true for the result.
        return new SourceBuilder(state).to(state);
    }

    // ==================== Getters ====================

    public State getSource() {
        return source;
    }

    public State getTarget() {
        return target;
    }

    public String getEventName() {
        return eventName;
    }

    public boolean isAutomatic() {
        // A null event name means automatic, so on(null) produces an automatic transition just as
        // automatic() does.
        return eventName == null;
    }

    public Guard getGuard() {
        return guard;
    }

    public TransitionAction getAction() {
        return action;
    }

    public int getPriority() {
        return priority;
    }

    // ==================== Matching ====================

    public boolean matchesEvent(Event event) {
        // Automatic transitions never match an event, whatever its name.
        if (eventName == null) {
            return false; // Automatic transition
        }
        // The comparison is exact and case-sensitive; an event whose name is null does not match.
        return eventName.equals(event.getName());
    }

    public boolean canFire(StateMachineContext context) {
        return guard.evaluate(context);
    }

    public void executeAction(StateMachineContext context) {
        // No action was set, so the transition runs nothing here.
        if (action != null) {
            action.execute(context, source, target);
        }
    }

    public boolean isInternal() {
        // This relies on State's equals, so it is true for the same state object or any state that
        // State.equals treats as equal.
        return source.equals(target);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // For example, "Idle -> Running [start]"; automatic transitions leave out the bracket
        // part.
        sb.append(source.getName()).append(" -> ").append(target.getName());
        if (eventName != null) {
            sb.append(" [").append(eventName).append("]");
        }
        return sb.toString();
    }

    // ==================== Fluent Builders ====================

    public static class SourceBuilder {
        private final State source;

        private SourceBuilder(State source) {
            this.source = source;
        }

        public EventBuilder to(State target) {
            return new EventBuilder(source, target);
        }
    }

    public static class EventBuilder {
        private final State source;
        private final State target;

        private EventBuilder(State source, State target) {
            this.source = source;
            this.target = target;
        }

        /**
         * Sets the event that triggers this transition.
         */
        public Builder on(String eventName) {
            return new Builder(source, target, eventName);
        }

        /**
         * Creates an automatic (eventless) transition.
         */
        public Builder automatic() {
            return new Builder(source, target, null);
        }
    }

    public static class Builder {
        private final State source;
        private final State target;
        private final String eventName;
        private Guard guard;
        private TransitionAction action;
        /**
         * The priority is 0 unless priority() is called.
         */
        private int priority = 0;

        private Builder(State source, State target, String eventName) {
            this.source = source;
            this.target = target;
            this.eventName = eventName;
        }

        public Builder when(Guard guard) {
            this.guard = guard;
            return this;
        }

        public Builder action(TransitionAction action) {
            this.action = action;
            return this;
        }

        public Builder priority(int priority) {
            this.priority = priority;
            return this;
        }

        public Transition build() {
            // Each call creates a new Transition from the builder's current values, so one builder
            // can produce several transitions.
            return new Transition(this);
        }
    }
}
