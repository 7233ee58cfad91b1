package com.zalsavan.intelligence.knowledge;

import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Detects contradicting facts in the knowledge base.
 *
 * <p>Compares an incoming {@link TemporalKnowledge} fact against existing
 * facts using a pluggable {@link ConflictChecker}. Only existing facts that are
 * valid at the current time are checked. Returns a list of detected contradictions.</p>
 */
public class ContradictionDetector {

    @FunctionalInterface
    public interface ConflictChecker {
        /**
         * Check if existing and incoming facts conflict.
         *
         * @return optional reason describing the conflict, or empty if no conflict
         */
        Optional<String> checkConflict(String existingFact, String incomingFact);
    }

    public record Contradiction(
            TemporalKnowledge existing,
            TemporalKnowledge incoming,
            String explanation,
            double confidence
    ) {
        public Contradiction {
            Objects.requireNonNull(existing, "existing must not be null");
            Objects.requireNonNull(incoming, "incoming must not be null");
            Objects.requireNonNull(explanation, "explanation must not be null");
        }
    }

    private final ConflictChecker checker;
    private final Clock clock;

    /**
     * Falls back to the system UTC clock; validity checks then follow wall-clock time.
     */
    public ContradictionDetector(ConflictChecker checker) {
        this(checker, Clock.systemUTC());
    }

    /**
     * Pass a fixed Clock to make the validity filter repeatable.
     */
    public ContradictionDetector(ConflictChecker checker, Clock clock) {
        this.checker = Objects.requireNonNull(checker, "checker must not be null");
        this.clock = Objects.requireNonNull(clock, "clock must not be null");
    }

    /**
     * Detect contradictions between incoming fact and existing knowledge.
     *
     * @param incoming      the new fact to verify
     * @param existingFacts list of existing facts to check against
     * @return list of contradictions found (empty if none)
     */
    public List<Contradiction> detect(TemporalKnowledge incoming, List<TemporalKnowledge> existingFacts) {
        Objects.requireNonNull(incoming, "incoming must not be null");
        Objects.requireNonNull(existingFacts, "existingFacts must not be null");

        List<Contradiction> contradictions = new ArrayList<>();

        for (TemporalKnowledge existing : existingFacts) {
            // The clock is read again for each fact, so facts are judged at slightly different
            // instants if the clock moves. Only existing facts are filtered; the incoming fact's
            // own validity window is never checked.
            if (!existing.isValid(clock.instant())) {
                continue; // skip facts not valid right now
            }

            // The checker sees only the fact texts, always as (existing, incoming).
            Optional<String> conflict = checker.checkConflict(existing.fact(), incoming.fact());
            // Confidence is the weaker of the two facts, e.g. 0.9 and 0.6 give 0.6.
            conflict.ifPresent(explanation ->
                    contradictions.add(new Contradiction(
                            existing,
                            incoming,
                            explanation,
                            Math.min(existing.confidence(), incoming.confidence())
                    ))
            );
        }

        // Unmodifiable snapshot; empty when nothing conflicts.
        return List.copyOf(contradictions);
    }
}
