/*
 * Checks LLMKnowledgeExtractor against a ScriptedLLMClient whose rules match headings in each
 * prompt, covering fenced and bare JSON replies, the confidence cutoff, empty content, duplicates
 * and sessions with no turns. A request that no rule matches throws in the scripted client, so
 * each test also fixes which prompts may be sent.
 */
package com.zalsavan.session.extraction;

import com.zalsavan.session.AgentSession;
import com.zalsavan.stubs.ScriptedLLMClient;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LLMKnowledgeExtractorTest {

    @Test
    void parsesFencedAndBareRepliesAndDropsLowConfidence() {
        // There is one rule per requested type, and each is keyed to a heading that the prompt for
        // that type is expected to contain.
        ScriptedLLMClient llm = new ScriptedLLMClient()
                .on("PROBLEM-SOLUTION", """
                        ```json
                        [{"problem": "NPE", "content": "Inject the repo", "tags": ["bug-fix"], "confidence": 0.9}]
                        ```""")
                .on("REUSABLE PATTERNS", """
                        [{"content": "Use builders", "tags": ["api"], "confidence": 0.1},
                         {"content": "", "tags": [], "confidence": 0.9}]""")
                .on("LESSONS LEARNED", "not json");
        AgentSession session = AgentSession.start("coder", "/p").addUserMessage("fix the NPE");

        // With a cutoff of 0.5, the 0.1 pattern is dropped, the 0.9 item with empty content is
        // dropped, and the "not json" reply yields nothing without failing. Only the fenced
        // SOLUTION item survives.
        List<ExtractedKnowledge> found = new LLMKnowledgeExtractor(llm, 0.5).extract(session,
                Set.of(ExtractionType.SOLUTION, ExtractionType.PATTERN, ExtractionType.LEARNING));

        assertEquals(1, found.size());
        ExtractedKnowledge item = found.getFirst();
        assertEquals(ExtractionType.SOLUTION, item.type());
        assertEquals("Inject the repo", item.content());
        assertEquals(session.getId(), item.sessionId());
        assertEquals(3, llm.requests().size());
        // The request message carries the session transcript, with the user turn rendered as
        // "User: fix the NPE".
        assertTrue(llm.requests().getFirst().message().contains("User: fix the NPE"));
    }

    @Test
    void keepsTheFirstOfDuplicateItems() {
        ScriptedLLMClient llm = new ScriptedLLMClient().on("LESSONS LEARNED", """
                [{"content": "Same tip", "tags": ["x"], "confidence": 0.9},
                 {"content": "Same tip", "tags": ["x"], "confidence": 0.9}]""");
        AgentSession session = AgentSession.start("coder", "/p").addUserMessage("hi");

        // The one-argument constructor's default cutoff must let 0.9 through, and the two
        // identical items collapse to one.
        assertEquals(1, new LLMKnowledgeExtractor(llm).extract(session, Set.of(ExtractionType.LEARNING)).size());
    }

    @Test
    void turnlessSessionAsksNothing() {
        ScriptedLLMClient llm = new ScriptedLLMClient();
        // A session with no turns returns an empty list; the rule-less client would throw on any
        // request, and none is recorded.
        assertEquals(List.of(), new LLMKnowledgeExtractor(llm).extract(AgentSession.start("a", null),
                Set.of(ExtractionType.SOLUTION)));
        assertEquals(0, llm.requests().size());
    }
}
