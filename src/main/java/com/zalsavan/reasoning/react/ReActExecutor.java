/*
 * Runs a ReAct loop. Each step sends one user message plus the growing conversation history to the
 * LLM, then parses the reply with regular expressions for a Final Answer or for Thought, Action
 * and Action Input. Any action goes to the ActionHandler, and its observation is appended to the
 * history as a user turn. The loop ends on a final answer, a stop condition, an exception, the
 * overall timeout or maxSteps, and its steps, status, call count and duration go into a
 * ReActResult. All per-run state lives in locals of execute, so separate calls share no history.
 */
package com.zalsavan.reasoning.react;

import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMClient;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ReAct（Reasoning + Acting）执行器。<br>
 * <p>
 * ReAct 是一种将推理和行动交错进行的范式，LLM 交替生成
 * 推理步骤（Thought）和动作步骤（Action），从环境中获取反馈
 * （Observation）。
 * <p>
 * 使用示例：
 * <pre>{@code
 * ReActExecutor executor = ReActExecutor.builder()
 *     .llm(llmClient)
 *     .actionHandler((action, input) -> {
 *         if ("search".equals(action)) {
 *             return Optional.of("Search results for: " + input);
 *         }
 *         return Optional.empty();
 *     })
 *     .availableActions("search: For finding information on the web\ncalculate: For math calculations")
 *     .maxSteps(10)
 *     .build();
 *
 * ReActResult result = executor.execute("What is the population of France times 2?");
 * System.out.println(result.getFinalAnswer());
 * }</pre>
 */
public final class ReActExecutor {

    private static final Logger log = LoggerFactory.getLogger(ReActExecutor.class);

    /**
     * 从 LLM 输出中提取 Thought 的正则表达式。
     * 支持多行推理文本，包含 Chain-of-Thought 步骤。
     */
    private static final Pattern THOUGHT_PATTERN =
            Pattern.compile("Thought\\s*\\d*\\s*:\\s*(.+?)(?=\\nAction[:\\s]|\\nFinal Answer|$)",
                            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    /**
     * 从 LLM 输出中提取 Action 的正则表达式。
     * 匹配 "Action:" 后跟动作名称，但不匹配 "Action Input:"。
     */
    private static final Pattern ACTION_PATTERN =
            Pattern.compile("(?:^|\\n)Action\\s*\\d*\\s*:\\s*(?!Input)(.+?)(?=\\n|$)", Pattern.CASE_INSENSITIVE);

    /**
     * 从 LLM 输出中提取 Action 输入的正则表达式。
     */
    private static final Pattern ACTION_INPUT_PATTERN =
            Pattern.compile("Action\\s*Input\\s*\\d*\\s*:\\s*(.+?)"
                            + "(?=\\n(?:Observation|Thought|Action|Final\\s*Answer)|$)",
                            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    /**
     * 最终答案 pattern.
     */
    private static final Pattern FINAL_ANSWER_PATTERN =
            Pattern.compile("Final\\s*Answer\\s*:\\s*(.*)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    // 默认结构化 Prompt 模板
    private static final String STRUCTURED_SYSTEM_PROMPT = """
            You are a reasoning agent that solves problems step by step using the ReAct framework.

            Available actions: %s

            For each step, you MUST use this exact format:

            Thought: [your reasoning about what to do next]
            Action: [the action name to take]
            Action Input: [the input for the action]

            When you have enough information to answer, use:

            Thought: [your final reasoning]
            Final Answer: [your complete answer]

            Important rules:
            - Always start with a Thought
            - Only use one Action per step
            - Wait for the Observation before continuing
            - When you have the answer, use "Final Answer:" (not an Action)
            """;

    // 自由格式系统提示
    private static final String FREE_FORM_SYSTEM_PROMPT = """
            You are a reasoning agent. Think step by step about the problem.

            Available actions: %s

            When you want to take an action, write:
            Action: [action name]
            Action Input: [input]

            When you have the final answer, write:
            Final Answer: [your answer]
            """;

    // 观察结果格式模板
    private static final String OBSERVATION_TEMPLATE = """

            Observation: %s
            """;

    private final LLMClient llm;
    private final ActionHandler actionHandler;
    /**
     * Upper bound on loop iterations. The builder guarantees it is at least 1.
     */
    private final int maxSteps;
    private final ThoughtFormat thoughtFormat;
    /**
     * May be null, meaning no custom stop check runs.
     */
    private final StopCondition stopCondition;
    /**
     * Compared against elapsed time only at the start of each step, never during an LLM call.
     */
    private final Duration timeout;
    private final String availableActions;
    private final String systemPromptOverride;

    /**
     * llm and actionHandler are the only required settings, and a missing one fails here when
     * build() is called, not at the builder setter.
     */
    private ReActExecutor(Builder builder) {
        this.llm = Objects.requireNonNull(builder.llm, "llm is required");
        this.actionHandler = Objects.requireNonNull(builder.actionHandler, "actionHandler is required");
        this.maxSteps = builder.maxSteps;
        this.thoughtFormat = builder.thoughtFormat;
        this.stopCondition = builder.stopCondition;
        this.timeout = builder.timeout;
        // A null actions text is replaced so that String.format does not put "null" into the
        // prompt's actions slot.
        this.availableActions = builder.availableActions != null ? builder.availableActions : "No specific actions listed";
        this.systemPromptOverride = builder.systemPromptOverride;
    }

    /**
     * 执行 ReAct 推理循环来回答问题。
     *
     * @param question 要推理回答的问题
     * @return 包含最终答案和推理步骤的 ReActResult
     */
    public ReActResult execute(String question) {
        Objects.requireNonNull(question, "question is required");
        log.debug("Starting ReAct execution: {}", question);

        // One start instant serves both the per-step timeout check and the total duration reported
        // in the result.
        Instant start = Instant.now();
        // One context per execute call, passed to every shouldStop check in this run.
        StopCondition.StopContext stopContext = new StopCondition.StopContext();

        List<ReActStep> steps = new ArrayList<>();
        List<Map<String, Object>> history = new ArrayList<>();
        int llmCalls = 0;
        String finalAnswer = null;
        // Stays MAX_STEPS_REACHED only if every iteration finishes without a break.
        ReActStatus status = ReActStatus.MAX_STEPS_REACHED;

        // Built once and reused unchanged on every step.
        String systemPrompt = buildSystemPrompt();

        for (int step = 1; step <= maxSteps; step++) {
            // 检查超时
            if (Duration.between(start, Instant.now()).compareTo(timeout) >= 0) {
                // Since the check runs before each call, a call that starts just under the limit
                // runs to completion. For example, with a 5-minute timeout, a call starting at
                // 4:59 finishes, and the next iteration reports TIMEOUT with step - 1 completed
                // steps.
                log.warn("ReAct execution timed out after {} steps", step - 1);
                status = ReActStatus.TIMEOUT;
                break;
            }

            // Per-step timing, used for each recorded step's duration, including error steps.
            Instant stepStart = Instant.now();

            // 构建消息内容
            String userMessage = step == 1
                    ? "Question: " + question
                    : "Continue reasoning.";

            // The first step sends the question and later steps send a fixed "Continue reasoning."
            // nudge, relying on history for context. Any exception in the step, from the LLM call,
            // parsing, the handler or the stop condition, lands in the catch below.
            try {
                // 调用 LLM
                ChatResponse response = llm.chat(userMessage,
                        Optional.of(systemPrompt),
                        Optional.of(history),
                        Optional.empty());
                // Incremented only after chat returns, so a call that throws is not counted.
                llmCalls++;

                String llmOutput = response.getContent();
                log.debug("Step {} LLM output: {}", step, llmOutput);

                // 将本轮对话追加到 history
                history.add(Map.of("role", "user", "content", userMessage));
                // The current user message is passed separately to chat and appended to history
                // only afterwards, so each call sees prior turns plus this message exactly once.
                history.add(Map.of("role", "assistant", "content", llmOutput));

                // 检查最终答案
                String extractedFinalAnswer = extractFinalAnswer(llmOutput);
                // A final answer is checked before any action parsing, so a reply containing both
                // an Action and a Final Answer ends the run, and that action is never executed.
                if (extractedFinalAnswer != null) {
                    // When no Thought line is found, the whole reply is recorded as the thought.
                    String thought = extractThought(llmOutput);
                    ReActStep reactStep = ReActStep.builder()
                            .stepNumber(step)
                            .thought(thought != null ? thought : llmOutput)
                            .duration(Duration.between(stepStart, Instant.now()))
                            .build();
                    steps.add(reactStep);
                    finalAnswer = extractedFinalAnswer;
                    status = ReActStatus.SUCCESS;
                    log.debug("Final answer found at step {}", step);
                    break;
                }

                // 解析 Thought 和 Action
                String thought = extractThought(llmOutput);
                String actionName = extractAction(llmOutput);
                String actionInput = extractActionInput(llmOutput);

                if (thought == null) {
                    // 如果无结构化输出，将整个响应作为 thought
                    thought = llmOutput;
                }

                String observation = null;

                // 执行动作
                if (actionName != null) {
                    log.debug("Executing action: {} with input: {}", actionName, actionInput);
                    // The action name is trimmed, and a missing input becomes the empty string
                    // rather than null.
                    Optional<String> result = actionHandler.execute(actionName.trim(),
                            actionInput != null ? actionInput.trim() : "");
                    // An empty Optional becomes a "not available" message, fed back like any
                    // observation so the model can try something else.
                    observation = result.orElse("Action '" + actionName + "' is not available.");

                    // 添加观察结果到历史
                    String observationMsg = String.format(OBSERVATION_TEMPLATE, observation);
                    // The observation is added as a user turn, and the next step's "Continue
                    // reasoning." also goes in as user, so history can hold two user turns in a
                    // row.
                    history.add(Map.of("role", "user", "content", observationMsg));
                }

                // 创建步骤记录
                ReActStep reactStep = ReActStep.builder()
                        .stepNumber(step)
                        .thought(thought)
                        .action(actionName)
                        .actionInput(actionInput)
                        .observation(observation)
                        .duration(Duration.between(stepStart, Instant.now()))
                        .build();
                steps.add(reactStep);

                // 检查停止条件
                if (stopCondition != null && stopCondition.shouldStop(reactStep, stopContext)) {
                    log.debug("Stop condition triggered at step {}", step);
                    // The last thought is reported as the answer even though the status is
                    // STOPPED, so the caller still sees a failure.
                    finalAnswer = thought;
                    status = ReActStatus.STOPPED;
                    break;
                }

            } catch (Exception e) {
                log.error("Error at ReAct step {}: {}", step, e.getMessage(), e);
                // A null exception message yields the thought "Error: null". The failed step is
                // still recorded, so it appears in the step count.
                ReActStep errorStep = ReActStep.builder()
                        .stepNumber(step)
                        .thought("Error: " + e.getMessage())
                        .duration(Duration.between(stepStart, Instant.now()))
                        .build();
                steps.add(errorStep);
                status = ReActStatus.ERROR;
                break;
            }
        }

        // Built for every exit path. finalAnswer is non-null only after SUCCESS or STOPPED.
        return ReActResult.builder()
                .finalAnswer(finalAnswer)
                .steps(steps)
                .status(status)
                .duration(Duration.between(start, Instant.now()))
                .totalLLMCalls(llmCalls)
                .build();
    }

    private String buildSystemPrompt() {
        // An override is used verbatim, so the actions text is not inserted and the format setting
        // is ignored.
        if (systemPromptOverride != null) {
            return systemPromptOverride;
        }

        // Every format other than STRUCTURED selects the free-form template.
        String template = thoughtFormat == ThoughtFormat.STRUCTURED
                ? STRUCTURED_SYSTEM_PROMPT
                : FREE_FORM_SYSTEM_PROMPT;

        return String.format(template, availableActions);
    }

    /**
     * Captures text after the first "Thought:", optionally numbered as in "Thought 2:",
     * case-insensitively and across lines. Capture stops before a newline followed by Action or
     * Final Answer, or at the end of the text. For example, "Thought: look up\nAction: search"
     * gives "look up".
     */
    String extractThought(String output) {
        Matcher matcher = THOUGHT_PATTERN.matcher(output);
        if (matcher.find()) {
            return matcher.group(1).trim();
        }
        return null;
    }

    /**
     * Matches "Action:" only at the start of the text or after a newline, and captures the rest of
     * that line. The startsWith check catches a case the regex lookahead misses: for "Action:
     * Input x", the \s* backtracks, the capture becomes " Input x", and it is rejected after
     * trimming. Only the first match is examined; any name starting with "input" in any case
     * yields null.
     */
    String extractAction(String output) {
        Matcher matcher = ACTION_PATTERN.matcher(output);
        if (matcher.find()) {
            String action = matcher.group(1).trim();
            // 排除 "Input" 前缀，防止误匹配 Action Input
            if (!action.toLowerCase(Locale.ROOT).startsWith("input")) {
                return action;
            }
        }
        return null;
    }

    String extractActionInput(String output) {
        // DOTALL lets the input span lines, up to a line that starts an Observation, Thought,
        // Action or Final Answer. "Action Input: foo\nObservation: bar" yields "foo".
        Matcher matcher = ACTION_INPUT_PATTERN.matcher(output);
        // Only the first Action Input in the reply is used. It pairs with whichever action
        // extractAction found.
        if (matcher.find()) {
            return matcher.group(1).trim();
        }
        return null;
    }

    /**
     * Captures everything after the first "Final Answer:" to the end of the reply, across lines;
     * for example, "Final Answer: 42\nThanks" gives "42\nThanks". A bare "Final Answer:" yields
     * "", which is non-null and therefore still ends execute with SUCCESS.
     */
    String extractFinalAnswer(String output) {
        Matcher matcher = FINAL_ANSWER_PATTERN.matcher(output);
        if (matcher.find()) {
            return matcher.group(1).trim();
        }
        return null;
    }

    /**
     * 创建 ReActExecutor 构建器。
     *
     * @return 新的构建器实例
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * ReActExecutor 构建器。
     */
    public static final class Builder {
        private LLMClient llm;
        private ActionHandler actionHandler;
        /**
         * Used when maxSteps is never called.
         */
        private int maxSteps = 10;
        private ThoughtFormat thoughtFormat = ThoughtFormat.STRUCTURED;
        /**
         * Left null unless set, which disables stop checks.
         */
        private StopCondition stopCondition;
        /**
         * Defaults to five minutes for the whole run, not per step.
         */
        private Duration timeout = Duration.ofMinutes(5);
        private String availableActions;
        private String systemPromptOverride;

        private Builder() {
        }

        /**
         * 设置推理用的 LLM 客户端。
         *
         * @param llm LLM 客户端
         * @return 此构建器
         */
        public Builder llm(LLMClient llm) {
            this.llm = llm;
            return this;
        }

        /**
         * 设置动作处理器。
         *
         * @param actionHandler 执行动作的处理器
         * @return 此构建器
         */
        public Builder actionHandler(ActionHandler actionHandler) {
            this.actionHandler = actionHandler;
            return this;
        }

        /**
         * 设置最大推理步数。
         *
         * @param maxSteps 最大步数（必须 >= 1）
         * @return 此构建器
         */
        public Builder maxSteps(int maxSteps) {
            // Only the lower bound is enforced, and it is checked immediately when the setter is
            // called rather than at build time.
            if (maxSteps < 1) {
                throw new IllegalArgumentException("maxSteps must be >= 1");
            }
            this.maxSteps = maxSteps;
            return this;
        }

        /**
         * 设置思想格式。
         *
         * @param thoughtFormat 格式（STRUCTURED 或 FREE_FORM）
         * @return 此构建器
         */
        public Builder thoughtFormat(ThoughtFormat thoughtFormat) {
            // thoughtFormat and timeout reject null, unlike stopCondition, availableActions and
            // systemPrompt, where null means unset.
            this.thoughtFormat = Objects.requireNonNull(thoughtFormat);
            return this;
        }

        /**
         * 设置停止条件。
         *
         * @param stopCondition 停止条件
         * @return 此构建器
         */
        public Builder stopCondition(StopCondition stopCondition) {
            this.stopCondition = stopCondition;
            return this;
        }

        /**
         * 设置整个执行的总体超时时间。
         *
         * @param timeout 最大执行时间
         * @return 此构建器
         */
        public Builder timeout(Duration timeout) {
            // A zero or negative timeout makes the first check true, so execute returns TIMEOUT
            // with no steps and no LLM calls.
            this.timeout = Objects.requireNonNull(timeout);
            return this;
        }

        /**
         * 设置可用动作描述，用于 prompt。
         *
         * @param availableActions 可用动作的文本描述
         * @return 此构建器
         */
        public Builder availableActions(String availableActions) {
            this.availableActions = availableActions;
            return this;
        }

        /**
         * 覆盖默认系统 prompt。
         *
         * @param systemPrompt 完整的系统 prompt 内容
         * @return 此构建器
         */
        public Builder systemPrompt(String systemPrompt) {
            // The override replaces the whole system prompt, so availableActions and thoughtFormat
            // no longer reach the model.
            this.systemPromptOverride = systemPrompt;
            return this;
        }

        /**
         * 构建 ReActExecutor 实例。
         *
         * @return 配置好的执行器
         */
        public ReActExecutor build() {
            return new ReActExecutor(this);
        }
    }
}
