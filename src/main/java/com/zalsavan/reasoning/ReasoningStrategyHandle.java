package com.zalsavan.reasoning;

import com.zalsavan.llm.LLMClient;

import java.util.List;
import java.util.Map;

/**
 * A reasoning strategy that can be chosen by name and run on a message.
 */
public interface ReasoningStrategyHandle {

    /**
     * Reason about a message with the context's LLM and tools.
     */
    ReasoningResult reason(String message, ReasoningContext context);

    /**
     * The strategy's name, e.g. "react".
     */
    String name();

    /**
     * Creates strategy handles by name.
     */
    interface Factory {
        /**
         * @throws IllegalArgumentException for an unknown name
         */
        ReasoningStrategyHandle create(String strategyName);
    }

    /**
     * What a strategy needs to run: the LLM and the tools it may name (may be null or empty).
     */
    record ReasoningContext(LLMClient llm, List<Map<String, Object>> tools) {}

    /**
     * The outcome of a strategy: whether it succeeded, its answer (also on failure) and metadata.
     */
    record ReasoningResult(boolean success, String answer, Map<String, Object> metadata) {

        public static ReasoningResult success(String answer, Map<String, Object> metadata) {
            return new ReasoningResult(true, answer, metadata);
        }

        public static ReasoningResult failure(String answer, Map<String, Object> metadata) {
            return new ReasoningResult(false, answer, metadata);
        }
    }
}
