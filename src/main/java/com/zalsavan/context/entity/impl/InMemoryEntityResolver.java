/*
 * Holds entities in memory by ID alongside a registry of sources, and keeps two indexes that map a
 * source ID or an entity type to a set of entity IDs. store replaces any earlier version by
 * deleting it first, then writes the entity and adds it to both indexes; delete reverses this.
 * Resolution by attributes, the duplicate search and the attribute search scan every entity, while
 * listing by type or source goes through the indexes. Resolution needs an exact match on every
 * given attribute and then ranks the matches by the mean confidence of those attributes.
 */
package com.zalsavan.context.entity.impl;

import com.zalsavan.context.entity.ConflictResolution;
import com.zalsavan.context.entity.Entity;
import com.zalsavan.context.entity.EntityAttribute;
import com.zalsavan.context.entity.EntityResolutionResult;
import com.zalsavan.context.entity.EntityResolver;
import com.zalsavan.context.entity.EntitySource;
import com.zalsavan.context.entity.EntityType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * In-memory implementation of EntityResolver
 */
public class InMemoryEntityResolver implements EntityResolver {

    /**
     * Primary store from entity ID to entity; the index sets hold only IDs, which are resolved
     * through this map.
     */
    private final Map<String, Entity> entities;
    /**
     * The source registry and the source index are separate maps, so the index can hold source IDs
     * that are not registered.
     */
    private final Map<String, EntitySource> sources;
    private final Map<String, Set<String>> sourceToEntities; // source ID -> entity IDs
    private final Map<EntityType, Set<String>> typeToEntities; // type -> entity IDs

    public InMemoryEntityResolver() {
        this.entities = new ConcurrentHashMap<>();
        this.sources = new ConcurrentHashMap<>();
        this.sourceToEntities = new ConcurrentHashMap<>();
        this.typeToEntities = new ConcurrentHashMap<>();
    }

    @Override
    public Optional<Entity> resolve(String entityId) {
        return Optional.ofNullable(entities.get(entityId));
    }

    @Override
    public EntityResolutionResult resolveByAttributes(Map<String, Object> attributes) {
        // A null or empty attribute map gives an error result rather than matching everything.
        if (attributes == null || attributes.isEmpty()) {
            return EntityResolutionResult.error("Attributes cannot be empty");
        }

        // Every entity is scanned, and only those matching all given attributes become candidates.
        List<Entity> matches = entities.values().stream()
            .filter(entity -> matchesAttributes(entity, attributes))
            .collect(Collectors.toList());

        if (matches.isEmpty()) {
            return EntityResolutionResult.notFound("No entity matches attributes");
        }

        if (matches.size() == 1) {
            Entity entity = matches.get(0);
            // A single match is returned as success whatever its confidence; the 0.9 gate below
            // applies only when there are several matches.
            double confidence = calculateMatchConfidence(entity, attributes);
            List<String> usedSources = entity.getSources().stream()
                .map(EntitySource::getId)
                .collect(Collectors.toList());
            return EntityResolutionResult.success(entity, confidence, usedSources);
        }

        // Multiple matches - find the best one or return ambiguous
        Entity bestMatch = matches.stream()
            .max(Comparator.comparingDouble(e -> calculateMatchConfidence(e, attributes)))
            .orElse(matches.get(0));

        // Example: a best match with attribute confidences 1.0 and 0.9 scores 0.95 and is returned
        // with the other matches as alternatives; a best score of 0.85 makes the result ambiguous.
        double confidence = calculateMatchConfidence(bestMatch, attributes);
        List<String> usedSources = bestMatch.getSources().stream()
            .map(EntitySource::getId)
            .collect(Collectors.toList());

        // The ambiguous result lists every match but takes usedSources from the best match only.
        if (confidence >= 0.9) {
            // High confidence in best match
            return EntityResolutionResult.successWithAlternatives(
                bestMatch,
                confidence,
                matches.stream().filter(e -> e != bestMatch).toList(),
                usedSources
            );
        } else {
            // Ambiguous - multiple good matches
            return EntityResolutionResult.ambiguous(matches, usedSources);
        }
    }

    /**
     * Check if entity matches all provided attributes
     */
    private boolean matchesAttributes(Entity entity, Map<String, Object> attributes) {
        // Values are compared with Objects.equals; a present Optional never holds null, so a query
        // value of null never matches.
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            Optional<Object> value = entity.getAttributeValue(entry.getKey());
            if (value.isEmpty() || !Objects.equals(value.get(), entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Calculate match confidence based on attribute matches and confidence scores
     */
    private double calculateMatchConfidence(Entity entity, Map<String, Object> attributes) {
        if (attributes.isEmpty()) {
            return 0.0;
        }

        double totalConfidence = 0.0;
        int matchedAttributes = 0;

        // Averages the confidence of the queried attributes the entity has, which for a candidate
        // from matchesAttributes is every queried attribute; names the entity lacks are left out
        // of the mean, not counted as zero.
        for (String attrName : attributes.keySet()) {
            Optional<EntityAttribute> attr = entity.getAttribute(attrName);
            if (attr.isPresent()) {
                totalConfidence += attr.get().confidence();
                matchedAttributes++;
            }
        }

        return matchedAttributes > 0 ? totalConfidence / matchedAttributes : 0.0;
    }

    @Override
    public void registerSource(EntitySource source) {
        Objects.requireNonNull(source, "Source cannot be null");
        // Registering again under the same ID replaces the source object, while putIfAbsent keeps
        // the entity set already indexed for that ID.
        sources.put(source.getId(), source);
        sourceToEntities.putIfAbsent(source.getId(), ConcurrentHashMap.newKeySet());
    }

    @Override
    public boolean unregisterSource(String sourceId) {
        EntitySource removed = sources.remove(sourceId);
        if (removed != null) {
            // Entities keep the source in their own source lists; only the registry entry and the
            // index entry go.
            sourceToEntities.remove(sourceId);
            return true;
        }
        return false;
    }

    @Override
    public List<EntitySource> getSources() {
        // Returns a new list, so changing it does not change the registry.
        return new ArrayList<>(sources.values());
    }

    @Override
    public Optional<EntitySource> getSource(String sourceId) {
        return Optional.ofNullable(sources.get(sourceId));
    }

    @Override
    public void store(Entity entity) {
        Objects.requireNonNull(entity, "Entity cannot be null");

        // An entity stored again first leaves the type and source indexes of its earlier version.
        delete(entity.getId());

        // Store the entity
        entities.put(entity.getId(), entity);

        // Update type index
        typeToEntities.computeIfAbsent(entity.getType(), k -> ConcurrentHashMap.newKeySet())
            .add(entity.getId());

        // Update source index
        for (EntitySource source : entity.getSources()) {
            // computeIfAbsent creates an index entry even for a source ID that was never
            // registered or has been unregistered.
            sourceToEntities.computeIfAbsent(source.getId(), k -> ConcurrentHashMap.newKeySet())
                .add(entity.getId());
        }
    }

    @Override
    public void store(Entity entity, String sourceId) {
        Objects.requireNonNull(entity, "Entity cannot be null");
        Objects.requireNonNull(sourceId, "Source ID cannot be null");

        // Look up the registered source
        EntitySource source = sources.get(sourceId);
        // For an unregistered sourceId, or a source the entity already lists, the entity is stored
        // as given; in both cases the sourceId is added to the source index after storing.
        if (source != null && !entity.getSources().contains(source)) {
            // Add source to entity's sources
            Entity updatedEntity = Entity.builder()
                .id(entity.getId())
                .type(entity.getType())
                .attributes(new HashMap<>())
                .sources(entity.getSources())
                .source(source)
                .metadata(entity.getMetadata())
                .build();

            // Copy attributes
            for (String attrName : entity.getAttributeNames()) {
                entity.getAttribute(attrName).ifPresent(attr ->
                    updatedEntity.withAttribute(attr)
                );
            }

            // The rebuilt entity goes through store, which first removes any earlier version with
            // this ID.
            store(updatedEntity);
        } else {
            store(entity);
        }

        // Update source index
        sourceToEntities.computeIfAbsent(sourceId, k -> ConcurrentHashMap.newKeySet())
            .add(entity.getId());
    }

    @Override
    public boolean delete(String entityId) {
        // Both indexes are cleaned using the removed entity's own type and sources.
        Entity removed = entities.remove(entityId);
        if (removed != null) {
            // Remove from type index
            typeToEntities.getOrDefault(removed.getType(), Set.of()).remove(entityId);

            // Remove from source index (the source may have been unregistered)
            for (EntitySource source : removed.getSources()) {
                Set<String> ids = sourceToEntities.get(source.getId());
                if (ids != null) {
                    ids.remove(entityId);
                }
            }

            return true;
        }
        return false;
    }

    @Override
    public Entity mergeEntities(List<Entity> candidates, ConflictResolution strategy) {
        if (candidates == null || candidates.isEmpty()) {
            throw new IllegalArgumentException("Candidates cannot be empty");
        }

        // A single candidate is returned as is, without calling merge or using the strategy.
        if (candidates.size() == 1) {
            return candidates.get(0);
        }

        // Start with first entity
        Entity result = candidates.get(0);

        // Merge each subsequent entity
        for (int i = 1; i < candidates.size(); i++) {
            // Left fold: for three candidates the result is (c0 merge c1) merge c2, so earlier
            // candidates are always the receiver and the order of the list matters.
            result = result.merge(candidates.get(i), strategy);
        }

        return result;
    }

    @Override
    public List<Entity> findPotentialDuplicates(Entity entity, double similarityThreshold) {
        // Only other entities of the same type are scored, and the given entity need not be
        // stored.
        return entities.values().stream()
            .filter(e -> !e.getId().equals(entity.getId())) // Not same entity
            .filter(e -> e.getType() == entity.getType()) // Same type
            .filter(e -> calculateSimilarity(entity, e) >= similarityThreshold)
            .collect(Collectors.toList());
    }

    /**
     * Calculate similarity between two entities based on attributes
     */
    private double calculateSimilarity(Entity e1, Entity e2) {
        // Similarity is the number of attributes with equal values over the union of attribute
        // names on both sides. Example: e1 has name and email, e2 has name and phone, and the
        // names are equal, so 1 match over 3 names gives 0.333.
        Set<String> allAttributes = new HashSet<>();
        allAttributes.addAll(e1.getAttributeNames());
        allAttributes.addAll(e2.getAttributeNames());

        // Two entities without any attributes score 0, not 1.
        if (allAttributes.isEmpty()) {
            return 0.0;
        }

        int matchingAttributes = 0;
        for (String attrName : allAttributes) {
            Optional<Object> v1 = e1.getAttributeValue(attrName);
            Optional<Object> v2 = e2.getAttributeValue(attrName);

            if (v1.isPresent() && v2.isPresent() && Objects.equals(v1.get(), v2.get())) {
                matchingAttributes++;
            }
        }

        return (double) matchingAttributes / allAttributes.size();
    }

    /**
     * List entities by type (extended functionality)
     */
    public List<Entity> listByType(EntityType type) {
        // Results come in the set's iteration order, unsorted; IDs whose entity is gone are
        // dropped.
        Set<String> ids = typeToEntities.getOrDefault(type, Set.of());
        return ids.stream()
            .map(entities::get)
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    }

    /**
     * List entities by source (extended functionality)
     */
    public List<Entity> listBySource(String sourceId) {
        // Can return entities indexed under a source ID that is not registered, because store
        // indexes every source ID it sees.
        Set<String> ids = sourceToEntities.getOrDefault(sourceId, Set.of());
        return ids.stream()
            .map(entities::get)
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    }

    /**
     * Search entities by attribute (extended functionality)
     */
    public List<Entity> searchByAttribute(String attributeName, Object attributeValue) {
        // Scans every entity; a null attributeValue never matches, because a present value is
        // never null.
        return entities.values().stream()
            .filter(e -> {
                Optional<Object> value = e.getAttributeValue(attributeName);
                return value.isPresent() && Objects.equals(value.get(), attributeValue);
            })
            .collect(Collectors.toList());
    }

    @Override
    public ResolverStatistics getStatistics() {
        Map<EntityType, Integer> byType = new HashMap<>();
        for (var entry : typeToEntities.entrySet()) {
            byType.put(entry.getKey(), entry.getValue().size());
        }

        Map<String, Integer> bySource = new HashMap<>();
        // bySource is read from the index, so it can list source IDs that the registry count
        // beside it does not include.
        for (var entry : sourceToEntities.entrySet()) {
            bySource.put(entry.getKey(), entry.getValue().size());
        }

        // The conflict count takes a full pass over the entities.
        int withConflicts = (int) entities.values().stream()
            .filter(Entity::hasAnyConflicts)
            .count();

        return new ResolverStatistics(
            entities.size(),
            sources.size(),
            withConflicts,
            byType,
            bySource
        );
    }

    /**
     * Clear all entities and sources (extended functionality)
     */
    public void clear() {
        // The registry is cleared as well, so getSources returns an empty list until sources are
        // registered again.
        entities.clear();
        sources.clear();
        sourceToEntities.clear();
        typeToEntities.clear();
    }
}
