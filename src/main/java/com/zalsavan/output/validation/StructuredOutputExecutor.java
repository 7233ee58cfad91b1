/*
 * Asks the LLM for output in a chosen format, then checks the reply and retries until it is valid.
 * `generate` adds the serializer's format instructions to the prompt and calls the client. It
 * parses the reply into `targetType`, then checks it against every `ValidationRule`. If parsing or
 * validation fails, the next attempt uses a correction prompt instead of the original. Errors from
 * all attempts are collected in order and returned in a `StructuredOutputResult`. Instances are
 * built only through `Builder`, whose fields the private constructor copies once.
 */
package com.zalsavan.output.validation;

import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.output.OutputFormat;
import com.zalsavan.output.OutputSerializer;
import com.zalsavan.output.OutputSerializerRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates structured output from the LLM with automatic validation and retry.
 *
 * @param <T> the expected output type
 */
public final class StructuredOutputExecutor<T> {

    private static final Logger log = LoggerFactory.getLogger(StructuredOutputExecutor.class);
    /**
     * The four %s slots are filled by `buildCorrectionPrompt` in this order: error text, original
     * prompt, format name, format instructions.
     */
    private static final String CORRECTION_TEMPLATE = """
            Your previous response had validation errors:
            %s

            Original request: %s

            Please fix the errors and provide a valid response in %s format.
            %s
            """;

    private final LLMClient llm;
    private final Class<T> targetType;
    private final OutputFormat outputFormat;
    private final List<ValidationRule> rules;
    private final int maxRetries;
    private final String systemPrompt;

    private StructuredOutputExecutor(Builder<T> builder) {
        this.llm = Objects.requireNonNull(builder.llm, "llm is required");
        this.targetType = Objects.requireNonNull(builder.targetType, "targetType is required");
        this.outputFormat = builder.outputFormat;
        // `List.copyOf` detaches the rules from the builder's list and throws on a null list or
        // null elements.
        this.rules = List.copyOf(builder.rules);
        // This counts retries after the first call, so the default of 3 allows up to 4 attempts. A
        // negative value skips the loop and returns a failure with 0 attempts and no errors.
        this.maxRetries = builder.maxRetries;
        this.systemPrompt = builder.systemPrompt;
    }

    /**
     * Generates a structured response from the prompt.
     *
     * @param prompt the user prompt
     * @return the result containing the validated object or error details
     */
    public StructuredOutputResult<T> generate(String prompt) {
        Objects.requireNonNull(prompt, "prompt is required");

        OutputSerializerRegistry registry = OutputSerializerRegistry.getInstance();
        OutputSerializer serializer = registry.getSerializer(outputFormat);
        String formatInstructions = serializer.getFormatInstructions(targetType);

        // A correction prompt always starts again from the original `prompt`, so earlier
        // correction text never piles up across attempts.
        String fullPrompt = prompt + "\n\n" + formatInstructions;
        int attempts = 0;

        List<String> allErrors = new ArrayList<>();

        while (attempts <= maxRetries) {
            // `attempts` is 1-based inside the loop, which matches the "n/max" log format; with
            // `maxRetries` 2 the logs read 1/3, 2/3, 3/3.
            attempts++;
            try {
                ChatResponse response = systemPrompt != null
                        ? llm.chat(fullPrompt, systemPrompt)
                        : llm.chat(fullPrompt);

                String content = response.getContent();

                // Deserialize
                T parsed;
                // A parse failure records the error, switches to a correction prompt and skips
                // validation through `continue`.
                try {
                    parsed = serializer.deserialize(content, targetType);
                } catch (Exception e) {
                    String error = "Parse error: " + e.getMessage();
                    allErrors.add(error);
                    log.debug("Attempt {}/{}: {}", attempts, maxRetries + 1, error);
                    fullPrompt = buildCorrectionPrompt(prompt, error, formatInstructions);
                    continue;
                }

                // Validate
                if (!rules.isEmpty()) {
                    // The parsed object is serialized and read back as a Map so rules can look up
                    // fields by name. This round trip runs only when rules exist.
                    @SuppressWarnings("unchecked")
                    Map<String, Object> dataMap = (Map<String, Object>) serializer.deserialize(
                            serializer.serialize(parsed), Map.class);

                    List<ValidationResult> results = rules.stream()
                            .map(r -> r.validate(dataMap))
                            .toList();
                    ValidationResult combined = ValidationResult.combine(results);

                    // All rule errors from the attempt go into `allErrors`. They are also joined
                    // with "; " into a single string for the correction prompt.
                    if (!combined.valid()) {
                        allErrors.addAll(combined.errors());
                        log.debug("Attempt {}/{}: validation failed: {}", attempts, maxRetries + 1, combined.errors());
                        fullPrompt = buildCorrectionPrompt(prompt, String.join("; ", combined.errors()),
                                formatInstructions);
                        continue;
                    }
                }

                // Success
                return StructuredOutputResult.success(parsed, attempts);

            } catch (Exception e) {
                // This catches failures from the LLM call and from the validation round trip. Here
                // `fullPrompt` is left unchanged, so the next attempt resends the same prompt.
                allErrors.add("Error: " + e.getMessage());
                log.warn("Attempt {}/{} failed: {}", attempts, maxRetries + 1, e.getMessage());
            }
        }

        // Reached only after every attempt fails; when `maxRetries` is 0 or more, `attempts` here
        // equals `maxRetries + 1`.
        return StructuredOutputResult.failure(allErrors, attempts);
    }

    private String buildCorrectionPrompt(String originalPrompt, String errors, String formatInstructions) {
        return String.format(CORRECTION_TEMPLATE, errors, originalPrompt,
                outputFormat.name(), formatInstructions);
    }

    public static <T> Builder<T> builder() {
        return new Builder<>();
    }

    /**
     * Result of a structured output generation attempt.
     */
    public record StructuredOutputResult<T>(
            boolean success,
            T value,
            List<String> errors,
            int attempts
    ) {
        public StructuredOutputResult {
            // A null error list becomes empty; the copy keeps the record's list from changing
            // later.
            errors = errors != null ? List.copyOf(errors) : List.of();
        }

        static <T> StructuredOutputResult<T> success(T value, int attempts) {
            return new StructuredOutputResult<>(true, value, List.of(), attempts);
        }

        static <T> StructuredOutputResult<T> failure(List<String> errors, int attempts) {
            return new StructuredOutputResult<>(false, null, errors, attempts);
        }
    }

    /**
     * Builder for StructuredOutputExecutor.
     */
    public static final class Builder<T> {
        private LLMClient llm;
        private Class<T> targetType;
        /**
         * Defaults: the format is JSON, the rule list is empty, so validation is skipped, and
         * `systemPrompt` is null, so `chat` is called without a system prompt.
         */
        private OutputFormat outputFormat = OutputFormat.JSON;
        private List<ValidationRule> rules = List.of();
        private int maxRetries = 3;
        private String systemPrompt;

        private Builder() {
        }

        public Builder<T> llm(LLMClient llm) {
            this.llm = llm;
            return this;
        }

        public Builder<T> targetType(Class<T> type) {
            this.targetType = type;
            return this;
        }

        public Builder<T> outputFormat(OutputFormat format) {
            this.outputFormat = format;
            return this;
        }

        public Builder<T> rules(List<ValidationRule> rules) {
            this.rules = rules;
            return this;
        }

        public Builder<T> maxRetries(int retries) {
            this.maxRetries = retries;
            return this;
        }

        public Builder<T> systemPrompt(String prompt) {
            this.systemPrompt = prompt;
            return this;
        }

        public StructuredOutputExecutor<T> build() {
            return new StructuredOutputExecutor<>(this);
        }
    }
}
