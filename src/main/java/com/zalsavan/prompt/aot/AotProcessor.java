package com.zalsavan.prompt.aot;

import com.zalsavan.llm.LLMClient;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executors;

/**
 * Main Atoms of Thoughts processor.
 * <p>
 * Orchestrates the complete AoT pipeline:
 * <ol>
 *   <li>Complexity assessment - check if decomposition is needed</li>
 *   <li>Atom generation - break into independent steps</li>
 *   <li>Atom solving - solve each step</li>
 *   <li>Synthesis - combine results into final answer</li>
 * </ol>
 * <p>
 * Simple questions are handled as a single atom.
 */
public class AotProcessor {

    private final AtomGenerator generator;
    private final AtomSolver solver;
    private final AtomSynthesizer synthesizer;
    private final int complexityThreshold;

    private AotProcessor(Builder builder) {
        this.generator = builder.generator;
        this.solver = builder.solver;
        this.synthesizer = builder.synthesizer;
        this.complexityThreshold = builder.complexityThreshold;
    }

    /**
     * Create processor with default settings.
     *
     * @param llmClient the LLM client
     */
    public AotProcessor(LLMClient llmClient) {
        // Same threshold as the Builder default, so both construction paths decompose the same
        // questions.
        Objects.requireNonNull(llmClient, "llmClient required");
        this.generator = new AtomGenerator(llmClient);
        this.solver = new AtomSolver(llmClient);
        this.synthesizer = new AtomSynthesizer(llmClient);
        this.complexityThreshold = 50;
    }

    /**
     * Process a question using AoT.
     * Automatically determines if decomposition is beneficial.
     *
     * @param question the problem or question
     * @return the result
     */
    public AotResult process(String question) {
        // This check sits outside the try, so a null question throws instead of yielding a failed
        // result.
        Objects.requireNonNull(question, "question required");

        // A blank question returns before any LLM call is made.
        if (question.isBlank()) {
            return AotResult.empty(question);
        }

        // Any exception from decomposition, solving or synthesis becomes a failed result. Its
        // errorMessage is null when the exception carries no message.
        try {
            // Step 1: Assess complexity
            if (!isComplexEnough(question)) {
                return processSimple(question);
            }

            // Step 2: Generate atoms
            List<Atom> atoms = generator.decompose(question);

            // An empty decomposition falls back to the single-atom path, whose result does not
            // pass through the synthesizer. This happens, for example, with maxAtoms of 0 or a
            // reply with no parseable atoms.
            if (atoms.isEmpty()) {
                return processSimple(question);
            }

            // Step 3: Solve atoms
            solver.solve(atoms);

            // Step 4: Synthesize results
            return synthesizer.synthesize(question, atoms);

        } catch (Exception e) {
            return AotResult.failed(question, e.getMessage());
        }
    }

    /**
     * Process with forced decomposition (skip complexity check).
     *
     * @param question the problem or question
     * @return the result
     */
    public AotResult processForced(String question) {
        Objects.requireNonNull(question, "question required");

        if (question.isBlank()) {
            return AotResult.empty(question);
        }

        try {
            List<Atom> atoms = generator.decompose(question);

            // Unlike process, the fallback atom still goes through solve and synthesize, so the
            // result comes from the synthesizer rather than processSimple.
            if (atoms.isEmpty()) {
                // Create single atom as fallback
                Atom single = AtomGenerator.singleAtom(question);
                atoms = List.of(single);
            }

            solver.solve(atoms);
            return synthesizer.synthesize(question, atoms);

        } catch (Exception e) {
            return AotResult.failed(question, e.getMessage());
        }
    }

    /**
     * Process a simple question (no decomposition).
     */
    private AotResult processSimple(String question) {
        Atom atom = AtomGenerator.singleAtom(question);
        // Answer and confidence are read from the atom afterwards, so they are whatever
        // solveSingle left on it.
        solver.solveSingle(atom);
        // A failed atom carries its error as the solution and becomes a failed result.
        if (atom.getStatus() == Atom.AtomStatus.FAILED) {
            return AotResult.failed(question, atom.getSolution());
        }

        return AotResult.builder()
                .originalQuestion(question)
                .answer(atom.getSolution())
                .confidence(atom.getConfidence())
                .reasoning("Simple question - processed as single atom")
                .atoms(List.of(atom))
                .build();
    }

    /**
     * Check if question is complex enough for decomposition.
     */
    private boolean isComplexEnough(String question) {
        // Keyword checks are substring matches on the lower-cased text, so "computer" also scores
        // for "compute". Example: "Calculate the total and compare?" scores 20 + 15 + 10 + 20 + 10
        // = 75, which passes the default threshold of 50.
        int score = 0;

        // Length indicator
        if (question.length() > 100) score += 20;
        if (question.length() > 200) score += 20;

        String lower = question.toLowerCase(Locale.ROOT);

        // Multiple clauses indicator
        if (lower.contains(" and ")) score += 15;
        if (lower.contains(" then ")) score += 15;
        if (lower.contains(" after ")) score += 15;
        if (lower.contains(" before ")) score += 10;
        if (lower.contains(" first ")) score += 10;

        // Calculation keywords
        if (lower.contains("calculate")) score += 20;
        if (lower.contains("compute")) score += 20;
        if (lower.contains("total")) score += 10;
        if (lower.contains("average")) score += 15;
        if (lower.contains("percentage")) score += 15;

        // Comparison keywords
        if (lower.contains("compare")) score += 20;
        if (lower.contains("difference")) score += 15;
        if (lower.contains("better") || lower.contains("worse")) score += 10;

        // Analysis keywords
        if (lower.contains("analyze")) score += 20;
        if (lower.contains("explain why")) score += 15;
        if (lower.contains("pros and cons")) score += 20;

        // Multiple questions
        long questionMarks = question.chars().filter(ch -> ch == '?').count();
        // Every '?' adds 10, so three question marks alone score 30.
        score += (int) questionMarks * 10;

        // Inclusive: a score equal to the threshold is decomposed.
        return score >= complexityThreshold;
    }

    /**
     * Get a simplified complexity score for a question.
     *
     * @param question the question
     * @return complexity score
     */
    public int getComplexityScore(String question) {
        // Scores only a subset of the indicators in isComplexEnough. Question marks and most
        // keywords are not counted, so this value can be lower than the score process compares
        // with the threshold.
        int score = 0;
        String lower = question.toLowerCase(Locale.ROOT);

        if (question.length() > 100) score += 20;
        if (question.length() > 200) score += 20;
        if (lower.contains(" and ")) score += 15;
        if (lower.contains(" then ")) score += 15;
        if (lower.contains("calculate") || lower.contains("compute")) score += 20;
        if (lower.contains("compare")) score += 20;
        if (lower.contains("analyze")) score += 20;

        return score;
    }

    /**
     * Shutdown the processor.
     */
    public void shutdown() {
        solver.shutdown();
    }

    // ==================== Builder ====================

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private AtomGenerator generator;
        private AtomSolver solver;
        private AtomSynthesizer synthesizer;
        private LLMClient llmClient;
        private int maxAtoms = 10;
        private boolean parallelExecution = true;
        private float minConfidence = 30f;
        private AtomSynthesizer.SynthesisStrategy synthesisStrategy = AtomSynthesizer.SynthesisStrategy.WEIGHTED_COMBINATION;

        private int complexityThreshold = 50;

        public Builder llmClient(LLMClient llmClient) {
            this.llmClient = llmClient;
            return this;
        }

        public Builder generator(AtomGenerator generator) {
            this.generator = generator;
            return this;
        }

        public Builder solver(AtomSolver solver) {
            this.solver = solver;
            return this;
        }

        public Builder synthesizer(AtomSynthesizer synthesizer) {
            this.synthesizer = synthesizer;
            return this;
        }

        public Builder complexityThreshold(int threshold) {
            this.complexityThreshold = threshold;
            return this;
        }

        public Builder maxAtoms(int maxAtoms) {
            this.maxAtoms = maxAtoms;
            return this;
        }

        public Builder parallelExecution(boolean parallel) {
            this.parallelExecution = parallel;
            return this;
        }

        public Builder minConfidence(float minConfidence) {
            this.minConfidence = minConfidence;
            return this;
        }

        public Builder synthesisStrategy(AtomSynthesizer.SynthesisStrategy strategy) {
            this.synthesisStrategy = strategy;
            return this;
        }

        /**
         * maxAtoms, parallelExecution, minConfidence and synthesisStrategy take effect only for
         * components built here from llmClient. A generator, solver or synthesizer passed in
         * explicitly keeps its own settings.
         */
        public AotProcessor build() {
            // Create components from LLMClient if not provided
            if (llmClient != null) {
                if (generator == null) {
                    generator = new AtomGenerator(llmClient, maxAtoms, true);
                }
                if (solver == null) {
                    // Without parallel execution, one worker solves the atoms of a level in turn.
                    solver = new AtomSolver(llmClient,
                            Executors.newFixedThreadPool(parallelExecution ? 4 : 1), 60, true);
                }
                if (synthesizer == null) {
                    synthesizer = new AtomSynthesizer(llmClient, synthesisStrategy, minConfidence);
                }
            }

            // Without llmClient, all three components must be supplied, otherwise build throws.
            Objects.requireNonNull(generator, "generator or llmClient required");
            Objects.requireNonNull(solver, "solver or llmClient required");
            Objects.requireNonNull(synthesizer, "synthesizer or llmClient required");

            return new AotProcessor(this);
        }
    }
}
