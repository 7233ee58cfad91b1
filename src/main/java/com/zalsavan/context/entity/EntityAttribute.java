package com.zalsavan.context.entity;

import java.time.Instant;
import java.util.Objects;

/**
 * One observed attribute value of an entity.
 *
 * @param sourceId   the source that reported it, may be null
 * @param confidence 0 to 1
 * @param observedAt when it was observed; null becomes now
 */
public record EntityAttribute(String name, Object value, String sourceId, double confidence, Instant observedAt) {

    public EntityAttribute {
        Objects.requireNonNull(name, "name");
        observedAt = observedAt != null ? observedAt : Instant.now();
    }

    public static EntityAttribute full(String name, Object value, String sourceId, double confidence,
                                       Instant observedAt) {
        return new EntityAttribute(name, value, sourceId, confidence, observedAt);
    }
}
