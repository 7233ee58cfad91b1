/*
 * Runs Graph of Thoughts exploration on a message, using an executor configured with generate,
 * aggregate and refine operations, at most 15 nodes, and an evaluator that scores with the
 * context's LLM. The outcome becomes a ReasoningResult whose metadata records node count, merge
 * count, best score and duration. An aggregated insight is preferred as the answer. Success
 * requires non-empty answer text and result.hasSolution() being true.
 */
package com.zalsavan.reasoning.integration;

import com.zalsavan.reasoning.BranchEvaluator;
import com.zalsavan.reasoning.ReasoningStrategyHandle;
import com.zalsavan.reasoning.got.GoTOperation;
import com.zalsavan.reasoning.got.GoTResult;
import com.zalsavan.reasoning.got.GraphOfThoughtsExecutor;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * GoT (Graph of Thoughts) 策略句柄。
 */
final class GoTStrategyHandle implements ReasoningStrategyHandle {

    private static final String NAME = "got";

    @Override
    public ReasoningResult reason(String message, ReasoningContext context) {
        // Both arguments are checked before the evaluator and executor are built, so a null
        // argument fails before any LLM work starts.
        Objects.requireNonNull(message, "message cannot be null");
        Objects.requireNonNull(context, "context cannot be null");

        // 创建评估器
        BranchEvaluator evaluator = BranchEvaluator.llm(context.llm());

        // 创建 GoT 执行器
        GraphOfThoughtsExecutor executor = GraphOfThoughtsExecutor.builder()
                .llm(context.llm())
                .evaluator(evaluator)
                .operations(List.of(
                        GoTOperation.GENERATE,
                        GoTOperation.AGGREGATE,
                        GoTOperation.REFINE))
                .maxNodes(15)
                .build();

        // 执行推理
        GoTResult result = executor.explore(message);

        // 构建元数据
        Map<String, Object> metadata = new LinkedHashMap<>();
        // LinkedHashMap keeps insertion order, so "strategy" is always the first metadata key.
        metadata.put("strategy", NAME);
        metadata.put("totalNodes", result.totalNodes());
        metadata.put("mergeCount", result.mergeCount());
        metadata.put("bestScore", result.getBestScore());
        // Duration is stored as milliseconds, a plain long, rather than as a Duration object.
        metadata.put("durationMs", result.duration().toMillis());

        // 构建结果
        String answer = result.aggregatedInsight() != null && !result.aggregatedInsight().isEmpty()
                ? result.aggregatedInsight()
                : result.getBestThought();
        // When the aggregated insight is null or empty, the answer falls back to the best single
        // thought. For example, an aggregated insight of "" with a best thought of "x" gives "x".
        // Non-empty text without a solution is still returned, but as a failure.
        if (answer != null && !answer.isEmpty()) {
            return result.hasSolution()
                    ? ReasoningResult.success(answer, Collections.unmodifiableMap(metadata))
                    : ReasoningResult.failure(answer, Collections.unmodifiableMap(metadata));
        }

        // Reached only when neither the aggregated insight nor the best thought gives non-empty
        // text.
        return ReasoningResult.failure("No solution found", Collections.unmodifiableMap(metadata));
    }

    @Override
    public String name() {
        return NAME;
    }
}
