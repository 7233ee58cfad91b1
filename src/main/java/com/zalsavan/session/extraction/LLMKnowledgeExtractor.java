/*
 * Extracts reusable knowledge from an agent session by asking an LLM once for each requested
 * ExtractionType. The session is rendered once into a text transcript. Each type then gets its own
 * prompt around that transcript, is sent with a fixed system prompt, and has its JSON array reply
 * parsed into ExtractedKnowledge items. The combined results are filtered by the confidence
 * threshold and deduplicated. An instance holds only the client, the threshold and a JSON mapper,
 * and changing the threshold builds a new instance.
 */
package com.zalsavan.session.extraction;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.session.AgentSession;
import com.zalsavan.session.ConversationTurn;
import com.zalsavan.session.TurnType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LLMKnowledgeExtractor implements KnowledgeExtractor {

    private static final Logger logger = LoggerFactory.getLogger(LLMKnowledgeExtractor.class);

    private final LLMClient llmClient;
    /**
     * Kept within [0, 1] by the constructor; items whose confidence is below it are dropped after
     * parsing.
     */
    private final double minConfidence;
    private final ObjectMapper objectMapper;

    /**
     * Sent with every per-type request. It asks for bare JSON, but parseResponse still accepts a
     * reply wrapped in a code fence.
     */
    private static final String SYSTEM_PROMPT = """
        You are a knowledge extraction assistant. Your task is to analyze agent conversation sessions
        and extract reusable knowledge that can help in future tasks.

        For each piece of knowledge you extract, provide:
        1. A clear, actionable content description
        2. Any relevant code snippets
        3. Related file names mentioned
        4. A confidence score (0.0 to 1.0) based on how certain and useful the knowledge is
        5. Relevant tags for categorization

        Respond ONLY with valid JSON. No markdown code blocks, no explanations.
        """;

    public LLMKnowledgeExtractor(LLMClient llmClient) {
        // Without an explicit threshold, items below 0.3 confidence are dropped.
        this(llmClient, 0.3);
    }

    public LLMKnowledgeExtractor(LLMClient llmClient, double minConfidence) {
        this.llmClient = Objects.requireNonNull(llmClient, "llmClient is required");
        // Clamped to [0, 1]: 1.5 becomes 1.0 and -0.1 becomes 0.0.
        this.minConfidence = Math.max(0.0, Math.min(1.0, minConfidence));
        // A single mapper per extractor is reused for parsing every response.
        this.objectMapper = new ObjectMapper();
    }

    @Override
    public List<ExtractedKnowledge> extract(AgentSession session, Set<ExtractionType> types) {
        // A null session, or one with no turns, returns an empty list without calling the LLM.
        if (session == null || session.getTurns().isEmpty()) {
            return List.of();
        }

        // Null or empty types falls back to every type, matching the interface's single-argument
        // extract.
        if (types == null || types.isEmpty()) {
            types = EnumSet.allOf(ExtractionType.class);
        }

        List<ExtractedKnowledge> results = new ArrayList<>();

        // The transcript is built once here and reused in the prompt for every type.
        String conversationText = formatConversation(session);

        // Types are requested one after another, each as its own LLM call.
        for (ExtractionType type : types) {
            try {
                List<ExtractedKnowledge> extracted = extractType(session, conversationText, type);
                results.addAll(extracted);
            } catch (Exception e) {
                logger.error("Failed to extract {}: {}", type, e.getMessage());
            }
        }

        // The threshold is applied after parsing. Items of the same type with the same problem and
        // content are duplicates; the first is kept.
        Set<List<Object>> seen = new HashSet<>();
        // The key list accepts null elements and compares element by element, so two items of the
        // same type with a null problem and equal content count as duplicates. The seen set is
        // local, so deduplication only covers a single call.
        return results.stream()
            .filter(k -> k.confidence() >= minConfidence)
            .filter(k -> seen.add(Arrays.asList(k.type(), k.problem(), k.content())))
            .collect(Collectors.toList());
    }

    private List<ExtractedKnowledge> extractType(AgentSession session, String conversationText, ExtractionType type) {
        String prompt = buildExtractionPrompt(type, conversationText);

        ChatResponse response = llmClient.chat(
            prompt,
            Optional.of(SYSTEM_PROMPT),
            Optional.empty(),
            Optional.empty()
        );

        // The session id is stamped onto every item parsed from this reply.
        return parseResponse(session.getId(), type, response.getContent());
    }

    private String formatConversation(AgentSession session) {
        StringBuilder sb = new StringBuilder();
        // Header lines give the model the session's context; the Project line is omitted when the
        // path is null.
        sb.append("Session ID: ").append(session.getId()).append("\n");
        sb.append("Agent: ").append(session.getAgentName()).append("\n");

        if (session.getProjectPath() != null) {
            sb.append("Project: ").append(session.getProjectPath()).append("\n");
        }

        sb.append("Outcome: ").append(session.getOutcome()).append("\n");
        sb.append("\n--- Conversation ---\n\n");

        for (ConversationTurn turn : session.getTurns()) {
            String role = formatRole(turn.type());
            String content = turn.content();

            // Null or blank turns are skipped, so they add no empty role lines to the transcript.
            if (content != null && !content.isBlank()) {
                sb.append(role).append(": ");
                // Long turns are cut: 2500 characters become the first 2000 followed by
                // ...[truncated], while a turn of exactly 2000 is kept whole.
                if (content.length() > 2000) {
                    sb.append(content.substring(0, 2000)).append("...[truncated]");
                } else {
                    sb.append(content);
                }
                sb.append("\n\n");
            }
        }

        return sb.toString();
    }

    private String formatRole(TurnType type) {
        return switch (type) {
            case USER_MESSAGE -> "User";
            case ASSISTANT_MESSAGE -> "Assistant";
            case TOOL_CALL -> "Tool Call";
            case TOOL_RESULT -> "Tool Result";
            case SYSTEM_MESSAGE -> "System";
            // Any other TurnType is labelled with its enum constant name.
            default -> type.name();
        };
    }

    private String buildExtractionPrompt(ExtractionType type, String conversation) {
        // The switch expression has no default, so a new ExtractionType constant needs a case here
        // or the class will not compile.
        String typeDescription = switch (type) {
            case SOLUTION -> """
                Extract PROBLEM-SOLUTION pairs from this conversation.
                Look for:
                - Bugs that were fixed and how
                - Errors that were resolved
                - Questions that were answered with actionable solutions

                For each solution found, provide:
                - problem: The specific problem or error encountered
                - content: The solution that was applied
                - codeSnippets: Any code that demonstrates the solution
                - relatedFiles: Files that were modified or mentioned
                - tags: Relevant categories (e.g., "bug-fix", "error-handling", "performance")
                - confidence: How certain this is a valid solution (0.0-1.0)
                """;

            case PATTERN -> """
                Extract REUSABLE PATTERNS from this conversation.
                Look for:
                - Code patterns that could be applied elsewhere
                - Design patterns that were implemented
                - Best practices that were followed

                For each pattern found, provide:
                - content: Description of the pattern and when to use it
                - codeSnippets: Example code demonstrating the pattern
                - relatedFiles: Files where the pattern was applied
                - tags: Pattern categories (e.g., "design-pattern", "api", "database")
                - confidence: How reusable this pattern is (0.0-1.0)
                """;

            case DECISION -> """
                Extract ARCHITECTURAL/DESIGN DECISIONS from this conversation.
                Look for:
                - Technology choices and why they were made
                - Design trade-offs that were discussed
                - Implementation approaches that were selected

                For each decision found, provide:
                - content: The decision and its rationale
                - problem: What problem or requirement led to this decision
                - relatedFiles: Files affected by the decision
                - tags: Categories (e.g., "architecture", "technology", "performance")
                - confidence: How well-justified the decision is (0.0-1.0)
                """;

            case LEARNING -> """
                Extract LESSONS LEARNED from this conversation.
                Look for:
                - Insights gained during the task
                - Tips or tricks discovered
                - Knowledge that could help in future tasks

                For each learning found, provide:
                - content: The lesson or insight
                - codeSnippets: Any illustrative code
                - tags: Categories (e.g., "tip", "insight", "gotcha")
                - confidence: How valuable this learning is (0.0-1.0)
                """;

            case ANTIPATTERN -> """
                Extract ANTIPATTERNS or approaches to AVOID from this conversation.
                Look for:
                - Approaches that didn't work
                - Mistakes that were made
                - Code smells that were identified

                For each antipattern found, provide:
                - problem: The problematic approach or mistake
                - content: Why this should be avoided and what to do instead
                - codeSnippets: Example of what NOT to do (if applicable)
                - tags: Categories (e.g., "code-smell", "performance-issue", "security")
                - confidence: How important it is to avoid this (0.0-1.0)
                """;
        };

        return String.format("""
            Analyze the following conversation and %s

            Respond with a JSON array of extracted items. Each item should have these fields:
            - problem (optional): the problem statement
            - content (required): the main knowledge content
            - codeSnippets (optional): array of code snippets
            - relatedFiles (optional): array of file paths
            - tags (required): array of categorization tags
            - confidence (required): number between 0.0 and 1.0

            If no %s can be extracted, respond with an empty array: []

            CONVERSATION:
            %s

            JSON RESPONSE:
            """, typeDescription, type.name().toLowerCase(Locale.ROOT), conversation);
    }

    private List<ExtractedKnowledge> parseResponse(String sessionId, ExtractionType type, String response) {
        List<ExtractedKnowledge> results = new ArrayList<>();

        try {
            String cleaned = response.trim();
            // Strips a surrounding code fence: for a reply that opens with a json fence line, then
            // [...] on the next line, then a closing fence, start points just past the first
            // newline and end at the last fence, leaving [...]. With no newline, start is 0 and
            // the end > start check leaves the text unchanged.
            if (cleaned.startsWith("```")) {
                int start = cleaned.indexOf('\n') + 1;
                int end = cleaned.lastIndexOf("```");
                if (end > start) {
                    cleaned = cleaned.substring(start, end).trim();
                }
            }

            // Anything that is not a JSON array of objects throws here and is caught by the outer
            // handler, so the method returns an empty list.
            List<Map<String, Object>> items = objectMapper.readValue(cleaned,
                new TypeReference<List<Map<String, Object>>>() {});

            for (Map<String, Object> item : items) {
                try {
                    ExtractedKnowledge.Builder builder = ExtractedKnowledge.builder()
                        .type(type)
                        .sessionId(sessionId);

                    // A non-string content value throws ClassCastException, which the per-item
                    // catch turns into skipping that item; missing or blank content is skipped
                    // explicitly.
                    String content = (String) item.get("content");
                    if (content == null || content.isBlank()) {
                        continue;
                    }
                    builder.content(content);

                    if (item.containsKey("problem")) {
                        // Set only when the key exists, so a JSON null problem still passes null
                        // to the builder.
                        builder.problem((String) item.get("problem"));
                    }

                    if (item.containsKey("codeSnippets")) {
                        Object snippets = item.get("codeSnippets");
                        // Non-list values are ignored, and list elements are converted with
                        // toString, so a number in the array becomes its text form.
                        if (snippets instanceof List<?> snippetList) {
                            builder.codeSnippets(snippetList.stream()
                                .map(Object::toString)
                                .toList());
                        }
                    }

                    if (item.containsKey("relatedFiles")) {
                        Object files = item.get("relatedFiles");
                        if (files instanceof List<?> fileList) {
                            builder.relatedFiles(fileList.stream()
                                .map(Object::toString)
                                .toList());
                        }
                    }

                    if (item.containsKey("tags")) {
                        Object tags = item.get("tags");
                        if (tags instanceof List<?> tagList) {
                            builder.tags(tagList.stream()
                                .map(Object::toString)
                                .toList());
                        }
                    }

                    if (item.containsKey("confidence")) {
                        Object conf = item.get("confidence");
                        // Only a JSON number is accepted; a quoted value such as "0.8" is ignored
                        // and the confidence is left to the builder.
                        if (conf instanceof Number number) {
                            builder.confidence(number.doubleValue());
                        }
                    }

                    results.add(builder.build());
                } catch (Exception e) {
                    // Skip malformed items
                }
            }

        } catch (Exception e) {
            // If parsing fails, return empty list
        }

        return results;
    }

    @Override
    public double getMinConfidence() {
        return minConfidence;
    }

    @Override
    public KnowledgeExtractor withMinConfidence(double minConfidence) {
        // The new extractor shares the same client and clamps the new threshold again; this
        // instance is left unchanged.
        return new LLMKnowledgeExtractor(llmClient, minConfidence);
    }
}
