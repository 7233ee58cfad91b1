/*
 * Holds a tracked entity with a fixed id, type, sources and metadata, plus a mutable, synchronized
 * map of attributes keyed by name. Each replacement through withAttribute, and each clash during
 * merge, compares the old and new attribute and records the name in a conflict set when both their
 * values and their source ids differ. merge builds a fresh entity from two, lets the given
 * strategy choose between clashing attributes and carries over the conflicts of both sides.
 */
package com.zalsavan.context.entity;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Something an agent keeps track of (a person, a product, ...), with attributes reported by
 * sources. Attributes whose values from different sources disagree are noted as conflicts.
 */
public final class Entity {
    private final String id;
    private final EntityType type;
    private final Map<String, EntityAttribute> attributes;
    private final Set<EntitySource> sources;
    private final Map<String, Object> metadata;
    /**
     * Names of attributes that ever disagreed. A later agreeing value does not clear a name, and
     * the builder cannot set this set, so merge fills it after build.
     */
    private final Set<String> conflicts = Collections.synchronizedSet(new LinkedHashSet<>());

    private Entity(Builder builder) {
        this.id = Objects.requireNonNull(builder.id, "id");
        this.type = builder.type != null ? builder.type : EntityType.OTHER;
        this.attributes = Collections.synchronizedMap(new LinkedHashMap<>(builder.attributes));
        this.sources = Collections.unmodifiableSet(new LinkedHashSet<>(builder.sources));
        this.metadata = Collections.unmodifiableMap(new LinkedHashMap<>(builder.metadata));
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getId() {
        return id;
    }

    public EntityType getType() {
        return type;
    }

    public Set<EntitySource> getSources() {
        return sources;
    }

    /** The entity's metadata, never null. */
    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public Set<String> getAttributeNames() {
        // Iterating a synchronized map's key set needs the map's own lock. The returned copy is
        // immutable and does not keep insertion order.
        synchronized (attributes) {
            return Set.copyOf(attributes.keySet());
        }
    }

    public Optional<EntityAttribute> getAttribute(String name) {
        return Optional.ofNullable(attributes.get(name));
    }

    public Optional<Object> getAttributeValue(String name) {
        return getAttribute(name).map(EntityAttribute::value);
    }

    /**
     * Add or replace an attribute of this entity. A new value from another source that disagrees
     * with the present one is noted as a conflict.
     *
     * @return this entity
     */
    public Entity withAttribute(EntityAttribute attribute) {
        // Replaces any value of the same name, whatever its source or confidence, so the last call
        // wins.
        EntityAttribute existing = attributes.put(attribute.name(), attribute);
        // E.g. email "a" from crm followed by "b" from web is a conflict; "b" from crm is not, and
        // neither is the same value from any source.
        if (disagree(existing, attribute)) {
            conflicts.add(attribute.name());
        }
        return this;
    }

    /**
     * True when values of some attribute from different sources disagreed.
     */
    public boolean hasAnyConflicts() {
        return !conflicts.isEmpty();
    }

    /**
     * A new entity with this one's id and type, the sources and attributes of both, and where the
     * two disagree the value the strategy picks. The disagreement is noted as a conflict.
     */
    public Entity merge(Entity other, ConflictResolution strategy) {
        // Sources are joined with this entity's first. This entity's metadata is applied last, so
        // it wins on shared keys.
        Builder builder = builder().id(id).type(type).sources(sources).sources(other.sources)
                .metadata(other.metadata).metadata(metadata);
        Map<String, EntityAttribute> merged = new LinkedHashMap<>(attributes);
        Set<String> mergedConflicts = new LinkedHashSet<>(conflicts);
        mergedConflicts.addAll(other.conflicts);
        // Maps each source id to its priority. If two sources share an id, the one later in the
        // set wins.
        Map<String, Integer> priorities = new LinkedHashMap<>();
        for (EntitySource source : builder.sources) {
            priorities.put(source.getId(), source.getPriority());
        }
        // Walks a copy of the other entity's values. Attributes that only this entity has are kept
        // unchanged.
        for (EntityAttribute incoming : List.copyOf(other.attributes.values())) {
            EntityAttribute present = merged.get(incoming.name());
            if (present == null) {
                merged.put(incoming.name(), incoming);
                continue;
            }
            if (disagree(present, incoming)) {
                mergedConflicts.add(incoming.name());
            }
            // The strategy applies even when the values agree or share a source, so a same-source
            // replacement is not noted as a conflict.
            if (prefers(strategy, incoming, present, priorities)) {
                merged.put(incoming.name(), incoming);
            }
        }
        Entity result = builder.attributes(merged).build();
        // Conflicts are added after build because the builder cannot carry them.
        result.conflicts.addAll(mergedConflicts);
        return result;
    }

    private static boolean disagree(EntityAttribute a, EntityAttribute b) {
        // Objects.equals treats two nulls as equal, so two null source ids never conflict.
        return a != null && !Objects.equals(a.value(), b.value()) && !Objects.equals(a.sourceId(), b.sourceId());
    }

    private static boolean prefers(ConflictResolution strategy, EntityAttribute incoming, EntityAttribute present,
                                   Map<String, Integer> priorities) {
        // Each test is strict, so a tie keeps this entity's value.
        return switch (strategy) {
            case HIGHEST_CONFIDENCE -> incoming.confidence() > present.confidence();
            case MOST_RECENT -> incoming.observedAt().isAfter(present.observedAt());
            // An unknown or null source id ranks as Integer.MIN_VALUE. E.g. a present value from a
            // source of priority 5 beats an incoming one of priority 3, and two unknown sources
            // tie.
            case SOURCE_PRIORITY -> priorities.getOrDefault(incoming.sourceId(), Integer.MIN_VALUE)
                    > priorities.getOrDefault(present.sourceId(), Integer.MIN_VALUE);
        };
    }

    @Override
    public String toString() {
        return "Entity{" + id + ", " + type + ", " + attributes.keySet() + "}";
    }

    /**
     * Builder for Entity; the type defaults to OTHER.
     */
    public static final class Builder {
        private String id;
        private EntityType type;
        private final Map<String, EntityAttribute> attributes = new LinkedHashMap<>();
        private final Set<EntitySource> sources = new LinkedHashSet<>();
        private final Map<String, Object> metadata = new LinkedHashMap<>();

        private Builder() {}

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder type(EntityType type) {
            this.type = type;
            return this;
        }

        /**
         * Bulk setters add to what was set before rather than replacing it. An attribute with an
         * existing name overwrites the old one.
         */
        public Builder attributes(Map<String, EntityAttribute> attributes) {
            this.attributes.putAll(attributes);
            return this;
        }

        public Builder attribute(EntityAttribute attribute) {
            attributes.put(attribute.name(), attribute);
            return this;
        }

        public Builder sources(Collection<EntitySource> sources) {
            this.sources.addAll(sources);
            return this;
        }

        public Builder source(EntitySource source) {
            sources.add(source);
            return this;
        }

        public Builder metadata(Map<String, Object> metadata) {
            this.metadata.putAll(metadata);
            return this;
        }

        public Entity build() {
            return new Entity(this);
        }
    }
}
