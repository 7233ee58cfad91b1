/*
 * Captures an agent's context at one moment as an immutable value: beliefs, desires, intentions,
 * entities and variables, together with the agent, time, trigger, conversation and message count.
 * The builder gathers items one at a time, and the constructor copies them into read-only
 * collections, filling in a random id, the current time and the MANUAL trigger when they are
 * unset. diff compares this snapshot with a later one and returns the added and removed items, the
 * entity ids that appeared or vanished, and the variable changes.
 */
package com.zalsavan.context.snapshot;

import com.zalsavan.context.entity.Entity;
import com.zalsavan.models.agent.Belief;
import com.zalsavan.models.agent.Desire;
import com.zalsavan.models.agent.Intention;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * An agent's context at one moment: beliefs, desires, intentions, tracked entities and variables.
 */
public final class ContextSnapshot {
    private final String snapshotId;
    private final String agentId;
    private final Instant timestamp;
    private final SnapshotTrigger trigger;
    private final List<Belief> beliefs;
    private final List<Desire> desires;
    private final List<Intention> intentions;
    private final List<Entity> entities;
    private final Map<String, Object> variables;
    private final String conversationId;
    private final int messageCount;

    private ContextSnapshot(Builder builder) {
        this.snapshotId = builder.snapshotId != null ? builder.snapshotId : UUID.randomUUID().toString();
        // agentId is the one required field, and build throws a NullPointerException without it.
        this.agentId = Objects.requireNonNull(builder.agentId, "agentId");
        this.timestamp = builder.timestamp != null ? builder.timestamp : Instant.now();
        this.trigger = builder.trigger != null ? builder.trigger : SnapshotTrigger.MANUAL;
        // List.copyOf rejects null elements, so adding a null belief, desire, intention or entity
        // makes build throw.
        this.beliefs = List.copyOf(builder.beliefs);
        this.desires = List.copyOf(builder.desires);
        this.intentions = List.copyOf(builder.intentions);
        this.entities = List.copyOf(builder.entities);
        // Variables go through a LinkedHashMap, which keeps insertion order and, unlike
        // List.copyOf, accepts null values.
        this.variables = Collections.unmodifiableMap(new LinkedHashMap<>(builder.variables));
        this.conversationId = builder.conversationId;
        this.messageCount = builder.messageCount;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getSnapshotId() {
        return snapshotId;
    }

    public String getAgentId() {
        return agentId;
    }

    public Instant getTimestamp() {
        return timestamp;
    }

    public SnapshotTrigger getTrigger() {
        return trigger;
    }

    /** The conversation, or null. */
    public String getConversationId() {
        return conversationId;
    }

    public List<Belief> getBeliefs() {
        return beliefs;
    }

    public List<Desire> getDesires() {
        return desires;
    }

    public List<Intention> getIntentions() {
        return intentions;
    }

    public List<Entity> getEntities() {
        return entities;
    }

    public Map<String, Object> getVariables() {
        return variables;
    }

    public int getMessageCount() {
        return messageCount;
    }

    /**
     * What changed from this snapshot to a later one.
     */
    public SnapshotDiff diff(ContextSnapshot after) {
        // Entities are compared only by id, so an entity whose attributes changed but whose id
        // stayed the same is not reported.
        Set<String> entityIdsBefore = entities.stream().map(Entity::getId).collect(Collectors.toCollection(LinkedHashSet::new));
        Set<String> entityIdsAfter = after.entities.stream().map(Entity::getId).collect(Collectors.toCollection(LinkedHashSet::new));

        Map<String, Object> addedVariables = new LinkedHashMap<>();
        Map<String, List<Object>> changedVariables = new LinkedHashMap<>();
        // E.g. before {mode=a, x=1} and after {mode=b, y=2} give added {y=2} and changed {mode=[a,
        // b]}, and the lines below give removed {x}.
        after.variables.forEach((key, value) -> {
            // containsKey tells a key mapped to null apart from a missing key, so a change from
            // null to a value counts as changed, not added.
            if (!variables.containsKey(key)) {
                addedVariables.put(key, value);
            } else if (!Objects.equals(variables.get(key), value)) {
                // Arrays.asList accepts a null before or after value, which List.of would reject.
                changedVariables.put(key, Collections.unmodifiableList(
                        Arrays.asList(variables.get(key), value)));
            }
        });
        Set<String> removedVariables = new LinkedHashSet<>(variables.keySet());
        removedVariables.removeAll(after.variables.keySet());

        // Timestamp, trigger, conversation id and message count are not compared.
        return new SnapshotDiff(snapshotId, after.snapshotId,
                minus(after.beliefs, beliefs), minus(beliefs, after.beliefs),
                minus(after.desires, desires), minus(desires, after.desires),
                minus(after.intentions, intentions), minus(intentions, after.intentions),
                minus(entityIdsAfter, entityIdsBefore), minus(entityIdsBefore, entityIdsAfter),
                addedVariables, removedVariables, changedVariables);
    }

    /**
     * Keeps the order and duplicates of from and drops each item that equals any item in remove,
     * doing one contains scan per item. A belief present twice before and once after is not
     * reported as removed.
     */
    private static <T> List<T> minus(List<T> from, List<T> remove) {
        return from.stream().filter(item -> !remove.contains(item)).toList();
    }

    /**
     * Copies into a LinkedHashSet, so the first set stays untouched and its order is kept.
     */
    private static Set<String> minus(Set<String> from, Set<String> remove) {
        Set<String> result = new LinkedHashSet<>(from);
        result.removeAll(remove);
        return result;
    }

    /**
     * Builder for ContextSnapshot; an unset id becomes a UUID, an unset timestamp now and an unset
     * trigger MANUAL.
     */
    public static final class Builder {
        private String snapshotId;
        private String agentId;
        private Instant timestamp;
        private SnapshotTrigger trigger;
        private final List<Belief> beliefs = new ArrayList<>();
        private final List<Desire> desires = new ArrayList<>();
        private final List<Intention> intentions = new ArrayList<>();
        private final List<Entity> entities = new ArrayList<>();
        private final Map<String, Object> variables = new LinkedHashMap<>();
        private String conversationId;
        /**
         * The message count stays 0 and the conversation id null unless set.
         */
        private int messageCount;

        private Builder() {}

        public Builder snapshotId(String snapshotId) {
            this.snapshotId = snapshotId;
            return this;
        }

        public Builder agentId(String agentId) {
            this.agentId = agentId;
            return this;
        }

        public Builder timestamp(Instant timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public Builder trigger(SnapshotTrigger trigger) {
            this.trigger = trigger;
            return this;
        }

        /**
         * Items keep their call order, and diff reports them in that order.
         */
        public Builder belief(Belief belief) {
            beliefs.add(belief);
            return this;
        }

        public Builder desire(Desire desire) {
            desires.add(desire);
            return this;
        }

        public Builder intention(Intention intention) {
            intentions.add(intention);
            return this;
        }

        public Builder entity(Entity entity) {
            entities.add(entity);
            return this;
        }

        /**
         * A second call with the same key replaces the value.
         */
        public Builder variable(String key, Object value) {
            variables.put(key, value);
            return this;
        }

        public Builder conversationId(String conversationId) {
            this.conversationId = conversationId;
            return this;
        }

        public Builder messageCount(int messageCount) {
            this.messageCount = messageCount;
            return this;
        }

        public ContextSnapshot build() {
            return new ContextSnapshot(this);
        }
    }
}
