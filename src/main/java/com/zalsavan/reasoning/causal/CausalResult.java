package com.zalsavan.reasoning.causal;

import java.util.Objects;

/**
 * 因果推理结果。Causal reasoning result.
 *
 * @param queryType  query type / 查询类型
 * @param answer     answer / 答案
 * @param reasoning  reasoning chain / 推理链
 * @param confidence confidence in [0, 1] / 置信度 [0, 1]
 */
public record CausalResult(
        CausalQueryType queryType,
        String answer,
        String reasoning,
        double confidence
) {
    /**
     * Only queryType and answer are required. Reasoning may be null, and confidence is not
     * range-checked here.
     */
    public CausalResult {
        Objects.requireNonNull(queryType);
        Objects.requireNonNull(answer);
    }
}
