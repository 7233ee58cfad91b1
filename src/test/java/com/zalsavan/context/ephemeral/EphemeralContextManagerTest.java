/*
 * Checks that the ephemeral context manager keeps only the newest results for each registered
 * action and reports or prunes the older ones. It also checks that the dropped results can be
 * summarized from a template. Actions are registered from an @Ephemeral method or from a direct
 * config, and tracking an action that was never registered throws.
 */
package com.zalsavan.context.ephemeral;

import com.zalsavan.annotations.Ephemeral;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class EphemeralContextManagerTest {

    static class Tools {
        /**
         * With keepLast = 1 and three browse pages tracked, two pages become removal candidates,
         * so {count} renders as 2 and {action} as browse.
         */
        @Ephemeral(keepLast = 1, summaryTemplate = "[{count} old {action} pages dropped]")
        void browse() {
        }
    }

    @Test
    void keepsTheNewestResultsAndSummarizesTheRest() throws Exception {
        EphemeralContextManager manager = new EphemeralContextManager();
        manager.registerFromMethod(Tools.class.getDeclaredMethod("browse"));
        manager.registerAction("search", new EphemeralContextManager.EphemeralConfig(2, false, ""));

        EphemeralContextManager.TrackedResult first = manager.trackResult("browse", "page 1");
        manager.trackResult("browse", "page 2");
        manager.trackResult("browse", "page 3");
        for (int i = 0; i < 3; i++) {
            manager.trackResult("search", "hit " + i);
        }

        // Removal candidates start with the oldest result, so the first page tracked is listed
        // first.
        assertEquals(first.id(), manager.getResultsToRemove("browse").getFirst());
        assertEquals(List.of("page 1", "page 2"), manager.pruneResults("browse").stream()
                .map(EphemeralContextManager.TrackedResult::result).toList());
        assertEquals("[2 old browse pages dropped]", manager.generateSummary("browse", 2));
        // The search config yields no summary, so generateSummary returns null rather than an
        // empty text.
        assertNull(manager.generateSummary("search", 1));
        // Search tracked three hits with two kept, so pruneAll drops exactly one of them.
        assertEquals(1, manager.pruneAll().get("search").size());
        // The stats count what remains after pruning: one browse page and two search hits.
        assertEquals(Map.of("browse", 1, "search", 2), manager.getStats());
        assertThrows(IllegalArgumentException.class, () -> manager.trackResult("unknown", "x"));
    }
}
