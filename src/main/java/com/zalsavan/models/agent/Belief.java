package com.zalsavan.models.agent;

import java.util.Objects;

/**
 * Something an agent holds true, with how sure it is and where it came from.
 */
public final class Belief {
    private final String content;
    private final double confidence;
    private final String source;

    /**
     * @param confidence 0 to 1
     * @param source     where the belief came from, may be null
     */
    public Belief(String content, double confidence, String source) {
        this.content = Objects.requireNonNull(content, "content");
        this.confidence = confidence;
        this.source = source;
    }

    public String getContent() {
        return content;
    }

    public double getConfidence() {
        return confidence;
    }

    public String getSource() {
        return source;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Belief b && content.equals(b.content)
                && Double.compare(confidence, b.confidence) == 0 && Objects.equals(source, b.source);
    }

    @Override
    public int hashCode() {
        return Objects.hash(content, confidence, source);
    }

    @Override
    public String toString() {
        return "Belief{" + content + ", " + confidence + "}";
    }
}
