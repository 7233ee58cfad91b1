/*
 * Adapts ReActExecutor to the strategy-handle interface. It turns the context's tool descriptors
 * into an action list for the prompt, runs up to 10 ReAct steps, and packs the answer, status and
 * reasoning trace into a ReasoningResult. Actions the model picks are not executed here: the
 * handler answers every action with the same fixed observation string, so the loop continues as
 * though each tool had replied.
 */
package com.zalsavan.reasoning.integration;

import com.zalsavan.reasoning.ReasoningStrategyHandle;
import com.zalsavan.reasoning.react.ActionHandler;
import com.zalsavan.reasoning.react.ReActExecutor;
import com.zalsavan.reasoning.react.ReActResult;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * ReAct (Reasoning + Acting) 策略句柄。
 */
final class ReActStrategyHandle implements ReasoningStrategyHandle {

    private static final String NAME = "react";

    @Override
    public ReasoningResult reason(String message, ReasoningContext context) {
        Objects.requireNonNull(message, "message cannot be null");
        Objects.requireNonNull(context, "context cannot be null");

        // 构建可用 actions 描述
        String availableActions = buildAvailableActions(context.tools());

        // 创建 ReAct 执行器
        ActionHandler noopHandler = (name, input) -> Optional.of("[Tool execution delegated to Agent]");
        // A new executor is built per call. No stop condition is set, so the loop ends only on a
        // final answer, an exception, the builder's default five-minute timeout, or after 10
        // steps.
        ReActExecutor executor = ReActExecutor.builder()
                .llm(context.llm())
                .actionHandler(noopHandler)
                .availableActions(availableActions)
                .maxSteps(10)
                .build();

        // 执行推理
        ReActResult result = executor.execute(message);

        // 构建元数据
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("strategy", NAME);
        // This counts recorded steps, which can exceed llmCalls. A step whose LLM call threw is
        // still recorded as an error step, but it is not counted as a call.
        metadata.put("steps", result.getStepCount());
        metadata.put("llmCalls", result.getTotalLLMCalls());
        metadata.put("status", result.getStatus().name());
        metadata.put("durationMs", result.getDuration().toMillis());
        // The trace is a single preformatted string with steps separated by "---". It ends with
        // the final answer when there is one.
        metadata.put("reasoningTrace", result.getReasoningTrace());

        // 构建结果
        String answer = result.getFinalAnswer() != null
                ? result.getFinalAnswer()
                : "No final answer reached after " + result.getStepCount() + " steps";

        // Only SUCCESS status maps to success. MAX_STEPS_REACHED, STOPPED, TIMEOUT and ERROR all
        // become failure, carrying either the executor's answer or the step-count fallback text.
        return result.isSuccess()
                ? ReasoningResult.success(answer, Collections.unmodifiableMap(metadata))
                : ReasoningResult.failure(answer, Collections.unmodifiableMap(metadata));
    }

    @Override
    public String name() {
        return NAME;
    }

    /**
     * A null or empty tool list gives a single placeholder line. Otherwise there is one "name:
     * description" line per tool, joined by newlines, and the result fills the prompt's
     * available-actions slot.
     */
    private static String buildAvailableActions(List<Map<String, Object>> tools) {
        if (tools == null || tools.isEmpty()) {
            return "No tools available";
        }
        return tools.stream()
                .map(ReActStrategyHandle::toolLine)
                .collect(Collectors.joining("\n"));
    }

    /**
     * Reads the top-level name and description first. Only when the name is missing does it look
     * in a nested "function" map, which then also supplies the description if the top level lacked
     * one. For example, {function={name=search, description=web}} gives "search: web", and a tool
     * with no name anywhere gives "<unnamed>: ".
     */
    private static String toolLine(Map<String, Object> tool) {
        Object name = tool.get("name");
        Object description = tool.get("description");
        if (name == null) {
            Object fn = tool.get("function");
            if (fn instanceof Map<?, ?> fnMap) {
                name = fnMap.get("name");
                if (description == null) {
                    description = fnMap.get("description");
                }
            }
        }
        return (name != null ? name.toString() : "<unnamed>") + ": " + (description != null ? description.toString() : "");
    }
}
