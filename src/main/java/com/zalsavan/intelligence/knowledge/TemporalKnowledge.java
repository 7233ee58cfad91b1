package com.zalsavan.intelligence.knowledge;

import java.time.Instant;
import java.util.Objects;

/**
 * A fact with temporal validity constraints.
 *
 * <p>Represents knowledge that may become invalid after a certain time.
 * Supports marking facts as valid for a period and checking validity.</p>
 *
 * @param fact        the factual content
 * @param source      where the fact came from (e.g. "sec.gov", "user-input")
 * @param extractedAt when the fact was extracted/recorded
 * @param validFrom   when the fact becomes valid (null = no lower bound)
 * @param validUntil  when the fact expires (null = perpetual)
 * @param confidence  base confidence score [0.0, 1.0]
 */
public record TemporalKnowledge(
        String fact,
        String source,
        Instant extractedAt,
        Instant validFrom,
        Instant validUntil,
        double confidence
) {
    public TemporalKnowledge {
        Objects.requireNonNull(fact, "fact must not be null");
        if (fact.isBlank()) {
            throw new IllegalArgumentException("fact must not be blank");
        }
        Objects.requireNonNull(source, "source must not be null");
        Objects.requireNonNull(extractedAt, "extractedAt must not be null");
        if (confidence < 0.0 || confidence > 1.0) {
            throw new IllegalArgumentException("confidence must be between 0.0 and 1.0, got: " + confidence);
        }
        // Equal bounds are accepted and give an empty window that is never valid.
        if (validFrom != null && validUntil != null && validUntil.isBefore(validFrom)) {
            throw new IllegalArgumentException("validUntil must not be before validFrom");
        }
    }

    /**
     * Check if this fact is valid at the current time.
     */
    public boolean isValid() {
        return isValid(Instant.now());
    }

    /**
     * Check if this fact is valid at the given instant.
     */
    public boolean isValid(Instant at) {
        Objects.requireNonNull(at, "at must not be null");
        // The window is half-open: validFrom is inclusive and validUntil exclusive. For example,
        // with 10:00 to 12:00 the fact is valid at 10:00 but not at 12:00.
        boolean afterStart = validFrom == null || !at.isBefore(validFrom);
        boolean beforeEnd = validUntil == null || at.isBefore(validUntil);
        return afterStart && beforeEnd;
    }

    /**
     * Check if this fact is not valid at the current time.
     */
    public boolean isExpired() {
        // Also true before validFrom, not only after validUntil.
        return !isValid();
    }

    /**
     * Check if this fact has no expiry (perpetually valid after validFrom).
     */
    public boolean isPermanent() {
        // Ignores validFrom, so a fact that starts in the future can be permanent yet not valid
        // now.
        return validUntil == null;
    }
}
