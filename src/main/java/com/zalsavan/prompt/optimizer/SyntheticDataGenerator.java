package com.zalsavan.prompt.optimizer;

import com.zalsavan.llm.LLMClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Generates synthetic test data for prompt evaluation.
 *
 * <p>Creates diverse input-output examples to test:
 * - Edge cases and corner cases
 * - Normal input distributions
 * - Domain-specific scenarios
 *
 * <p>Example:
 * <pre>{@code
 * SyntheticDataGenerator generator = new SyntheticDataGenerator(llmClient);
 *
 * List<TestCase> testCases = generator.generate(
 *     "Solve the math problem",
 *     10,
 *     GenerationSpec.balanced()
 * );
 *
 * for (TestCase tc : testCases) {
 *     System.out.println("Input: " + tc.getInput());
 *     System.out.println("Expected: " + tc.getExpectedOutput());
 * }
 * }</pre>
 *
 * @see TestCase
 * @see PromptOptimizer
 */
public class SyntheticDataGenerator {

    /**
     * Three slots in order: count (%d), task, requirements. A literal percent sign here must be
     * written %%; the "30%" in the requirements is safe because it arrives as an argument.
     */
    private static final String GENERATION_PROMPT = """
            Generate %d test cases for the following task:
            Task: %s
            
            For each test case, provide:
            INPUT: [example input]
            EXPECTED: [expected output]
            CATEGORY: [normal|edge_case|corner_case]
            
            Requirements:
            %s
            
            Generate diverse examples covering different scenarios.
            """;

    /**
     * Labels match in any case, and values may span lines. Each case needs INPUT, EXPECTED and
     * CATEGORY in that order; a block without CATEGORY is swallowed into the next block's expected
     * text. CATEGORY takes word characters only, so "edge-case" is read as "edge".
     */
    private static final Pattern TEST_CASE_PATTERN = Pattern.compile(
            "INPUT:\\s*(.+?)\\s*EXPECTED:\\s*(.+?)\\s*CATEGORY:\\s*(\\w+)",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE
    );

    private final LLMClient llmClient;

    public SyntheticDataGenerator(LLMClient llmClient) {
        this.llmClient = Objects.requireNonNull(llmClient, "llmClient required");
    }

    /**
     * Generates test cases for a task.
     *
     * @param taskDescription description of the task
     * @param count number of test cases to generate
     * @return list of generated test cases
     */
    public List<TestCase> generate(String taskDescription, int count) {
        return generate(taskDescription, count, GenerationSpec.balanced());
    }

    /**
     * Generates test cases with specific configuration.
     *
     * @param taskDescription description of the task
     * @param count number of test cases to generate
     * @param config generation configuration
     * @return list of generated test cases
     */
    public List<TestCase> generate(String taskDescription, int count, GenerationSpec config) {
        Objects.requireNonNull(taskDescription, "taskDescription required");

        // A count of 0 or less returns an immutable empty list without calling the LLM.
        if (count <= 0) {
            return List.of();
        }

        // config must be non-null; it is only touched after the count check.
        String requirements = buildRequirements(config);
        String prompt = String.format(GENERATION_PROMPT,
                count, taskDescription, requirements);

        String response = llmClient.chat(prompt).getContent();
        // The number of cases parsed can differ from count, and nothing enforces it. A reply
        // without the labels yields an empty list.
        return parseTestCases(response);
    }

    /**
     * Generates test cases focused on edge cases.
     */
    public List<TestCase> generateEdgeCases(String taskDescription, int count) {
        return generate(taskDescription, count, GenerationSpec.edgeCaseFocused());
    }

    /**
     * Generates a golden dataset (high-quality examples).
     */
    public List<TestCase> generateGoldenDataset(String taskDescription, int count) {
        return generate(taskDescription, count, GenerationSpec.goldenDataset());
    }

    /**
     * simple() sets no flags, leaving the Requirements section empty.
     */
    private String buildRequirements(GenerationSpec config) {
        StringBuilder sb = new StringBuilder();

        if (config.includeEdgeCases()) {
            sb.append("- Include at least 30% edge cases\n");
        }

        if (config.includeCornerCases()) {
            sb.append("- Include corner cases (empty input, very long input, special characters)\n");
        }

        if (config.requireDiversity()) {
            sb.append("- Ensure high diversity in inputs\n");
        }

        if (config.isGoldenDataset()) {
            sb.append("- Focus on high-quality, unambiguous examples\n");
            sb.append("- Use clear, representative inputs\n");
        }

        return sb.toString();
    }

    private List<TestCase> parseTestCases(String response) {
        List<TestCase> testCases = new ArrayList<>();
        Matcher matcher = TEST_CASE_PATTERN.matcher(response);

        while (matcher.find()) {
            // Values are only trimmed, so brackets copied from the template are kept.
            String input = matcher.group(1).trim();
            String expected = matcher.group(2).trim();
            // Lowercased so the weight lookup ignores the model's casing.
            String category = matcher.group(3).trim().toLowerCase(Locale.ROOT);

            testCases.add(TestCase.builder()
                    .input(input)
                    .expectedOutput(expected)
                    .category(category)
                    .weight(getCategoryWeight(category))
                    .build());
        }

        return testCases;
    }

    /**
     * Corner cases weigh 2.0 and edge cases 1.5; "normal" and any unknown category get 1.0.
     */
    private float getCategoryWeight(String category) {
        return switch (category) {
            case "edge_case" -> 1.5f;
            case "corner_case" -> 2.0f;
            default -> 1.0f;
        };
    }

    /**
     * Configuration for test case generation.
     */
    public static class GenerationSpec {
        private final boolean includeEdgeCases;
        private final boolean includeCornerCases;
        private final boolean requireDiversity;
        private final boolean isGoldenDataset;

        /**
         * Flag order: edge cases, corner cases, diversity, golden dataset.
         */
        private GenerationSpec(boolean includeEdgeCases, boolean includeCornerCases,
                              boolean requireDiversity, boolean isGoldenDataset) {
            this.includeEdgeCases = includeEdgeCases;
            this.includeCornerCases = includeCornerCases;
            this.requireDiversity = requireDiversity;
            this.isGoldenDataset = isGoldenDataset;
        }

        public static GenerationSpec balanced() {
            return new GenerationSpec(true, true, true, false);
        }

        public static GenerationSpec edgeCaseFocused() {
            return new GenerationSpec(true, true, false, false);
        }

        public static GenerationSpec goldenDataset() {
            return new GenerationSpec(false, false, true, true);
        }

        public static GenerationSpec simple() {
            return new GenerationSpec(false, false, false, false);
        }

        public boolean includeEdgeCases() { return includeEdgeCases; }
        public boolean includeCornerCases() { return includeCornerCases; }
        public boolean requireDiversity() { return requireDiversity; }
        public boolean isGoldenDataset() { return isGoldenDataset; }
    }
}
