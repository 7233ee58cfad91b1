/*
 * Checks that a temporal fact is valid within a half-open window and that the contradiction
 * detector compares an incoming fact only with existing facts valid at the clock's instant. Each
 * reported conflict carries the explanation returned by the supplied comparison function.
 */
package com.zalsavan.intelligence.knowledge;

import org.junit.jupiter.api.Test;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ContradictionDetectorTest {

    /**
     * One instant serves as the record time of every fact and as the detector's fixed clock.
     */
    private static final Instant NOON = Instant.parse("2026-06-01T12:00:00Z");

    private static TemporalKnowledge fact(String text, Instant from, Instant until, double confidence) {
        // Every fact shares the source "test" and the record time NOON. Only the validity bounds,
        // the text and the confidence vary between facts.
        return new TemporalKnowledge(text, "test", NOON, from, until, confidence);
    }

    @Test
    void validityWindowIsHalfOpen() {
        TemporalKnowledge fact = fact("CEO is Ann", NOON, NOON.plusSeconds(60), 0.9);
        assertTrue(fact.isValid(NOON));
        // The start bound is inclusive and the end bound is exclusive, so the fact stops being
        // valid exactly sixty seconds later.
        assertFalse(fact.isValid(NOON.plusSeconds(60)));
        assertTrue(fact.isExpired());
        assertFalse(fact.isPermanent());
        // A fact with neither bound counts as permanent.
        assertTrue(fact("Water is wet", null, null, 1.0).isPermanent());
        // An end before the start is rejected at construction.
        assertThrows(IllegalArgumentException.class, () -> fact("x", NOON, NOON.minusSeconds(1), 0.5));
    }

    @Test
    void reportsConflictsWithFactsValidNow() {
        // The comparison function returns an explanation only for a CEO fact whose text differs
        // from the incoming one.
        ContradictionDetector detector = new ContradictionDetector(
                (existing, incoming) -> existing.startsWith("CEO") && !existing.equals(incoming)
                        ? Optional.of("different CEO") : Optional.empty(),
                Clock.fixed(NOON, ZoneOffset.UTC));
        TemporalKnowledge current = fact("CEO is Ann", null, null, 0.9);
        // This fact ends exactly at the clock's instant, so the exclusive bound makes it invalid
        // and it is never compared.
        TemporalKnowledge expired = fact("CEO is Bob", null, NOON, 0.9);
        TemporalKnowledge incoming = fact("CEO is Cid", null, null, 0.6);

        List<ContradictionDetector.Contradiction> found = detector.detect(incoming, List.of(current, expired));

        assertEquals(1, found.size());
        assertEquals(current, found.getFirst().existing());
        assertEquals("different CEO", found.getFirst().explanation());
        // The reported confidence is 0.6, which is the incoming fact's value and the lower of the
        // two.
        assertEquals(0.6, found.getFirst().confidence());
    }
}
