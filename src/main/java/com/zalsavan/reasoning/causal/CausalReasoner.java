/*
 * Builds one of three prompt templates from a fixed causal-model text, the caller's context map
 * and a question, sends it to the LLM client, and parses the labelled ANSWER, REASONING and
 * CONFIDENCE parts of the reply into a CausalResult. why, whatIf and intervene differ only in the
 * template and query type they hand to query. Failures never leave a query as exceptions; they
 * become an error result with zero confidence.
 */
package com.zalsavan.reasoning.causal;

import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMClient;

import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 因果→反事实推理——Pearl三阶梯（干预/溯因/反事实）。
 * <p>
 * 基于Judea Pearl的因果阶梯框架，提供结构化的因果推理能力。覆盖三个层级：
 * <ul>
 *   <li>关联——{@link #why} 回答关联和因果性问题</li>
 *   <li>干预——{@link #intervene} 预测干预的效果</li>
 *   <li>反事实——{@link #whatIf} 分析反事实场景</li>
 * </ul>
 * <p>
 * 使用结构化prompt约束LLM在因果推理时给出推理链和置信度。
 */
public final class CausalReasoner {

    private static final Logger log = LoggerFactory.getLogger(CausalReasoner.class);
    /**
     * Finds the first "confidence" or "certainty" in the reply, in any case, with an optional
     * colon and percent sign, and captures one to three digits; "Certainty 70" and "CONFIDENCE:
     * 85%" both match.
     */
    private static final Pattern CONFIDENCE_PATTERN = Pattern.compile(
            "(?:confidence|certainty)\\s*:?\\s*(\\d{1,3})%?", Pattern.CASE_INSENSITIVE);

    /**
     * The three slots of each template are filled in order with the causal model, the context and
     * the question, and the reply labels are the ones extractSection and CONFIDENCE_PATTERN search
     * for.
     */
    private static final String WHY_PROMPT = """
            You are a causal reasoning expert.

            Causal Model: %s

            Context: %s

            Question: %s

            Analyze the causal chain and provide:
            ANSWER: [your causal explanation]
            REASONING: [step-by-step causal analysis]
            CONFIDENCE: [percentage]
            """;

    private static final String WHAT_IF_PROMPT = """
            You are a counterfactual reasoning expert.

            Causal Model: %s

            Context: %s

            Counterfactual: %s

            Analyze what would have happened differently:
            ANSWER: [predicted outcome]
            REASONING: [counterfactual analysis]
            CONFIDENCE: [percentage]
            """;

    private static final String INTERVENTION_PROMPT = """
            You are a causal intervention analyst.

            Causal Model: %s

            Context: %s

            Proposed Intervention: %s

            Predict the effect of this intervention:
            ANSWER: [predicted effect]
            REASONING: [intervention analysis]
            CONFIDENCE: [percentage]
            """;

    private final LLMClient llm;
    private final String causalModel;

    private CausalReasoner(Builder builder) {
        this.llm = Objects.requireNonNull(builder.llm, "llm is required");
        // A missing model becomes "Not specified", so the prompt never shows the word null.
        this.causalModel = builder.causalModel != null ? builder.causalModel : "Not specified";
    }

    /**
     * 关联层——为什么会发生X。Association level — why did X happen.
     */
    public CausalResult why(String question, Map<String, Object> context) {
        return query(CausalQueryType.WHY, question, context, WHY_PROMPT);
    }

    /**
     * 反事实层——如果X会怎样。Counterfactual level — what if X.
     */
    public CausalResult whatIf(String question, Map<String, Object> context) {
        return query(CausalQueryType.WHAT_IF, question, context, WHAT_IF_PROMPT);
    }

    /**
     * 干预层——如果做X会怎样。Intervention level — what happens if we do X.
     */
    public CausalResult intervene(String intervention, Map<String, Object> context) {
        return query(CausalQueryType.INTERVENTION, intervention, context, INTERVENTION_PROMPT);
    }

    private CausalResult query(CausalQueryType type, String question, Map<String, Object> context, String template) {
        // A null context is written as "None"; otherwise the map's own toString text goes into the
        // prompt.
        String contextStr = context != null ? context.toString() : "None";
        String prompt = String.format(template, causalModel, contextStr, question);

        try {
            ChatResponse response = llm.chat(prompt);
            String output = response.getContent();

            String answer = extractSection(output, "ANSWER");
            String reasoning = extractSection(output, "REASONING");
            double confidence = extractConfidence(output);

            // When no ANSWER label is found, the whole raw reply becomes the answer. For example,
            // "ANSWER: Rain\nREASONING: Wet roads\nCONFIDENCE: 80%" gives the answer "Rain", the
            // reasoning "Wet roads" and a confidence of 0.8.
            return new CausalResult(type, answer.isEmpty() ? output : answer, reasoning, confidence);
        } catch (Exception e) {
            log.error("Causal reasoning failed: {}", e.getMessage());
            return new CausalResult(type, "Error: " + e.getMessage(), "", 0.0);
        }
    }

    private String extractSection(String output, String section) {
        // The label may have spaces before its colon. The lazy capture stops at the first newline
        // that is followed by a run of letters and a colon, or at the end of the input. Only the
        // first occurrence of the label is used, and a missing label gives an empty string.
        Pattern p = Pattern.compile(section + "\\s*:\\s*(.*?)(?=\\n[A-Z]+\\s*:|$)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(output);
        return m.find() ? m.group(1).trim() : "";
    }

    private double extractConfidence(String output) {
        Matcher m = CONFIDENCE_PATTERN.matcher(output);
        if (m.find()) {
            // Values above 100 are clamped before dividing, so "confidence: 250" gives 1.0 and
            // "85%" gives 0.85.
            return Math.min(100, Integer.parseInt(m.group(1))) / 100.0;
        }
        // With no match the confidence defaults to 0.5, unlike the 0.0 used for failures.
        return 0.5;
    }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private LLMClient llm;
        private String causalModel;

        private Builder() {}

        public Builder llm(LLMClient llm) { this.llm = llm; return this; }
        public Builder causalModel(String model) { this.causalModel = model; return this; }

        /**
         * Throws NullPointerException when no LLM client was set.
         */
        public CausalReasoner build() { return new CausalReasoner(this); }
    }
}
