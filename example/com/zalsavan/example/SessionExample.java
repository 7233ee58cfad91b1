/*
 * Runs one end-to-end flow: it builds a session through chained calls, marks it successful, saves
 * it to a file store and loads it back by id. It then hands the loaded copy to an LLM-backed
 * extractor, asking for solutions and learnings, and prints each extracted item. The extractor's
 * only model is the scripted client set up just before it, so what gets printed depends on the
 * replies registered with on().
 */
package com.zalsavan.example;

import com.zalsavan.session.AgentSession;
import com.zalsavan.session.SessionStore;
import com.zalsavan.session.extraction.ExtractedKnowledge;
import com.zalsavan.session.extraction.ExtractionType;
import com.zalsavan.session.extraction.LLMKnowledgeExtractor;
import com.zalsavan.stubs.ScriptedLLMClient;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Example: record a session, save it, and extract knowledge from it with an LLM. The LLM is the
 * scripted stand-in from stubs/, since a hosted model cannot be reached here.
 */
public final class SessionExample {

    public static void main(String[] args) throws Exception {
        AgentSession session = AgentSession.start("coder", "/projects/shop")
                .addUserMessage("The build fails with NullPointerException in UserService")
                .addToolCall("fileRead", Map.of("path", "UserService.java"))
                .addToolResult("fileRead", "class UserService { Repo repo; }")
                .addAssistantMessage("The repo field was never injected; I added a constructor.")
                .addTag("bugfix");
        session.success();

        // A new temporary directory is created on every run, so one run never reads sessions saved
        // by an earlier one.
        String dir = Files.createTempDirectory("sessions").toString();
        SessionStore store = SessionStore.file(dir);
        store.save(session);
        // orElseThrow turns an empty result into NoSuchElementException, so the example stops if
        // the save-and-load round trip did not return the session.
        AgentSession loaded = store.load(session.getId()).orElseThrow();
        System.out.println("Saved and loaded session " + loaded.getId()
                + " with " + loaded.getTurnCount() + " turns in " + dir);

        // Replies are registered under the keys PROBLEM-SOLUTION and LESSONS LEARNED. One is a
        // single-item JSON array with confidence 0.9, inside a fenced json block. The other is a
        // bare empty array.
        ScriptedLLMClient llm = new ScriptedLLMClient()
                .on("PROBLEM-SOLUTION", """
                        ```json
                        [{"problem": "NullPointerException in UserService",
                          "content": "Inject the repository through the constructor",
                          "relatedFiles": ["UserService.java"], "tags": ["bug-fix"], "confidence": 0.9}]
                        ```""")
                .on("LESSONS LEARNED", "[]");

        // Extraction runs on the loaded session, not the original, so it sees what came back from
        // the store.
        List<ExtractedKnowledge> knowledge = new LLMKnowledgeExtractor(llm)
                .extract(loaded, Set.of(ExtractionType.SOLUTION, ExtractionType.LEARNING));
        for (ExtractedKnowledge item : knowledge) {
            // Each item prints as "type: problem -> content [tags] (confidence n)".
            System.out.println(item.type() + ": " + item.problem() + " -> " + item.content()
                    + " " + item.tags() + " (confidence " + item.confidence() + ")");
        }
    }
}
