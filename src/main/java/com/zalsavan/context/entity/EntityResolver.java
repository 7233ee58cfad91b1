package com.zalsavan.context.entity;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Keeps entities reported by several sources and resolves which entity is meant.
 */
public interface EntityResolver {

    /**
     * Figures about the resolver's entities and sources.
     */
    record ResolverStatistics(
            int totalEntities,
            int totalSources,
            int entitiesWithConflicts,
            Map<EntityType, Integer> byType,
            Map<String, Integer> bySource
    ) {}

    Optional<Entity> resolve(String entityId);

    /** The entity whose attributes equal all the given values. */
    EntityResolutionResult resolveByAttributes(Map<String, Object> attributes);

    void registerSource(EntitySource source);

    boolean unregisterSource(String sourceId);

    List<EntitySource> getSources();

    Optional<EntitySource> getSource(String sourceId);

    void store(Entity entity);

    /** Store an entity as reported by a registered source. */
    void store(Entity entity, String sourceId);

    boolean delete(String entityId);

    /** Merge the candidates into one entity, left to right. */
    Entity mergeEntities(List<Entity> candidates, ConflictResolution strategy);

    /** Other entities of the same type whose attributes agree at least this much (0 to 1). */
    List<Entity> findPotentialDuplicates(Entity entity, double similarityThreshold);

    ResolverStatistics getStatistics();
}
