package com.zalsavan.prompt.aot;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Represents an atomic reasoning step in Atoms of Thoughts.
 * <p>
 * An atom is an independent unit of reasoning that:
 * <ul>
 *   <li>Has a specific, focused task description</li>
 *   <li>Is self-contained with only necessary context</li>
 *   <li>Can be solved independently</li>
 *   <li>May have dependencies on other atoms</li>
 * </ul>
 */
public class Atom {

    /**
     * Status of an atom's processing.
     */
    public enum AtomStatus {
        PENDING,      // Not yet started
        IN_PROGRESS,  // Currently being solved
        SOLVED,       // Successfully completed
        FAILED,       // Failed to solve
        SKIPPED       // Skipped
    }

    /**
     * Type of reasoning the atom requires.
     */
    public enum AtomType {
        REASONING,    // Requires logical reasoning
        RETRIEVAL,    // Requires information retrieval
        COMPUTATION,  // Requires calculation
        VALIDATION,   // Requires verification
        SYNTHESIS     // Combines other atom results
    }

    private final String id;
    private final String description;
    private final String prompt;
    private final AtomType type;
    /**
     * Ids of other atoms, such as "atom-1", whose results this atom needs.
     */
    private final List<String> dependencies;
    private final int priority;

    // Runtime state
    private String solution;
    private AtomStatus status;
    private float confidence;

    private Atom(Builder builder) {
        // Without an explicit id a random UUID is used. Such ids are unknown in advance, so other
        // atoms cannot list them as dependencies at build time.
        this.id = builder.id != null ? builder.id : UUID.randomUUID().toString();
        this.description = Objects.requireNonNull(builder.description, "description required");
        this.prompt = Objects.requireNonNull(builder.prompt, "prompt required");
        this.type = builder.type != null ? builder.type : AtomType.REASONING;
        // A null list becomes empty; otherwise it is copied into an unmodifiable list, and a null
        // element throws.
        this.dependencies = builder.dependencies != null
                ? List.copyOf(builder.dependencies) : List.of();
        this.priority = builder.priority;
        this.status = AtomStatus.PENDING;
        // Each atom starts PENDING with confidence 0, and solution stays null until setSolution.
        this.confidence = 0;
    }

    public static Builder builder() {
        return new Builder();
    }

    // ==================== Getters ====================

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public String getPrompt() {
        return prompt;
    }

    public AtomType getType() {
        return type;
    }

    public List<String> getDependencies() {
        return dependencies;
    }

    public int getPriority() {
        return priority;
    }

    public String getSolution() {
        return solution;
    }

    public void setSolution(String solution) {
        this.solution = solution;
        // Any call marks the atom SOLVED, even with a null solution; a later setStatus can change
        // it again.
        this.status = AtomStatus.SOLVED;
    }

    public AtomStatus getStatus() {
        return status;
    }

    /**
     * Independent of solution: setting SOLVED this way leaves solution as it was, possibly null.
     */
    public void setStatus(AtomStatus status) {
        this.status = status;
    }

    public float getConfidence() {
        return confidence;
    }

    public void setConfidence(float confidence) {
        this.confidence = confidence;
    }

    public boolean isSolved() {
        return status == AtomStatus.SOLVED;
    }

    public boolean hasDependencies() {
        return !dependencies.isEmpty();
    }

    @Override
    public String toString() {
        return "Atom{" +
                "id='" + id + '\'' +
                ", type=" + type +
                ", status=" + status +
                ", confidence=" + confidence +
                '}';
    }

    // ==================== Builder ====================

    public static class Builder {
        private String id;
        private String description;
        private String prompt;
        private AtomType type;
        private List<String> dependencies;
        /**
         * Defaults to 0. The generator uses 1 for atoms without dependencies and higher values for
         * later steps.
         */
        private int priority = 0;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder prompt(String prompt) {
            this.prompt = prompt;
            return this;
        }

        public Builder type(AtomType type) {
            this.type = type;
            return this;
        }

        public Builder dependencies(List<String> dependencies) {
            this.dependencies = dependencies;
            return this;
        }

        public Builder priority(int priority) {
            this.priority = priority;
            return this;
        }

        public Atom build() {
            return new Atom(this);
        }
    }
}
