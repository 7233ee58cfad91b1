/*
 * Asks an LLM client to judge a reasoning chain, then turns its free-text reply into a
 * VerificationResult using regex and substring scans. verify and verifyWithFacts each fill a
 * prompt template, make one chat call and pass the reply to parseVerificationResponse. Any
 * exception inside that try block becomes a failed result instead of propagating. verifyAndCorrect
 * makes a second chat call only when the result is invalid and the instance was built with
 * autoCorrect. The instance holds just the client and that flag, so nothing is carried between
 * calls.
 */
package com.zalsavan.reasoning;

import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verifies the logical validity of reasoning chains.
 *
 * <p>Checks for:</p>
 * <ul>
 *   <li>Logical consistency</li>
 *   <li>Mathematical accuracy</li>
 *   <li>Factual consistency</li>
 * </ul>
 */
public class ReasoningVerifier {

    private static final Logger log = LoggerFactory.getLogger(ReasoningVerifier.class);

    /**
     * Has a single %s, filled with the chain. The STEP, OVERALL, CONFIDENCE and SUGGESTIONS labels
     * requested here are exactly the markers parseVerificationResponse looks for.
     */
    private static final String STEP_VERIFICATION_PROMPT = """
            You are a rigorous reasoning verifier. Analyze each step of the following reasoning chain.
            
            REASONING CHAIN:
            %s
            
            For each step, check:
            1. Is the logic sound?
            2. Does it follow from previous steps?
            3. Are there any contradictions?
            4. Are calculations correct?
            
            Respond in this format:
            STEP 1: [VALID/INVALID] - [reason if invalid]
            STEP 2: [VALID/INVALID] - [reason if invalid]
            ...
            OVERALL: [VALID/INVALID]
            CONFIDENCE: [0-100]
            ISSUES: [list any issues found]
            SUGGESTIONS: [how to fix if invalid]
            """;

    /**
     * Takes two %s arguments in order: the chain, then the facts text built in verifyWithFacts.
     */
    private static final String FACTUAL_VERIFICATION_PROMPT = """
            Verify the factual accuracy of this reasoning against known facts.
            
            REASONING:
            %s
            
            KNOWN FACTS:
            %s
            
            Check if any claims in the reasoning contradict the known facts.
            Respond in this format:
            STEP 1: [VALID/INVALID] - [factual error if invalid]
            ...
            OVERALL: [VALID/INVALID]
            CONFIDENCE: [accuracy 0-100]
            SUGGESTIONS: [corrections for any factual errors]
            """;

    /**
     * The reason group stops at the line end because '.' does not match newlines, and only blanks
     * may follow the status, so each STEP line yields its own issue.
     */
    private static final Pattern STEP_PATTERN = Pattern.compile(
            "STEP\\s+(\\d+):\\s*(VALID|INVALID)[ \\t]*[-:]?[ \\t]*(.*)", Pattern.CASE_INSENSITIVE);
    /**
     * Accepts one to three digits and only the first match is read, so "CONFIDENCE: 85" yields
     * 0.85.
     */
    private static final Pattern CONFIDENCE_PATTERN = Pattern.compile(
            "CONFIDENCE:\\s*(\\d{1,3})", Pattern.CASE_INSENSITIVE);

    private final LLMClient llm;
    /**
     * Read only by verifyAndCorrect; verify and verifyWithFacts ignore it.
     */
    private final boolean autoCorrect;

    public ReasoningVerifier(LLMClient llm) {
        this(llm, false);
    }

    public ReasoningVerifier(LLMClient llm, boolean autoCorrect) {
        // A null client fails here at construction rather than on the first chat call.
        this.llm = Objects.requireNonNull(llm, "llm");
        this.autoCorrect = autoCorrect;
    }

    /**
     * Verifies a reasoning chain for logical validity.
     *
     * @param reasoningChain the reasoning chain to verify
     * @return verification result with validity and issues
     */
    public VerificationResult verify(String reasoningChain) {
        // Sits outside the try, so a null chain throws instead of becoming a failed result.
        Objects.requireNonNull(reasoningChain, "reasoningChain");
        
        log.debug("Verifying reasoning chain of length {}", reasoningChain.length());

        try {
            // The chain is a format argument, not the format string, so any '%' in it is inserted
            // literally.
            String prompt = String.format(STEP_VERIFICATION_PROMPT, reasoningChain);
            ChatResponse response = llm.chat(prompt);

            return parseVerificationResponse(response.getContent(), reasoningChain);

        } catch (Exception e) {
            // Catches any failure, including from the chat call or parsing, and returns invalid
            // with zero confidence and no issues.
            log.error("Verification failed", e);
            return VerificationResult.builder()
                    .valid(false)
                    .confidence(0.0)
                    .summary("Verification failed: " + e.getMessage())
                    .build();
        }
    }

    /**
     * Verifies reasoning with additional context facts.
     *
     * @param reasoningChain the reasoning chain
     * @param facts known facts to verify against
     * @return verification result
     */
    public VerificationResult verifyWithFacts(String reasoningChain, List<String> facts) {
        Objects.requireNonNull(reasoningChain, "reasoningChain");
        Objects.requireNonNull(facts, "facts");

        // With no facts this falls back to plain step verification, so the facts prompt never
        // carries an empty facts section.
        if (facts.isEmpty()) {
            return verify(reasoningChain);
        }

        log.debug("Verifying reasoning with {} facts", facts.size());

        try {
            // Two facts "a" and "b" become "a\n- b", one fact per line.
            String factsText = String.join("\n- ", facts);
            String prompt = String.format(FACTUAL_VERIFICATION_PROMPT, reasoningChain, factsText);
            ChatResponse response = llm.chat(prompt);

            return parseVerificationResponse(response.getContent(), reasoningChain);

        } catch (Exception e) {
            log.error("Factual verification failed", e);
            return VerificationResult.invalid("Verification failed: " + e.getMessage());
        }
    }

    /**
     * Verifies a complete reasoning path.
     *
     * @param path the reasoning path
     * @return verification result
     */
    public VerificationResult verify(ReasoningPath path) {
        // Only the chain text is checked; a null path throws before verify runs.
        return verify(path.getReasoningChain());
    }

    /**
     * Attempts to verify and correct a reasoning chain.
     *
     * @param reasoningChain the chain to verify
     * @return result with potential corrections
     */
    public VerificationResult verifyAndCorrect(String reasoningChain) {
        // For a non-null chain this returns a result even when the LLM call fails.
        VerificationResult result = verify(reasoningChain);
        
        // Valid results, and every result when autoCorrect is off, are returned unchanged.
        if (!result.isValid() && autoCorrect) {
            String corrected = attemptCorrection(reasoningChain, result);
            // Copies every field and adds the corrected text, which is null when the correction
            // call failed.
            return VerificationResult.builder()
                    .valid(result.isValid())
                    .confidence(result.getConfidence())
                    .issues(result.getIssues())
                    .suggestions(result.getSuggestions())
                    .correctedResult(corrected)
                    .summary(result.getSummary())
                    .build();
        }
        
        return result;
    }

    // ─────────────────────────────────────────────────────────────────
    // Private Helpers
    // ─────────────────────────────────────────────────────────────────

    private VerificationResult parseVerificationResponse(String response, String originalReasoning) {
        List<ReasoningIssue> issues = new ArrayList<>();
        List<String> suggestions = new ArrayList<>();
        boolean valid = true;
        // Used when the reply has no CONFIDENCE line.
        double confidence = 0.5;
        
        // Parse step verifications
        Matcher stepMatcher = STEP_PATTERN.matcher(response);
        // Each INVALID step clears validity and adds an ERROR issue carrying that step's number;
        // VALID steps add nothing.
        while (stepMatcher.find()) {
            int stepNum = Integer.parseInt(stepMatcher.group(1));
            String status = stepMatcher.group(2).toUpperCase(Locale.ROOT);
            String reason = stepMatcher.group(3).trim();
            
            if ("INVALID".equals(status)) {
                valid = false;
                issues.add(new ReasoningIssue(
                        stepNum,
                        reason.isEmpty() ? "Step marked as invalid" : reason,
                        IssueSeverity.ERROR
                ));
            }
        }
        
        // Parse confidence
        Matcher confMatcher = CONFIDENCE_PATTERN.matcher(response);
        if (confMatcher.find()) {
            confidence = Integer.parseInt(confMatcher.group(1)) / 100.0;
        }
        
        // Parse overall validity
        if (response.toUpperCase(Locale.ROOT).contains("OVERALL: INVALID")) {
            valid = false;
        } else if (response.toUpperCase(Locale.ROOT).contains("OVERALL: VALID")) {
            valid = true;
        }
        
        // Parse suggestions
        int sugIdx = response.toUpperCase(Locale.ROOT).indexOf("SUGGESTIONS:");
        if (sugIdx >= 0) {
            // 12 is the length of "SUGGESTIONS:". The slice runs to the end of the reply, so any
            // text after the suggestions is included as well.
            String sugText = response.substring(sugIdx + 12).trim();
            if (!sugText.isBlank()) {
                // Splits on newlines, bullets and hyphens, and drops pieces of five characters or
                // fewer. "- Fix step 2\n- Redo sum" gives "Fix step 2" and "Redo sum". A hyphen
                // inside a sentence also splits it.
                for (String sug : sugText.split("[\\n•\\-]")) {
                    String trimmed = sug.trim();
                    if (!trimmed.isBlank() && trimmed.length() > 5) {
                        suggestions.add(trimmed);
                    }
                }
            }
        }
        
        return VerificationResult.builder()
                .valid(valid)
                .confidence(confidence)
                .issues(issues)
                .suggestions(suggestions)
                .summary(generateSummary(valid, issues.size(), confidence))
                .build();
    }

    private String attemptCorrection(String reasoning, VerificationResult result) {
        // The reduce starts from "" and puts a newline before each element, so issues render as
        // "\n- Step 2: reason" lines. No issues yields an empty section.
        String correctionPrompt = String.format("""
                The following reasoning has issues that need correction:
                
                ORIGINAL REASONING:
                %s
                
                IDENTIFIED ISSUES:
                %s
                
                Please provide a corrected version of the reasoning that addresses these issues.
                Only output the corrected reasoning, nothing else.
                """, 
                reasoning,
                result.getIssues().stream()
                        .map(i -> "- Step " + i.stepIndex() + ": " + i.description())
                        .reduce("", (a, b) -> a + "\n" + b));
        
        try {
            ChatResponse response = llm.chat(correctionPrompt);
            return response.getContent();
        } catch (Exception e) {
            log.warn("Auto-correction failed: {}", e.getMessage());
            // Null tells verifyAndCorrect that no corrected text is available.
            return null;
        }
    }

    /**
     * Confidence is shown as a whole percent, so 0.85 prints "85%". The middle branch is reached
     * only when OVERALL: VALID overrides invalid steps.
     */
    private String generateSummary(boolean valid, int issueCount, double confidence) {
        if (valid && issueCount == 0) {
            return String.format("Verification passed with %.0f%% confidence", confidence * 100);
        } else if (valid) {
            return String.format("Verification passed with %d minor issues (%.0f%% confidence)", 
                    issueCount, confidence * 100);
        } else {
            return String.format("Verification failed: %d issues found (%.0f%% confidence)", 
                    issueCount, confidence * 100);
        }
    }

    // ─────────────────────────────────────────────────────────────────
    // Factory Methods
    // ─────────────────────────────────────────────────────────────────

    /**
     * Creates a verifier that automatically attempts corrections.
     *
     * @param llm the LLM client
     * @return configured ReasoningVerifier
     */
    public static ReasoningVerifier withAutoCorrect(LLMClient llm) {
        // Same as calling the two-argument constructor with true.
        return new ReasoningVerifier(llm, true);
    }
}
