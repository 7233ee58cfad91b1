/*
 * Checks that a norm engine built from repeated or single @Norm annotations, or from explicit
 * entries, applies prohibitions, obligations and permissions. Whether a conditional norm is active
 * depends on the predicate applied to its condition.
 */
package com.zalsavan.norms;

import com.zalsavan.annotations.Norm;
import com.zalsavan.annotations.NormType;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NormEngineTest {

    /**
     * The three repeated annotations become three norm entries.
     */
    @Norm(type = NormType.PROHIBITION, action = "deleteData", condition = "production", description = "no deletes in prod")
    @Norm(type = NormType.OBLIGATION, action = "logAccess", description = "always log", priority = 5)
    @Norm(type = NormType.OBLIGATION, action = "notifyOwner", condition = "breach", priority = 9)
    static class Guarded {
    }

    @Norm(type = NormType.PERMISSION, action = "read")
    static class Single {
    }

    /**
     * The predicate treats only the condition "production" as true.
     */
    private final Predicate<String> inProduction = "production"::equals;

    @Test
    void readsRepeatedAnnotationsAndChecksActions() {
        NormEngine engine = NormEngine.fromAnnotations(Guarded.class);
        assertEquals(3, engine.getAllNorms().size());

        NormEngine.CheckResult denied = engine.checkAction("deleteData", inProduction);
        assertTrue(denied.isViolation());
        assertEquals("Action prohibited: no deletes in prod", denied.violations().getFirst().reason());
        // When the predicate rejects the condition, the prohibition is inactive and the delete is
        // allowed.
        assertTrue(engine.checkAction("deleteData", c -> false).isAllowed());

        NormEngine.CheckResult obligations = engine.checkObligations(Set.of(), inProduction);
        // Only logAccess is reported as missing, because the breach condition of notifyOwner does
        // not hold.
        assertEquals(List.of("logAccess"), obligations.violations().stream().map(NormViolation::action).toList());
        assertTrue(engine.checkObligations(Set.of("logAccess"), inProduction).isAllowed());
        // Active obligations come back by descending priority, 9 before 5.
        assertEquals(List.of("notifyOwner", "logAccess"),
                engine.getActiveObligations(c -> true).stream().map(NormEntry::action).toList());
    }

    @Test
    void singleAnnotationAndEntriesBuildEngines() {
        assertEquals(1, NormEngine.fromAnnotations(Single.class).getActivePermissions(c -> true).size());
        NormEngine engine = NormEngine.of(new NormEntry(NormType.PROHIBITION, "", "spam", "never spam", 1));
        assertFalse(engine.checkAction("spam", c -> false).isAllowed());
        // This prohibition counts as active and blocks spam even though the predicate rejects
        // every condition.
        assertEquals(1, engine.getActiveProhibitions(c -> false).size());
    }
}
