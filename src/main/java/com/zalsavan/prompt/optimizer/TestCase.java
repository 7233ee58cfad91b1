package com.zalsavan.prompt.optimizer;

import java.util.Objects;

/**
 * A test case for prompt evaluation.
 *
 * <p>Test cases specify an input query and the expected output characteristics.
 * Use with EvaluationCriteria to measure prompt quality.
 *
 * <p>Example:
 * <pre>{@code
 * TestCase tc = new TestCase(
 *     "What is 2+2?",
 *     "The answer is 4",
 *     "math"
 * );
 * }</pre>
 */
public class TestCase {

    /**
     * Holds one evaluation case; input and expectedOutput are never null once constructed, while
     * category may be null.
     */
    private final String input;
    private final String expectedOutput;
    private final String category;
    /**
     * Stored as given with no range check, so zero or negative weights reach whatever does the
     * averaging.
     */
    private final float weight;

    /**
     * Create a test case without a category.
     *
     * @param input the input/query
     * @param expectedOutput expected output or key phrases
     */
    public TestCase(String input, String expectedOutput) {
        // Uses the default weight of 1.0, so cases built without a weight count equally.
        this(input, expectedOutput, null, 1.0F);
    }

    /**
     * Create a test case.
     *
     * @param input the input/query
     * @param expectedOutput expected output or key phrases
     * @param category category for grouped evaluation
     */
    public TestCase(String input, String expectedOutput, String category) {
        this(input, expectedOutput, category, 1.0F);
    }

    /**
     * Create a test case with weight.
     *
     * @param input the input/query
     * @param expectedOutput expected output or key phrases
     * @param category category for grouped evaluation
     * @param weight weight for averaging (higher = more important)
     */
    public TestCase(String input, String expectedOutput, String category, float weight) {
        this.input = Objects.requireNonNull(input, "input required");
        this.expectedOutput = Objects.requireNonNull(expectedOutput, "expectedOutput required");
        // May be null; hasCategory treats null and blank the same way.
        this.category = category;
        this.weight = weight;
    }

    public String getInput() {
        return input;
    }

    public String getExpectedOutput() {
        return expectedOutput;
    }

    public String getCategory() {
        return category;
    }

    public float getWeight() {
        return weight;
    }

    public boolean hasCategory() {
        return category != null && !category.isBlank();
    }

    @Override
    public String toString() {
        // Shows at most the first 30 characters of input, and "..." is appended even when nothing
        // was cut, e.g. "hi" prints input='hi...'.
        return "TestCase{input='" + input.substring(0, Math.min(30, input.length())) + "...'" +
                ", category='" + category + "'" +
                '}';
    }

    /**
     * Builder for complex test cases.
     */
    public static class Builder {
        private String input;
        private String expectedOutput;
        private String category;
        /**
         * Same default as the short constructors; build() throws NullPointerException if input or
         * expectedOutput was never set.
         */
        private float weight = 1.0F;

        public Builder input(String input) {
            this.input = input;
            return this;
        }

        public Builder expectedOutput(String expectedOutput) {
            this.expectedOutput = expectedOutput;
            return this;
        }

        public Builder category(String category) {
            this.category = category;
            return this;
        }

        public Builder weight(float weight) {
            this.weight = weight;
            return this;
        }

        public TestCase build() {
            return new TestCase(input, expectedOutput, category, weight);
        }
    }

    public static Builder builder() {
        return new Builder();
    }
}
