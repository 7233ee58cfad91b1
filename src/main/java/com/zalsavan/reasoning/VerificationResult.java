/*
 * Immutable outcome of checking a reasoning chain: a validity flag, a confidence, a list of issues
 * with severities, suggestions, an optional corrected result and a summary. It is made through its
 * Builder or the two factories valid and invalid. The error and warning queries only filter the
 * issue list by severity and never look at the validity flag.
 */
package com.zalsavan.reasoning;

import java.util.List;
import java.util.Optional;

/**
 * Result of verifying a reasoning chain.
 *
 */
@SuppressWarnings({
    "PMD.AvoidStringBufferField",
    "PMD.CloseResource",
    "PMD.AvoidInstantiatingObjectsInLoops",
    "PMD.AvoidCatchingGenericException",
    "PMD.UseEnumCollections",
    "PMD.MissingBreakInSwitch",
    "PMD.AvoidSynchronizedAtMethodLevel",
    "PMD.AvoidLiteralsInIfCondition",
    "PMD.AvoidSynchronizedStatement",
    "PMD.DataflowAnomalyAnalysis",
    "PMD.CommentParagraph",
    "PMD.UseListShouldBeLinked",
    "PMD.CommentSize",
    "PMD.SystemPrintln"
})
public final class VerificationResult {

    private final boolean valid;
    private final double confidence;
    private final List<ReasoningIssue> issues;
    private final List<String> suggestions;
    private final String correctedResult;
    private final String summary;

    private VerificationResult(Builder builder) {
        // valid and issues are set independently, so a result can say valid while holding ERROR
        // issues; hasErrors reads only the issues.
        this.valid = builder.valid;
        this.confidence = builder.confidence;
        // Snapshots of the builder's lists; List.copyOf throws NullPointerException for a null
        // list or null element.
        this.issues = List.copyOf(builder.issues);
        this.suggestions = List.copyOf(builder.suggestions);
        this.correctedResult = builder.correctedResult;
        this.summary = builder.summary;
    }

    public boolean isValid() {
        return valid;
    }

    public double getConfidence() {
        return confidence;
    }

    public List<ReasoningIssue> getIssues() {
        return issues;
    }

    // Same ERROR filter as hasErrors, so hasErrors is true exactly when this list is non-empty.
    public List<ReasoningIssue> getInvalidSteps() {
        return issues.stream()
                .filter(i -> i.severity() == IssueSeverity.ERROR)
                .toList();
    }

    public List<String> getSuggestions() {
        return suggestions;
    }

    public Optional<String> getCorrectedResult() {
        // Empty unless a corrected result was supplied to the builder.
        return Optional.ofNullable(correctedResult);
    }

    public String getSummary() {
        return summary;
    }

    public boolean hasErrors() {
        return issues.stream().anyMatch(i -> i.severity() == IssueSeverity.ERROR);
    }

    public boolean hasWarnings() {
        return issues.stream().anyMatch(i -> i.severity() == IssueSeverity.WARNING);
    }

    public static VerificationResult valid() {
        return builder()
                .valid(true)
                .confidence(1.0)
                .summary("Verification passed")
                .build();
    }

    // The reason becomes the only issue, at ERROR severity, so hasErrors is true and
    // getInvalidSteps returns that one issue; string concatenation turns a null reason into "null"
    // in the summary.
    public static VerificationResult invalid(String reason) {
        return builder()
                .valid(false)
                .confidence(0.0)
                .issues(List.of(new ReasoningIssue(
                        0, reason, IssueSeverity.ERROR)))
                .summary("Verification failed: " + reason)
                .build();
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        // Shows only the issue count, not their severities.
        return String.format("VerificationResult{valid=%s, confidence=%.2f, issues=%d}",
                valid, confidence, issues.size());
    }

    /**
     * Builder for VerificationResult.
     */
    public static final class Builder {
        /**
         * Defaults describe a passing result, so a builder given only issues still reports valid
         * with confidence 1.0.
         */
        private boolean valid = true;
        private double confidence = 1.0;
        private List<ReasoningIssue> issues = List.of();
        private List<String> suggestions = List.of();
        private String correctedResult;
        /**
         * Summary defaults to empty, while the corrected result stays null and maps to an empty
         * Optional.
         */
        private String summary = "";

        private Builder() {
        }

        public Builder valid(boolean valid) {
            this.valid = valid;
            return this;
        }

        public Builder confidence(double confidence) {
            this.confidence = confidence;
            return this;
        }

        public Builder issues(List<ReasoningIssue> issues) {
            this.issues = issues;
            return this;
        }

        public Builder suggestions(List<String> suggestions) {
            this.suggestions = suggestions;
            return this;
        }

        public Builder correctedResult(String correctedResult) {
            this.correctedResult = correctedResult;
            return this;
        }

        public Builder summary(String summary) {
            this.summary = summary;
            return this;
        }

        public VerificationResult build() {
            return new VerificationResult(this);
        }
    }
}
