/*
 * Holds the outcome of one pipeline run as a read-only record built through the nested Builder,
 * with empty and failed as shortcuts for results that carry no answer. The atom list is copied at
 * construction, but the Atom objects inside it are shared references, so later status or
 * confidence changes on them show up here. The counts, average, summary and trace read those atoms
 * on each call rather than storing values.
 */
package com.zalsavan.prompt.aot;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of Atoms of Thoughts processing.
 * <p>
 * Contains:
 * <ul>
 *   <li>The synthesized final answer</li>
 *   <li>Overall confidence score</li>
 *   <li>The trail of atoms that were solved</li>
 *   <li>Reasoning explanation</li>
 * </ul>
 */
public class AotResult {

    private final String originalQuestion;
    private final String answer;
    private final float confidence;
    private final String reasoning;
    private final List<Atom> atoms;
    private final boolean success;
    private final String errorMessage;

    private AotResult(Builder builder) {
        this.originalQuestion = builder.originalQuestion;
        this.answer = builder.answer;
        this.confidence = builder.confidence;
        this.reasoning = builder.reasoning;
        // List.copyOf yields an unmodifiable list and throws NullPointerException on a null
        // element; the builder never hands over a null list, since atoms(null) falls back to an
        // empty one.
        this.atoms = List.copyOf(builder.atoms);
        this.success = builder.success;
        this.errorMessage = builder.errorMessage;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Create a result for when no atoms are available.
     */
    public static AotResult empty(String question) {
        // No error message is set here, so errorMessage keeps the builder's empty string and only
        // the reasoning text marks this case.
        return builder()
                .originalQuestion(question)
                .answer("")
                .confidence(0f)
                .reasoning("No atoms to process")
                .success(false)
                .build();
    }

    /**
     * Create a result for error cases.
     */
    public static AotResult failed(String question, String errorMessage) {
        // Reasoning is left at the empty default, so getSummary leaves out its Reasoning line for
        // failed results.
        return builder()
                .originalQuestion(question)
                .answer("")
                .confidence(0f)
                .errorMessage(errorMessage)
                .success(false)
                .build();
    }

    // ==================== Getters ====================

    public String getOriginalQuestion() {
        return originalQuestion;
    }

    public String getAnswer() {
        return answer;
    }

    public float getConfidence() {
        return confidence;
    }

    /**
     * The bound is inclusive: a confidence of 75 passes a threshold of 75.
     */
    public boolean isConfident(float threshold) {
        return confidence >= threshold;
    }

    public String getReasoning() {
        return reasoning;
    }

    public List<Atom> getAtoms() {
        return atoms;
    }

    public int getAtomCount() {
        return atoms.size();
    }

    public int getSolvedAtomCount() {
        // Counts only SOLVED atoms, so FAILED, SKIPPED, PENDING and IN_PROGRESS ones are left out;
        // four atoms with one failed give 3.
        return (int) atoms.stream().filter(Atom::isSolved).count();
    }

    public float getAverageAtomConfidence() {
        // An empty list gives 0; atoms at 80 and 60 give 70.
        if (atoms.isEmpty()) return 0;
        return (float) atoms.stream().mapToDouble(Atom::getConfidence).average().orElse(0);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Get a summary of the processing.
     */
    public String getSummary() {
        StringBuilder sb = new StringBuilder();
        sb.append("AoT Result Summary\n");
        sb.append("==================\n");
        sb.append("Question: ").append(originalQuestion).append("\n");
        sb.append("Answer: ").append(answer).append("\n");
        // Prints one decimal and a percent sign, so 85 shows as 85.0%; String.format uses the
        // default locale, which decides the decimal separator.
        sb.append("Confidence: ").append(String.format("%.1f%%", confidence)).append("\n");
        // Prints solved over total, such as 3/4 solved.
        sb.append("Atoms: ").append(getSolvedAtomCount()).append("/").append(getAtomCount()).append(" solved\n");

        if (!reasoning.isEmpty()) {
            sb.append("Reasoning: ").append(reasoning).append("\n");
        }

        return sb.toString();
    }

    /**
     * Get a detailed trace of all atoms.
     */
    public String getDetailedTrace() {
        // Starts from the full summary, then lists atoms in stored order, numbered from 1.
        StringBuilder sb = new StringBuilder();
        sb.append(getSummary());
        sb.append("\nAtom Details:\n");

        for (int i = 0; i < atoms.size(); i++) {
            Atom atom = atoms.get(i);
            sb.append(String.format("%d. [%s] %s\n", i + 1, atom.getStatus(), atom.getDescription()));
            sb.append(String.format("   Type: %s, Confidence: %.1f%%\n", atom.getType(), atom.getConfidence()));
            // Solutions are printed only for SOLVED atoms, so any text a failed atom holds stays
            // out of the trace.
            if (atom.isSolved()) {
                sb.append("   Solution: ").append(atom.getSolution()).append("\n");
            }
            if (atom.hasDependencies()) {
                // Dependency ids are joined with a comma and space, for example atom-1, atom-2.
                sb.append("   Dependencies: ").append(String.join(", ", atom.getDependencies())).append("\n");
            }
        }

        return sb.toString();
    }

    @Override
    public String toString() {
        return "AotResult{" +
                "success=" + success +
                ", confidence=" + confidence +
                ", atomCount=" + atoms.size() +
                '}';
    }

    // ==================== Builder ====================

    public static class Builder {
        /**
         * The defaults describe a successful but empty result: empty strings, zero confidence and
         * no atoms.
         */
        private String originalQuestion = "";
        private String answer = "";
        private float confidence = 0;
        private String reasoning = "";
        private List<Atom> atoms = new ArrayList<>();
        private boolean success = true;
        private String errorMessage = "";

        public Builder originalQuestion(String originalQuestion) {
            this.originalQuestion = originalQuestion;
            return this;
        }

        public Builder answer(String answer) {
            this.answer = answer;
            return this;
        }

        public Builder confidence(float confidence) {
            this.confidence = confidence;
            return this;
        }

        public Builder reasoning(String reasoning) {
            this.reasoning = reasoning;
            return this;
        }

        public Builder atoms(List<Atom> atoms) {
            this.atoms = atoms != null ? atoms : new ArrayList<>();
            return this;
        }

        public Builder success(boolean success) {
            this.success = success;
            return this;
        }

        public Builder errorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
            // Setting an error also clears success; a later success(true) call sets it back,
            // because the last call wins.
            this.success = false;
            return this;
        }

        public AotResult build() {
            return new AotResult(this);
        }
    }
}
