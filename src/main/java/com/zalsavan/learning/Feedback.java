package com.zalsavan.learning;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Represents user feedback on a system interaction.
 *
 * <p>Feedback can be positive, negative, corrective, or preference-based.</p>
 *
 * @param id        unique identifier
 * @param type      type of feedback
 * @param content   the feedback content/correction
 * @param sessionId associated session ID (if any)
 * @param timestamp when the feedback was recorded
 * @param metadata  additional metadata
 */
public record Feedback(
    String id,
    FeedbackType type,
    String content,
    String sessionId,
    Instant timestamp,
    Map<String, Object> metadata
) {
    public Feedback {
        Objects.requireNonNull(type);
        // Factory calls pass null, so each gets a fresh random id.
        id = id != null ? id : UUID.randomUUID().toString();
        // Defaults to the moment of construction.
        timestamp = timestamp != null ? timestamp : Instant.now();
        // Immutable snapshot; Map.copyOf throws on null keys or values. The caller's map can
        // change afterwards without affecting this record.
        metadata = metadata != null ? Map.copyOf(metadata) : Map.of();
    }

    /**
     * Creates positive feedback.
     *
     * @param comment optional positive comment
     * @return feedback instance
     */
    public static Feedback thumbsUp(String comment) {
        return new Feedback(null, FeedbackType.POSITIVE, comment, null, null, null);
    }

    /**
     * Creates negative feedback.
     *
     * @param comment what was wrong
     * @return feedback instance
     */
    public static Feedback thumbsDown(String comment) {
        return new Feedback(null, FeedbackType.NEGATIVE, comment, null, null, null);
    }

    /**
     * Creates correction feedback.
     *
     * @param correction the corrected behavior
     * @return feedback instance
     */
    public static Feedback correction(String correction) {
        return new Feedback(null, FeedbackType.CORRECTION, correction, null, null, null);
    }

    /**
     * Creates preference feedback.
     *
     * @param preference the expressed preference
     * @return feedback instance
     */
    public static Feedback preference(String preference) {
        return new Feedback(null, FeedbackType.PREFERENCE, preference, null, null, null);
    }

    /**
     * Creates a copy with session ID.
     *
     * @param sessionId the session ID
     * @return new feedback with session ID
     */
    public Feedback withSessionId(String sessionId) {
        // The copy keeps the same id and timestamp, so both instances look like the same feedback.
        // Passing null clears the session.
        return new Feedback(id, type, content, sessionId, timestamp, metadata);
    }
}
