package com.zalsavan.fsm;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Event - FSM trigger carrying optional data payload.
 *
 * <h3>Usage:</h3>
 * <pre>{@code
 * Event simple = Event.of("APPROVE");
 * Event withData = Event.of("APPROVE", Map.of("amount", 100, "approver", "admin"));
 * 
 * // From enum for type safety
 * enum OrderEvents { SUBMIT, APPROVE, CANCEL }
 * Event event = Event.of(OrderEvents.APPROVE.name());
 * }</pre>
 */
public record Event(String name, Map<String, Object> data) {

    /**
     * Map.copyOf rejects null keys and null values, so a payload holding either throws here. A
     * null map becomes an empty one. The stored data is always an unmodifiable snapshot.
     */
    public Event {
        Objects.requireNonNull(name, "Event name is required");
        data = data != null ? Map.copyOf(data) : Map.of();
    }

    /**
     * Create event without data.
     */
    public static Event of(String name) {
        return new Event(name, Map.of());
    }

    /**
     * Create event with data payload.
     */
    public static Event of(String name, Map<String, Object> data) {
        return new Event(name, data);
    }

    /**
     * Create event with single data entry.
     */
    public Event withData(String key, Object value) {
        // The data map is unmodifiable, so it is copied into a HashMap first. The new Event copies
        // it again, so a null key or value still throws.
        var newData = new HashMap<>(data);
        newData.put(key, value);
        return new Event(name, newData);
    }

    /**
     * Get data value by key.
     */
    @SuppressWarnings("unchecked")
    public <T> T getData(String key) {
        // Unchecked cast: a wrong T shows up as ClassCastException where the caller assigns the
        // result.
        return (T) data.get(key);
    }

    /**
     * Get data value with default.
     */
    @SuppressWarnings("unchecked")
    public <T> T getDataOrDefault(String key, T defaultValue) {
        return (T) data.getOrDefault(key, defaultValue);
    }

    /**
     * Check if data contains key.
     */
    public boolean hasData(String key) {
        return data.containsKey(key);
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return data.isEmpty() ? "Event{" + name + "}" : "Event{" + name + ", data=" + data + "}";
    }
}
