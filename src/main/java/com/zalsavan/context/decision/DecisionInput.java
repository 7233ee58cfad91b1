/*
 * An immutable record of what a decision rested on. The builder collects beliefs and key-value
 * data in call order, and build copies both, so later builder calls do not change an input already
 * built. ofQuery is the shortcut for an input that holds only a question.
 */
package com.zalsavan.context.decision;

import com.zalsavan.models.agent.Belief;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a decision was based on: the question, the relevant beliefs and other data.
 */
public final class DecisionInput {
    private final String query;
    private final List<Belief> relevantBeliefs;
    private final Map<String, Object> contextData;

    private DecisionInput(Builder builder) {
        this.query = builder.query;
        // List.copyOf throws on a null entry, so belief(null) only fails when build is called.
        this.relevantBeliefs = List.copyOf(builder.beliefs);
        // The map is copied into a LinkedHashMap and wrapped, which keeps insertion order and,
        // unlike Map.copyOf, allows null values.
        this.contextData = Collections.unmodifiableMap(new LinkedHashMap<>(builder.data));
    }

    public static Builder builder() {
        return new Builder();
    }

    public static DecisionInput ofQuery(String query) {
        return builder().query(query).build();
    }

    /** The question, or null. */
    public String getQuery() {
        return query;
    }

    public List<Belief> getRelevantBeliefs() {
        return relevantBeliefs;
    }

    public Map<String, Object> getContextData() {
        return contextData;
    }

    /**
     * Builder for DecisionInput.
     */
    public static final class Builder {
        private String query;
        private final List<Belief> beliefs = new ArrayList<>();
        private final Map<String, Object> data = new LinkedHashMap<>();

        private Builder() {}

        public Builder query(String query) {
            this.query = query;
            return this;
        }

        public Builder belief(Belief belief) {
            beliefs.add(belief);
            return this;
        }

        public Builder data(String key, Object value) {
            // Putting a key twice replaces the earlier value, but the key keeps its first position
            // in the order.
            data.put(key, value);
            return this;
        }

        public DecisionInput build() {
            return new DecisionInput(this);
        }
    }
}
