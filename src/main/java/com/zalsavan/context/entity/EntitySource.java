/*
 * Describes a source of entity data by id, kind, display name and an integer priority, which
 * merges use when choosing by source. Instances are immutable and made through the nested builder,
 * which leaves the priority at 0 when it is not set.
 */
package com.zalsavan.context.entity;

import java.util.Objects;

/**
 * Where entity information comes from; a higher priority is more trusted.
 */
public final class EntitySource {
    private final String id;
    private final SourceType type;
    private final String name;
    private final int priority;

    /**
     * Kinds of source; the names are persisted.
     */
    public enum SourceType {
        USER_INPUT,
        DATABASE,
        API,
        DOCUMENT,
        INFERENCE,
        OTHER
    }

    private EntitySource(Builder builder) {
        this.id = Objects.requireNonNull(builder.id, "id");
        this.type = builder.type != null ? builder.type : SourceType.OTHER;
        // The name falls back to the id, so it is never null and equals can call name.equals
        // directly.
        this.name = builder.name != null ? builder.name : builder.id;
        this.priority = builder.priority;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getId() {
        return id;
    }

    public SourceType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public int getPriority() {
        return priority;
    }

    @Override
    public boolean equals(Object o) {
        // Equality covers all four fields, so two sources with the same id but different
        // priorities are distinct and can both sit in an entity's source set.
        return o instanceof EntitySource s && id.equals(s.id) && type == s.type && name.equals(s.name)
                && priority == s.priority;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, which keeps the two consistent.
        return Objects.hash(id, type, name, priority);
    }

    /**
     * Builder for EntitySource; the type defaults to OTHER and the name to the id.
     */
    public static final class Builder {
        private String id;
        private SourceType type;
        private String name;
        private int priority;

        private Builder() {}

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder type(SourceType type) {
            this.type = type;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder priority(int priority) {
            this.priority = priority;
            return this;
        }

        public EntitySource build() {
            return new EntitySource(this);
        }
    }
}
