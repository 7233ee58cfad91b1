package com.zalsavan.session;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class FileSessionStoreTest {

    @TempDir
    Path dir;

    @Test
    void savedSessionLoadsBackFromAFreshStore() {
        AgentSession session = AgentSession.start("coder", "/p")
                .addUserMessage("fix the parser")
                .addToolCall("fileRead", Map.of("path", "Parser.java"))
                .addTag("bugfix");
        session.success();
        SessionStore.file(dir.toString()).save(session);

        AgentSession loaded = SessionStore.file(dir.toString()).load(session.getId()).orElseThrow();
        assertEquals("coder", loaded.getAgentName());
        assertEquals(session.getTurns(), loaded.getTurns());
        assertEquals(SessionOutcome.SUCCESS, loaded.getOutcome());
        assertEquals(session.getTags(), loaded.getTags());
    }
}
