package com.zalsavan.reasoning;

import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMClient;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Self-Consistency reasoning executor.
 *
 * <p>Self-Consistency improves reasoning accuracy by:</p>
 * <ol>
 *   <li>Generating multiple diverse reasoning paths (with temperature > 0)</li>
 *   <li>Extracting the final answer from each path</li>
 *   <li>Aggregating answers via majority voting or weighted aggregation</li>
 * </ol>
 *
 *
 * @see ConsistencyResult
 */
public final class SelfConsistencyExecutor {

    private static final Logger log = LoggerFactory.getLogger(SelfConsistencyExecutor.class);

    // Chain-of-thought prompt encouraging step-by-step reasoning
    private static final String COT_PROMPT = """
            Think through this problem step by step. Show your reasoning process.
            At the end, clearly state your final answer after "FINAL ANSWER:".
            
            Problem: %s
            """;

    // Pattern to extract final answer from reasoning chains; "3.14" is not cut at its period
    private static final Pattern FINAL_ANSWER_PATTERN = Pattern.compile(
            "(?i)(?:FINAL ANSWER|ANSWER|The answer is|Therefore|Thus)[:\\s]+(.+?)(?:\\.(?=\\s|$)|$)",
            Pattern.MULTILINE);

    private final LLMClient llm;
    private final int numPaths;
    private final Aggregation aggregation;
    private final double baseTemperature;
    private final double temperatureVariance;
    private final Optional<String> systemPrompt;
    private final boolean parallel;
    private final int maxConcurrency;
    private final Duration timeout;

    private SelfConsistencyExecutor(Builder builder) {
        // Only the client is required; every other field has a builder default.
        this.llm = Objects.requireNonNull(builder.llm, "llm is required");
        this.numPaths = builder.numPaths;
        this.aggregation = builder.aggregation;
        this.baseTemperature = builder.baseTemperature;
        this.temperatureVariance = builder.temperatureVariance;
        this.systemPrompt = builder.systemPrompt;
        this.parallel = builder.parallel;
        this.maxConcurrency = builder.maxConcurrency;
        this.timeout = builder.timeout;
    }

    /**
     * Creates a new builder for SelfConsistencyExecutor.
     *
     * @return a new builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Executes chain-of-thought reasoning with self-consistency.
     *
     * <p>Generates {@code numPaths} independent reasoning chains,
     * then aggregates their final answers using the configured aggregation method.</p>
     *
     * @param question the question to answer
     * @return aggregated result with consensus answer and all paths
     * @throws NullPointerException     if question is null
     */
    public ConsistencyResult reason(String question) {
        Objects.requireNonNull(question, "question is required");
        
        log.debug("Starting self-consistency reasoning with {} paths for: {}", numPaths, question);

        List<ReasoningPath> paths;
        if (parallel) {
            paths = executeParallel(question);
        } else {
            paths = executeSequential(question);
        }

        return aggregate(paths);
    }

    /**
     * Executes reasoning paths sequentially.
     */
    private List<ReasoningPath> executeSequential(String question) {
        List<ReasoningPath> paths = new ArrayList<>();
        String prompt = String.format(COT_PROMPT, question);

        // A failed call is logged and skipped, so fewer than numPaths paths may come back. pathId
        // keeps the loop index, which can leave gaps.
        for (int i = 0; i < numPaths; i++) {
            float temp = calculateTemperature(i);
            Instant start = Instant.now();

            try {
                ChatResponse response = llm.chat(prompt, systemPrompt, Optional.empty(), Optional.empty(), temp);
                
                String reasoning = response.getContent();
                String answer = extractAnswer(reasoning);
                
                ReasoningPath path = ReasoningPath.builder()
                        .pathId(i)
                        .reasoningChain(reasoning)
                        .extractedAnswer(answer)
                        .temperature(temp)
                        .tokenCount(estimateTokens(reasoning))
                        .duration(Duration.between(start, Instant.now()))
                        .build();
                
                paths.add(path);
                log.debug("Path {} completed: answer='{}', temp={}", i, answer, temp);

            } catch (Exception e) {
                log.warn("Path {} failed: {}", i, e.getMessage());
            }
        }

        return paths;
    }

    /**
     * Executes reasoning paths in parallel.
     */
    private List<ReasoningPath> executeParallel(String question) {
        // A fresh pool is created per call and shut down in finally. Its size never exceeds
        // numPaths, and both bounds are at least 1 by the builder checks.
        ExecutorService executor = Executors.newFixedThreadPool(Math.min(maxConcurrency, numPaths));
        
        String prompt = String.format(COT_PROMPT, question);
        List<CompletableFuture<ReasoningPath>> futures = new ArrayList<>();

        try {
            for (int i = 0; i < numPaths; i++) {
                int pathId = i;
                // The temperature is computed on the calling thread; pathId and temp are captured
                // by the task.
                float temp = calculateTemperature(i);

                CompletableFuture<ReasoningPath> future = CompletableFuture.supplyAsync(() -> {
                    Instant start = Instant.now();
                    ChatResponse response = llm.chat(prompt, systemPrompt, Optional.empty(), Optional.empty(), temp);
                    
                    String reasoning = response.getContent();
                    String answer = extractAnswer(reasoning);
                    
                    return ReasoningPath.builder()
                            .pathId(pathId)
                            .reasoningChain(reasoning)
                            .extractedAnswer(answer)
                            .temperature(temp)
                            .tokenCount(estimateTokens(reasoning))
                            .duration(Duration.between(start, Instant.now()))
                            .build();
                }, executor);

                futures.add(future);
            }

            // Wait for all to complete
            CompletableFuture<Void> allOf = CompletableFuture.allOf(
                    futures.toArray(new CompletableFuture[0]));

            try {
                // The timeout covers all paths together, not each one. On timeout the unfinished
                // tasks keep running, and only finished ones are collected below.
                allOf.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                log.warn("Some reasoning paths timed out after {}", timeout);
            } catch (ExecutionException e) {
                // Failed paths are skipped below; the successful ones are kept
                log.warn("Some reasoning paths failed: {}", e.getMessage());
            }

            // Collect completed results
            return futures.stream()
                    .filter(f -> f.isDone() && !f.isCompletedExceptionally())
                    .map(f -> {
                        try {
                            return f.get();
                        } catch (Exception e) {
                            return null;
                        }
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());

        } catch (Exception e) {
            log.error("Parallel execution failed", e);
            if (e instanceof InterruptedException) {
                // Restores the interrupt flag, so callers can see the interruption.
                Thread.currentThread().interrupt();
            }
            return List.of();
        } finally {
            executor.shutdown();
            try {
                // Running calls get 10 seconds to finish before they are interrupted.
                if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException ie) {
                executor.shutdownNow();
                // Restores the interrupt flag that was cleared when the exception was caught.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Calculates temperature for a given path index.
     * First path uses base temperature, subsequent paths vary.
     */
    private float calculateTemperature(int pathIndex) {
        if (pathIndex == 0) {
            return (float) baseTemperature;
        }
        // Vary temperature for diversity
        double variance = ((pathIndex % 2 == 0) ? 1 : -1) * temperatureVariance * (pathIndex / 2.0);
        return (float) Math.max(0.1, Math.min(2.0, baseTemperature + variance));
    }

    /**
     * Extracts the final answer from a reasoning chain.
     *
     * <p>Uses multiple strategies:
     * <ol>
     *   <li>Look for "FINAL ANSWER:" prefix</li>
     *   <li>Look for "The answer is" or similar phrases</li>
     *   <li>Use the last line</li>
     * </ol>
     */
    private String extractAnswer(String reasoning) {
        // An empty answer gets no vote in aggregate.
        if (reasoning == null || reasoning.isBlank()) {
            return "";
        }

        // Try pattern matching
        Matcher matcher = FINAL_ANSWER_PATTERN.matcher(reasoning);
        // MULTILINE lets $ match at each line end, and the lazy group stops at the first period
        // that ends a sentence, so "FINAL ANSWER: 42." yields "42". The last keyword in the text
        // wins, so an earlier "Therefore ..." step gives way to the closing "FINAL ANSWER:".
        String lastAnswer = null;
        while (matcher.find()) {
            lastAnswer = matcher.group(1);
        }
        if (lastAnswer != null) {
            return normalizeAnswer(lastAnswer);
        }

        // Fall back to last line
        String[] lines = reasoning.strip().split("\n");
        if (lines.length > 0) {
            return normalizeAnswer(lines[lines.length - 1]);
        }

        return "";
    }

    /**
     * Normalizes an answer for comparison.
     */
    private String normalizeAnswer(String answer) {
        if (answer == null) {
            return "";
        }
        // Only one trailing punctuation mark is removed, and case is folded, so "Paris." and
        // "paris" vote together.
        return answer.strip()
                .replaceAll("[.,!?;:]$", "") // Remove trailing punctuation
                .toLowerCase(Locale.ROOT)
                .trim();
    }

    /**
     * Aggregates multiple reasoning paths according to the configured strategy.
     */
    private ConsistencyResult aggregate(List<ReasoningPath> paths) {
        // With no paths the result has an empty answer, confidence 0 and empty counts.
        if (paths.isEmpty()) {
            return ConsistencyResult.builder()
                    .consensusAnswer("")
                    .confidence(0.0)
                    .allPaths(paths)
                    .answerCounts(Map.of())
                    .totalPaths(0)
                    .build();
        }

        // Count answers
        Map<String, Integer> answerCounts = new HashMap<>();
        for (ReasoningPath path : paths) {
            String answer = path.getExtractedAnswer();
            // Blank answers get no vote but still count in paths.size(). With 5 paths, 3 of them
            // saying "42" and one blank, majority confidence is 3/5 = 0.6.
            if (!answer.isBlank()) {
                answerCounts.merge(answer, 1, Integer::sum);
            }
        }

        String consensusAnswer = "";
        double confidence = 0.0;

        switch (aggregation) {
            case MAJORITY_VOTE -> {
                // On a tie the winner is whichever entry HashMap iteration meets first, which does
                // not follow path order.
                consensusAnswer = answerCounts.entrySet().stream()
                        .max(Map.Entry.comparingByValue())
                        .map(Map.Entry::getKey)
                        .orElse("");
                int majorityCount = answerCounts.getOrDefault(consensusAnswer, 0);
                confidence = (double) majorityCount / paths.size();
            }

            case UNANIMOUS -> {
                // Only non-blank answers are counted, so blank paths do not break unanimity. Any
                // disagreement leaves an empty answer with confidence 0.
                if (answerCounts.size() == 1) {
                    consensusAnswer = answerCounts.keySet().iterator().next();
                    confidence = 1.0;
                }
            }

            case WEIGHTED_VOTE -> {
                // Weight by reasoning chain length
                Map<String, Double> weightedScores = new HashMap<>();
                for (ReasoningPath path : paths) {
                    String answer = path.getExtractedAnswer();
                    if (!answer.isBlank()) {
                        // log1p damps length: a 100-character chain weighs about 4.6 and a
                        // 1000-character chain about 6.9. Unlike the vote counts, confidence here
                        // is relative to the weight of non-blank paths only.
                        double weight = Math.log1p(path.getReasoningChain().length());
                        weightedScores.merge(answer, weight, Double::sum);
                    }
                }
                consensusAnswer = weightedScores.entrySet().stream()
                        .max(Map.Entry.comparingByValue())
                        .map(Map.Entry::getKey)
                        .orElse("");
                double totalWeight = weightedScores.values().stream().mapToDouble(d -> d).sum();
                confidence = totalWeight > 0 
                        ? weightedScores.getOrDefault(consensusAnswer, 0.0) / totalWeight 
                        : 0.0;
            }

            case THRESHOLD -> {
                // This is a strict majority of all paths, blank ones included: 5 paths need 3, and
                // 4 paths also need 3. At most one answer can reach it, so findFirst does not
                // depend on map order.
                int threshold = (paths.size() / 2) + 1;
                consensusAnswer = answerCounts.entrySet().stream()
                        .filter(e -> e.getValue() >= threshold)
                        .findFirst()
                        .map(Map.Entry::getKey)
                        .orElse("");
                // When no answer reaches the threshold the key is "", which is never counted, so
                // confidence is 0.
                confidence = (double) answerCounts.getOrDefault(consensusAnswer, 0) / paths.size();
            }

            case LLM_SYNTHESIS -> {
                consensusAnswer = synthesizeWithLLM(paths);
                // The confidence here is fixed. An exception from the synthesis call is not caught
                // and propagates out of reason().
                confidence = 0.8;
            }
        }

        return ConsistencyResult.builder()
                .consensusAnswer(consensusAnswer)
                .confidence(confidence)
                .allPaths(paths)
                .answerCounts(answerCounts)
                .totalPaths(paths.size())
                .build();
    }

    /**
     * Synthesizes a final answer using the LLM to analyze all reasoning paths.
     */
    private String synthesizeWithLLM(List<ReasoningPath> paths) {
        StringBuilder promptBuilder = new StringBuilder();
        promptBuilder.append("Multiple reasoning attempts were made. Here are the answers:\n\n");

        for (ReasoningPath path : paths) {
            // pathId is shown 1-based.
            promptBuilder.append(String.format("Attempt %d (temp=%.2f): %s\n",
                    path.getPathId() + 1, 
                    path.getTemperature(),
                    path.getExtractedAnswer()));
        }

        promptBuilder.append("\nBased on these attempts, what is the most likely correct answer? ");
        promptBuilder.append("Respond with just the answer, nothing else.");

        ChatResponse response = llm.chat(promptBuilder.toString());
        // Normalized the same way as extracted answers, so its form matches theirs.
        return normalizeAnswer(response.getContent());
    }

    /**
     * Estimates token count for a string.
     */
    private int estimateTokens(String text) {
        return TokenEstimator.estimate(text);
    }

    // ─────────────────────────────────────────────────────────────────
    // Builder
    // ─────────────────────────────────────────────────────────────────

    /**
     * Builder for SelfConsistencyExecutor.
     */
    public static final class Builder {
        private LLMClient llm;
        private int numPaths = 5;
        private Aggregation aggregation = Aggregation.MAJORITY_VOTE;
        private double baseTemperature = 0.7;
        private double temperatureVariance = 0.1;
        private Optional<String> systemPrompt = Optional.empty();
        private boolean parallel = true;
        private int maxConcurrency = 5;
        private Duration timeout = Duration.ofMinutes(5);

        private Builder() {}

        /** Sets the LLM client (required). */
        public Builder llm(LLMClient llm) {
            this.llm = llm;
            return this;
        }

        /** Sets the number of reasoning paths to generate. */
        public Builder numPaths(int numPaths) {
            if (numPaths < 1) {
                throw new IllegalArgumentException("numPaths must be >= 1");
            }
            this.numPaths = numPaths;
            return this;
        }

        /** Sets the aggregation strategy. */
        public Builder aggregation(Aggregation aggregation) {
            this.aggregation = aggregation;
            return this;
        }

        /** Sets the base temperature for generation. */
        public Builder baseTemperature(double temperature) {
            this.baseTemperature = temperature;
            return this;
        }

        /** Sets the temperature variance between paths. */
        public Builder temperatureVariance(double variance) {
            this.temperatureVariance = variance;
            return this;
        }

        /** Sets an optional system prompt. */
        public Builder systemPrompt(String systemPrompt) {
            // null clears a system prompt set earlier.
            this.systemPrompt = Optional.ofNullable(systemPrompt);
            return this;
        }

        /** Enables/disables parallel execution. */
        public Builder parallel(boolean parallel) {
            this.parallel = parallel;
            return this;
        }

        /** Sets maximum concurrency for parallel execution. */
        public Builder maxConcurrency(int maxConcurrency) {
            if (maxConcurrency <= 0)
                throw new IllegalArgumentException("maxConcurrency must be > 0, got: " + maxConcurrency);
            this.maxConcurrency = maxConcurrency;
            return this;
        }

        /** Sets the overall timeout for all reasoning paths. */
        public Builder timeout(Duration timeout) {
            this.timeout = timeout;
            return this;
        }

        /**
         * Builds the SelfConsistencyExecutor.
         *
         * @return configured executor
         */
        public SelfConsistencyExecutor build() {
            return new SelfConsistencyExecutor(this);
        }
    }
}
