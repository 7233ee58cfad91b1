package com.zalsavan.fsm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Mutable context of a running state machine: the current state and event, a transition history,
 * the last error, and named values that actions put and guards read.
 */
public class StateMachineContext {

    /**
     * One recorded transition; {@code from} and {@code event} are null for the start.
     */
    public record TransitionRecord(State from, State to, Event event) {}

    private final Map<String, Object> values = new ConcurrentHashMap<>();
    private final List<TransitionRecord> history = new ArrayList<>();
    private State currentState;
    private Event currentEvent;
    private String error;

    public State getCurrentState() {
        return currentState;
    }

    public void setCurrentState(State currentState) {
        this.currentState = currentState;
    }

    /**
     * The event being handled, or null when none.
     */
    public Event getCurrentEvent() {
        return currentEvent;
    }

    public void setCurrentEvent(Event currentEvent) {
        this.currentEvent = currentEvent;
    }

    public void recordTransition(State from, State to, Event event) {
        history.add(new TransitionRecord(from, to, event));
    }

    /**
     * The transitions so far, the start first.
     */
    public List<TransitionRecord> getHistory() {
        return List.copyOf(history);
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public boolean has(String key) {
        return values.containsKey(key);
    }

    /**
     * @return the value under {@code key}, or null when absent
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) values.get(key);
    }

    /**
     * Store a value; a null value removes the key.
     */
    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }
}
