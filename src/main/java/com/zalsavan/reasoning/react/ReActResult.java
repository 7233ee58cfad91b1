package com.zalsavan.reasoning.react;

import java.time.Duration;
import java.util.List;
import java.util.Objects;

/**
 * ReAct 推理的结果，包含最终答案、推理步骤以及
 * 执行元数据（状态、耗时、LLM 调用次数）。
 */
public final class ReActResult {

    private final String finalAnswer;
    private final List<ReActStep> steps;
    private final ReActStatus status;
    private final Duration duration;
    private final int totalLLMCalls;

    private ReActResult(Builder builder) {
        this.finalAnswer = builder.finalAnswer;
        // Takes a snapshot at build time. A null list or a null element throws
        // NullPointerException.
        this.steps = List.copyOf(builder.steps);
        // The builder defaults to SUCCESS, so a result whose status was never set reports success.
        // An explicit null status throws.
        this.status = Objects.requireNonNull(builder.status, "status");
        // A missing duration is reported as zero, never null.
        this.duration = builder.duration != null ? builder.duration : Duration.ZERO;
        this.totalLLMCalls = builder.totalLLMCalls;
    }

    /**
     * 获取 LLM 推理后的最终答案。
     *
     * @return 最终答案文本，如果未达到最终答案则返回 null
     */
    public String getFinalAnswer() {
        return finalAnswer;
    }

    /**
     * 获取不可变的推理步骤列表。
     *
     * @return 推理步骤
     */
    public List<ReActStep> getSteps() {
        return steps;
    }

    /**
     * 获取所有推理步骤的总数。
     *
     * @return 步骤数
     */
    public int getStepCount() {
        // Counts every recorded step, including the final-answer step and any error step.
        return steps.size();
    }

    /**
     * 获取 ReAct 执行状态。
     *
     * @return 最终状态
     */
    public ReActStatus getStatus() {
        return status;
    }

    /**
     * 获取总执行耗时，包括所有步骤的 LLM 推理时间。
     *
     * @return 执行耗时
     */
    public Duration getDuration() {
        return duration;
    }

    /**
     * 获取总 LLM 调用次数（每个 ReAct 步骤一次）。
     *
     * @return LLM 调用总次数
     */
    public int getTotalLLMCalls() {
        return totalLLMCalls;
    }

    /**
     * 判断 ReAct 执行是否成功完成。
     *
     * @return 如果状态为 SUCCESS 则返回 true
     */
    public boolean isSuccess() {
        return status == ReActStatus.SUCCESS;
    }

    /**
     * 获取完整的推理轨迹，用于调试或可解释性展示。
     *
     * @return 格式化的推理轨迹字符串
     */
    public String getReasoningTrace() {
        StringBuilder sb = new StringBuilder();
        for (ReActStep step : steps) {
            // Separators go only between steps. With two steps and an answer, the trace is "Step
            // 1:\n…\n---\nStep 2:\n…\n---\nFinal Answer: x". With no steps, the trace starts with
            // the separator.
            if (!sb.isEmpty()) {
                sb.append("\n---\n");
            }
            sb.append("Step ").append(step.getStepNumber()).append(":\n");
            sb.append(step.format());
        }
        if (finalAnswer != null) {
            sb.append("\n---\nFinal Answer: ").append(finalAnswer);
        }
        return sb.toString();
    }

    /**
     * 创建构建器。
     *
     * @return 新的构建器实例
     */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return String.format("ReActResult{status=%s, steps=%d, llmCalls=%d, duration=%s}",
                status, steps.size(), totalLLMCalls, duration);
    }

    /**
     * ReActResult 构建器。
     */
    public static final class Builder {
        private String finalAnswer;
        private List<ReActStep> steps = List.of();
        /**
         * SUCCESS is the default, so isSuccess() is true unless another status is set.
         */
        private ReActStatus status = ReActStatus.SUCCESS;
        private Duration duration;
        private int totalLLMCalls;

        private Builder() {
        }

        /**
         * 设置最终答案。
         *
         * @param finalAnswer 最终答案
         * @return 此构建器
         */
        public Builder finalAnswer(String finalAnswer) {
            this.finalAnswer = finalAnswer;
            return this;
        }

        /**
         * 设置推理步骤。
         *
         * @param steps 推理步骤列表
         * @return 此构建器
         */
        public Builder steps(List<ReActStep> steps) {
            // The list is stored as given and copied only when build() is called.
            this.steps = steps;
            return this;
        }

        /**
         * 设置 ReAct 执行状态。
         *
         * @param status 执行状态
         * @return 此构建器
         */
        public Builder status(ReActStatus status) {
            this.status = status;
            return this;
        }

        /**
         * 设置总执行耗时。
         *
         * @param duration 执行耗时
         * @return 此构建器
         */
        public Builder duration(Duration duration) {
            this.duration = duration;
            return this;
        }

        /**
         * 设置总 LLM 调用次数。
         *
         * @param totalLLMCalls LLM 调用次数
         * @return 此构建器
         */
        public Builder totalLLMCalls(int totalLLMCalls) {
            this.totalLLMCalls = totalLLMCalls;
            return this;
        }

        /**
         * 构建 ReActResult 实例。
         *
         * @return 构建好的实例
         */
        public ReActResult build() {
            return new ReActResult(this);
        }
    }
}
