/*
 * Answers a message by self-consistency: it samples five reasoning paths from the context's LLM
 * and keeps the answer chosen by majority vote. The consensus answer is returned with metadata on
 * confidence, path count, unanimity and the per-answer counts behind the vote.
 */
package com.zalsavan.reasoning.integration;

import com.zalsavan.reasoning.Aggregation;
import com.zalsavan.reasoning.ConsistencyResult;
import com.zalsavan.reasoning.ReasoningStrategyHandle;
import com.zalsavan.reasoning.SelfConsistencyExecutor;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Self-Consistency (自一致性) 策略句柄。
 */
final class SelfConsistencyStrategyHandle implements ReasoningStrategyHandle {

    private static final String NAME = "self-consistency";

    @Override
    public ReasoningResult reason(String message, ReasoningContext context) {
        // The nulls are rejected before the executor is built, so a bad call never reaches the
        // LLM.
        Objects.requireNonNull(message, "message cannot be null");
        Objects.requireNonNull(context, "context cannot be null");

        // 创建 Self-Consistency 执行器
        SelfConsistencyExecutor executor = SelfConsistencyExecutor.builder()
                .llm(context.llm())
                .numPaths(5)
                .aggregation(Aggregation.MAJORITY_VOTE)
                .build();

        // 执行推理
        ConsistencyResult result = executor.reason(message);

        // 构建元数据
        Map<String, Object> metadata = new LinkedHashMap<>();
        // Insertion order is preserved, with "strategy" first. answerCounts is stored as the
        // object the result returns, placed directly into the map.
        metadata.put("strategy", NAME);
        metadata.put("confidence", result.getConfidence());
        metadata.put("totalPaths", result.getTotalPaths());
        metadata.put("unanimous", result.isUnanimous());
        metadata.put("answerCounts", result.getAnswerCounts());

        // 构建结果 - Self-Consistency 总是 success
        return ReasoningResult.success(
                result.getConsensusAnswer(),
                Collections.unmodifiableMap(metadata));
    }

    @Override
    public String name() {
        return NAME;
    }
}
