package com.zalsavan.session.extraction;

/**
 * Type of knowledge to extract from sessions.
 */
public enum ExtractionType {
    /**
     * A specific problem and its solution.
     */
    SOLUTION("problem-solution", "A specific problem and its solution"),

    /**
     * A reusable code pattern or design pattern.
     */
    PATTERN("pattern", "A reusable code or design pattern"),

    /**
     * An architectural or design decision with rationale.
     */
    DECISION("decision", "An architectural or design decision with rationale"),

    /**
     * A lesson learned or insight.
     */
    LEARNING("learning", "A lesson learned or insight gained"),

    /**
     * An anti-pattern or approach to avoid.
     */
    ANTIPATTERN("antipattern", "An approach that should be avoided");

    /**
     * key is the on-disk subdirectory name and the type value stored in the file index. Changing a
     * key leaves existing files under the old directory, where lookups no longer find them.
     */
    private final String key;
    private final String description;

    ExtractionType(String key, String description) {
        this.key = key;
        this.description = description;
    }

    public String getKey() {
        return key;
    }

    public String getDescription() {
        return description;
    }
}
