/*
 * Explores a message as a Tree of Thoughts, with branches scored by an LLM-backed evaluator, depth
 * capped at 4 and a beam width of 3. The best path text becomes the answer. Success needs both
 * non-empty text and result.hasSolution(); otherwise a failure is returned carrying the path or a
 * fixed message.
 */
package com.zalsavan.reasoning.integration;

import com.zalsavan.reasoning.BranchEvaluator;
import com.zalsavan.reasoning.ReasoningStrategyHandle;
import com.zalsavan.reasoning.ToTResult;
import com.zalsavan.reasoning.TreeOfThoughtsExecutor;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * ToT (Tree of Thoughts) 策略句柄。
 */
final class ToTStrategyHandle implements ReasoningStrategyHandle {

    private static final String NAME = "tot";

    @Override
    public ReasoningResult reason(String message, ReasoningContext context) {
        // Arguments are validated before any evaluator or executor exists, so no LLM call happens
        // on a null.
        Objects.requireNonNull(message, "message cannot be null");
        Objects.requireNonNull(context, "context cannot be null");

        // 创建评估器
        BranchEvaluator evaluator = BranchEvaluator.llm(context.llm());

        // 创建 ToT 执行器
        TreeOfThoughtsExecutor executor = TreeOfThoughtsExecutor.builder()
                .llm(context.llm())
                .evaluator(evaluator)
                .maxDepth(4)
                .beamWidth(3)
                .build();

        // 执行推理
        ToTResult result = executor.explore(message);

        // 构建元数据
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("strategy", NAME);
        metadata.put("totalNodes", result.getTotalNodes());
        metadata.put("prunedNodes", result.getPrunedNodes());
        // This records the depth actually reached during search, which can be below the configured
        // cap of 4.
        metadata.put("maxDepth", result.getMaxDepthReached());
        metadata.put("bestScore", result.getBestScore());
        metadata.put("durationMs", result.getDuration().toMillis());

        // 构建结果
        String answer = result.getBestPath();
        // A non-empty path without a solution is still returned as the failure text, so the
        // partial reasoning is kept. A null or empty path falls through to the fixed message.
        if (answer != null && !answer.isEmpty()) {
            return result.hasSolution()
                    ? ReasoningResult.success(answer, Collections.unmodifiableMap(metadata))
                    : ReasoningResult.failure(answer, Collections.unmodifiableMap(metadata));
        }

        return ReasoningResult.failure("No solution found", Collections.unmodifiableMap(metadata));
    }

    @Override
    public String name() {
        return NAME;
    }
}
