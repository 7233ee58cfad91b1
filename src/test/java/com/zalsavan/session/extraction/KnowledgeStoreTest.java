/*
 * Runs the same save, search, filter, listing, statistics and delete steps against a file-backed
 * and an in-memory KnowledgeStore, so both are held to one contract. A second test checks that
 * findSimilar on a file store copes with a stored item that has no content.
 */
package com.zalsavan.session.extraction;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class KnowledgeStoreTest {

    @TempDir
    Path dir;

    @ParameterizedTest
    @ValueSource(strings = {"file", "memory"})
    void savesSearchesAndCounts(String kind) {
        KnowledgeStore store = kind.equals("file") ? KnowledgeStore.file(dir.toString()) : KnowledgeStore.inMemory();
        ExtractedKnowledge cache = ExtractedKnowledge.solution().sessionId("s1")
                .content("Cache the parsed config").tags("performance", "config").confidence(0.9).build();
        ExtractedKnowledge retry = ExtractedKnowledge.solution().sessionId("s1")
                .content("Retry the parsed request").tags("network").confidence(0.6).build();
        ExtractedKnowledge avoid = ExtractedKnowledge.antipattern().sessionId("s2")
                .content("Never swallow exceptions").tags("config").confidence(0.4).build();
        store.saveAll(List.of(cache, retry, avoid));
        // Opening a fresh file store on the same directory makes the later asserts read what was
        // written to disk, not what the first instance holds.
        if (kind.equals("file")) {
            store = KnowledgeStore.file(dir.toString());
        }

        assertEquals("Cache the parsed config", store.load(cache.id()).orElseThrow().content());
        // "parsed" occurs in the cache and retry contents but not in avoid, and the expected list
        // puts cache before retry, so result order is checked too.
        assertEquals(List.of(cache.id(), retry.id()), ids(store.search("parsed")));
        // The "config" tag alone matches cache and avoid, but avoid lacks "parsed", so only cache
        // passes when the query and the filter both apply.
        assertEquals(List.of(cache.id()), ids(store.search("parsed",
                KnowledgeFilter.builder().tags("config").build())));
        // A null query with a type filter returns every ANTIPATTERN item, which here is only
        // avoid.
        assertEquals(List.of(avoid.id()), ids(store.search(null, KnowledgeFilter.ofTypes(ExtractionType.ANTIPATTERN))));
        assertTrue(ids(store.findSimilar(cache, 5)).contains(retry.id()));
        assertEquals(2, store.listByType(ExtractionType.SOLUTION).size());
        // Session s1 holds cache and retry, and listRecent(1) caps the result at one item.
        assertEquals(2, store.listBySession("s1").size());
        assertEquals(1, store.listRecent(1).size());
        assertEquals(2, store.countByType(ExtractionType.SOLUTION));

        KnowledgeStore.KnowledgeStats stats = store.getStats();
        assertEquals(3, stats.totalCount());
        // Sessions s1 and s2 give two distinct sessions across the three items.
        assertEquals(2, stats.sessionCount());
        assertEquals(1, stats.antipatternCount());

        assertTrue(store.delete(avoid.id()));
        assertFalse(store.load(avoid.id()).isPresent());
        store.clear();
        assertEquals(0, store.count());
    }

    @Test
    void fileStoreFindsSimilarItemsBesideOnesWithoutContent() {
        KnowledgeStore store = KnowledgeStore.file(dir.toString());
        // Positional constructor: id "bare", type SOLUTION, session s1, then three nulls and empty
        // lists, so the item carries no content.
        store.save(new ExtractedKnowledge("bare", ExtractionType.SOLUTION, "s1", null, null, null,
                List.of(), List.of(), List.of(), 0.5, Instant.now(), Map.of()));
        ExtractedKnowledge cache = ExtractedKnowledge.solution().content("Cache the parsed config").build();

        // The bare item is the only one stored and must come back, so findSimilar may neither skip
        // nor fail on missing content.
        assertEquals(List.of("bare"), ids(store.findSimilar(cache, 5)));
    }

    private static List<String> ids(List<ExtractedKnowledge> items) {
        return items.stream().map(ExtractedKnowledge::id).toList();
    }
}
