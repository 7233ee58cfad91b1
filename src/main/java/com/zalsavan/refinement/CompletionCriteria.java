package com.zalsavan.refinement;

import com.zalsavan.llm.LLMClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Completion criteria for self-refinement loop
 * 
 * Use the builder to define checks for compiler errors, tests, LLM evaluation, etc.
 */
public final class CompletionCriteria {

    private final List<CriteriaCheck> checks;

    private CompletionCriteria(Builder builder) {
        // This copy separates the criteria from later builder changes, and it rejects null checks
        // with a NullPointerException at build time.
        this.checks = List.copyOf(builder.checks);
    }

    /**
     * Get all checks
     */
    public List<CriteriaCheck> getChecks() {
        // The returned list is unmodifiable.
        return checks;
    }

    /**
     * Get required checks only
     */
    public List<CriteriaCheck> getRequiredChecks() {
        return checks.stream()
            .filter(CriteriaCheck::isRequired)
            .toList();
    }

    /**
     * Evaluate all checks against output
     */
    public EvaluationResult evaluate(String output) {
        List<CheckResult> passed = new ArrayList<>();
        List<CheckResult> failed = new ArrayList<>();

        // Every check runs in insertion order, even after a failure. An exception thrown by a
        // check propagates out of evaluate.
        for (CriteriaCheck check : checks) {
            CheckResult result = check.evaluate(output);
            if (result.passed()) {
                passed.add(result);
            } else {
                failed.add(result);
            }
        }

        // All checks are evaluated, but only required ones determine pass/fail
        boolean allCriteriaMet = failed.stream()
            .allMatch(r -> !isRequired(r.checkName()));

        // Calculate overall score
        double overallScore = checks.isEmpty() ? 1.0 : 
            (double) passed.size() / checks.size();

        // Optional checks count toward the score. For example, 3 passed out of 4 gives 0.75. No
        // checks gives 1.0, and allCriteriaMet is true because allMatch on an empty stream is
        // true.
        return new EvaluationResult(
            allCriteriaMet,
            passed,
            failed,
            overallScore,
            generateSummary(allCriteriaMet, passed.size(), failed.size())
        );
    }

    /**
     * Results are matched to checks by name, and the first check with that name decides. For
     * example, "mvn test" and "mvn verify" are both "shell-mvn", so the first one's isRequired
     * applies to both. A name with no matching check counts as required.
     */
    private boolean isRequired(String checkName) {
        return checks.stream()
            .filter(c -> c.getName().equals(checkName))
            .findFirst()
            .map(CriteriaCheck::isRequired)
            .orElse(true);
    }

    private String generateSummary(boolean met, int passedCount, int failedCount) {
        if (met) {
            // The total is passed plus failed, which equals the number of checks.
            return String.format("All criteria met (%d/%d passed)", 
                passedCount, passedCount + failedCount);
        } else {
            return String.format("Criteria not met: %d passed, %d failed", 
                passedCount, failedCount);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final List<CriteriaCheck> checks = new ArrayList<>();
        /**
         * Each llmCheck captures the client set at that moment. A later withLLM does not change
         * checks already added.
         */
        private LLMClient llmForChecks;

        private Builder() {}

        /**
         * Set LLM client for LLM-based checks
         */
        public Builder withLLM(LLMClient llm) {
            this.llmForChecks = llm;
            return this;
        }

        /**
         * Add compiler error check
         */
        public Builder compilerCheck(String command) {
            // compilerCheck, testCommand and lintCheck all add the same kind of shell check. The
            // compiler check is named "compiler-<first word>", which StopHook.onCompileSuccess finds.
            checks.add(BuiltInChecks.shellCommand("compiler-" + command.split("\\s+")[0], command));
            return this;
        }

        /**
         * Add test pass check
         */
        public Builder testCommand(String command) {
            checks.add(BuiltInChecks.shellCommand(command));
            return this;
        }

        /**
         * Add linter check
         */
        public Builder lintCheck(String command) {
            checks.add(BuiltInChecks.shellCommand(command));
            return this;
        }

        /**
         * Add check that output must contain specific text
         */
        public Builder mustContain(String... required) {
            checks.add(BuiltInChecks.mustContain(required));
            return this;
        }
        
        /**
         * Add check that output must not contain specific text
         */
        public Builder mustNotContain(String... forbidden) {
            checks.add(BuiltInChecks.mustNotContain(forbidden));
            return this;
        }
        
        /**
         * Add check that output must match a regex pattern
         */
        public Builder matchesPattern(String regex) {
            checks.add(BuiltInChecks.matchesPattern(regex));
            return this;
        }
        
        /**
         * Add check that word count is within range
         */
        public Builder wordCount(int min, int max) {
            checks.add(BuiltInChecks.wordCount(min, max));
            return this;
        }
        
        /**
         * Add check that output has at least N lines
         */
        public Builder minLines(int min) {
            checks.add(BuiltInChecks.minLines(min));
            return this;
        }
        
        /**
         * Add check that output looks like JSON
         */
        public Builder validJson() {
            checks.add(BuiltInChecks.validJson());
            return this;
        }
        
        /**
         * Add custom predicate check
         */
        public Builder customCheck(String name, Predicate<String> predicate) {
            checks.add(BuiltInChecks.custom(name, predicate, "Custom check failed"));
            return this;
        }
        
        /**
         * Add custom predicate check with failure message
         */
        public Builder customCheck(String name, Predicate<String> predicate, String failMessage) {
            checks.add(BuiltInChecks.custom(name, predicate, failMessage));
            return this;
        }
        
        /**
         * Add LLM-based quality check
         */
        public Builder llmCheck(String question, double threshold) {
            // withLLM must be called before this method. Otherwise it fails immediately with a
            // NullPointerException.
            Objects.requireNonNull(llmForChecks, "LLM client required for llmCheck. Call withLLM() first.");
            checks.add(BuiltInChecks.llmCheck(llmForChecks, question, threshold));
            return this;
        }

        /**
         * Add custom check
         */
        public Builder check(CriteriaCheck check) {
            checks.add(check);
            return this;
        }

        public CompletionCriteria build() {
            return new CompletionCriteria(this);
        }
    }
}
