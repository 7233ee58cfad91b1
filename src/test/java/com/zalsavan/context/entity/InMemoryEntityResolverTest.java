/*
 * Tests the in-memory entity resolver. It covers storing entities with and without a source,
 * lookup by id and by attribute values with resolved, ambiguous, not-found and error outcomes, and
 * statistics. It also covers merging conflicting entities under three conflict strategies and
 * finding likely duplicates.
 */
package com.zalsavan.context.entity;

import com.zalsavan.context.entity.impl.InMemoryEntityResolver;
import org.junit.jupiter.api.Test;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InMemoryEntityResolverTest {

    /**
     * T2 is later than T1; the difference decides the MOST_RECENT merge.
     */
    private static final Instant T1 = Instant.parse("2026-01-01T00:00:00Z");
    private static final Instant T2 = Instant.parse("2026-02-01T00:00:00Z");

    /**
     * Builds a person whose single city attribute comes from source crm with the given confidence.
     */
    private static Entity person(String id, String city, double confidence) {
        return Entity.builder().id(id).type(EntityType.PERSON)
                .attribute(EntityAttribute.full("city", city, "crm", confidence, T1)).build();
    }

    @Test
    void resolvesStoresWithSourcesAndReportsStatistics() {
        InMemoryEntityResolver resolver = new InMemoryEntityResolver();
        EntitySource crm = EntitySource.builder().id("crm").priority(1).build();
        resolver.registerSource(crm);
        resolver.store(person("p1", "Oslo", 0.95), "crm");
        // Only p1 is stored with a source id; p2 and p3 have none, so bySource counts crm once.
        resolver.store(person("p2", "Oslo", 0.5));
        resolver.store(person("p3", "Rome", 0.9));

        assertTrue(resolver.resolve("p1").orElseThrow().getSources().contains(crm));
        assertEquals("Oslo", resolver.resolve("p1").orElseThrow().getAttributeValue("city").orElseThrow());

        EntityResolutionResult rome = resolver.resolveByAttributes(Map.of("city", "Rome"));
        assertTrue(rome.isResolved());
        assertEquals("p3", rome.entity().getId());
        assertEquals(EntityResolutionResult.Status.NOT_FOUND, resolver.resolveByAttributes(Map.of("city", "Bern")).status());
        // An empty attribute map is rejected as ERROR rather than matching every entity.
        assertEquals(EntityResolutionResult.Status.ERROR, resolver.resolveByAttributes(Map.of()).status());

        EntityResolver.ResolverStatistics stats = resolver.getStatistics();
        assertEquals(3, stats.totalEntities());
        assertEquals(1, stats.totalSources());
        assertEquals(3, stats.byType().get(EntityType.PERSON));
        assertEquals(1, stats.bySource().get("crm"));

        // Storing p1 again as an organization without a source replaces the old entry. PERSON then
        // drops to 2 and crm lists nothing.
        resolver.store(Entity.builder().id("p1").type(EntityType.ORGANIZATION).build());
        assertEquals(2, resolver.listByType(EntityType.PERSON).size());
        assertTrue(resolver.listBySource("crm").isEmpty());
    }

    @Test
    void alternativesAreTheMatchesOtherThanTheBest() {
        InMemoryEntityResolver many = new InMemoryEntityResolver();
        for (int i = 0; i < 6; i++) {
            // Six Oslo persons all have confidence 0.6, except p3 with 0.99.
            many.store(person("p" + i, "Oslo", i == 3 ? 0.99 : 0.6));
        }
        EntityResolutionResult result = many.resolveByAttributes(Map.of("city", "Oslo"));
        assertEquals("p3", result.entity().getId());
        // The alternatives are the other five matches; the best match is never among them.
        assertEquals(5, result.alternatives().size());
        assertFalse(result.alternatives().stream().anyMatch(e -> e.getId().equals("p3")));

        InMemoryEntityResolver resolver = new InMemoryEntityResolver();
        resolver.store(person("a", "Oslo", 0.5));
        resolver.store(person("b", "Oslo", 0.6));
        // Two matches with close confidences, 0.5 and 0.6, give AMBIGUOUS rather than a pick.
        assertEquals(EntityResolutionResult.Status.AMBIGUOUS, resolver.resolveByAttributes(Map.of("city", "Oslo")).status());
    }

    @Test
    void mergesByStrategyAndFindsDuplicates() {
        EntitySource crm = EntitySource.builder().id("crm").priority(1).build();
        EntitySource web = EntitySource.builder().id("web").priority(5).build();
        Entity fromCrm = Entity.builder().id("p1").type(EntityType.PERSON).source(crm)
                .attribute(EntityAttribute.full("city", "Oslo", "crm", 0.9, T1))
                .attribute(EntityAttribute.full("name", "Ann", "crm", 0.9, T1)).build();
        Entity fromWeb = Entity.builder().id("p9").type(EntityType.PERSON).source(web)
                .attribute(EntityAttribute.full("city", "Bergen", "web", 0.6, T2))
                .attribute(EntityAttribute.full("name", "Ann", "web", 0.9, T2)).build();
        InMemoryEntityResolver resolver = new InMemoryEntityResolver();

        Entity byConfidence = resolver.mergeEntities(List.of(fromCrm, fromWeb), ConflictResolution.HIGHEST_CONFIDENCE);
        // The city conflict goes to crm's Oslo at 0.9 over web's Bergen at 0.6, and the merge
        // keeps id p1 and both sources.
        assertEquals("Oslo", byConfidence.getAttributeValue("city").orElseThrow());
        assertEquals("p1", byConfidence.getId());
        assertTrue(byConfidence.hasAnyConflicts());
        assertEquals(2, byConfidence.getSources().size());
        // MOST_RECENT picks Bergen, stamped T2.
        assertEquals("Bergen", resolver.mergeEntities(List.of(fromCrm, fromWeb), ConflictResolution.MOST_RECENT)
                .getAttributeValue("city").orElseThrow());
        // SOURCE_PRIORITY also picks Bergen: web has priority 5 and crm has 1, so the larger
        // number wins.
        assertEquals("Bergen", resolver.mergeEntities(List.of(fromCrm, fromWeb), ConflictResolution.SOURCE_PRIORITY)
                .getAttributeValue("city").orElseThrow());
        // Merging leaves the input entities unchanged; only the merged result records the
        // conflict.
        assertFalse(fromCrm.hasAnyConflicts());

        resolver.store(fromCrm);
        resolver.store(fromWeb);
        // p9 shares the name Ann with p1 and passes the 0.5 threshold; the query entity itself is
        // not returned.
        assertEquals(List.of("p9"), resolver.findPotentialDuplicates(fromCrm, 0.5).stream().map(Entity::getId).toList());
        resolver.store(byConfidence);
        // The stored merge replaces p1 and is the only entity carrying a conflict.
        assertEquals(1, resolver.getStatistics().entitiesWithConflicts());
    }
}
