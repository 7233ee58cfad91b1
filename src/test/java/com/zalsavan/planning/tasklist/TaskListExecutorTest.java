/*
 * Tests parsing a PRD in JSON into a task list and running each task through an agent or a model.
 * Each task's output is checked against its criteria, with a per-task iteration limit. Finished
 * tasks trigger a completion callback and learnings go into progress memory, which can live in
 * memory or in files. Stop-on-first-failure marks later tasks as skipped.
 */
package com.zalsavan.planning.tasklist;

import com.zalsavan.agents.Agent;
import com.zalsavan.enums.agent.Priority;
import com.zalsavan.stubs.ScriptedLLMClient;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TaskListExecutorTest {

    /**
     * The first task has a repeated tag and a lowercase priority. The second has no id and no
     * criteria, and the third requires "never", which no reply here contains.
     */
    private static final String PRD = """
            {"name": "Calculator",
             "tasks": [
               {"id": "t1", "name": "Implement", "description": "Write the class", "priority": "high",
                "tags": ["java", "core", "java"], "criteria": {"mustContain": ["class Calculator"]}},
               {"name": "Document", "description": "Write docs"},
               {"name": "Ship", "criteria": {"mustContain": ["never"]}}
             ]}""";

    @TempDir
    Path dir;

    @Test
    void agentAnswersEachTaskAndLearningsAreKept() throws Exception {
        Path prd = dir.resolve("prd.json");
        Files.writeString(prd, PRD);
        TaskList list = PRDParser.parse(prd);
        TaskItem first = list.tasks().getFirst();
        assertEquals(Priority.HIGH, first.priority());
        // The repeated "java" tag collapses to one, and the first-seen order is kept.
        assertEquals(List.of("java", "core"), List.copyOf(first.tags()));

        List<String> asked = new ArrayList<>();
        // The agent returns class source only for the Implement prompt, which satisfies its
        // mustContain rule. Every other prompt gets "Docs written".
        Agent agent = message -> {
            asked.add(message);
            return message.contains("## Task: Implement") ? "public class Calculator {}" : "Docs written";
        };
        List<TaskResult> seen = new ArrayList<>();
        ProgressMemory memory = ProgressMemory.inMemory();
        TaskListResult result = TaskListExecutor.builder().taskList(list).progressMemory(memory)
                .maxIterationsPerTask(2).stopOnFirstFailure(true).onTaskComplete(seen::add).build()
                .execute(agent);

        // Ship fails because no output contains "never". It is the last task, so stopping on
        // failure leaves nothing to skip.
        assertEquals(List.of(TaskStatus.COMPLETED, TaskStatus.COMPLETED, TaskStatus.FAILED),
                result.results().stream().map(TaskResult::status).toList());
        assertEquals("Docs written", result.results().get(1).refinementResult().finalOutput());
        assertTrue(asked.get(1).contains("## Task: Document"));
        // The callback fires once per task, including the failed one.
        assertEquals(3, seen.size());
        // One learning is recorded per completed task, and the first comes from task t1.
        assertEquals(2, memory.size());
        assertEquals("t1", memory.getLearnings().getFirst().taskId());
    }

    @Test
    void llmRunAndStopOnFirstFailure() throws Exception {
        TaskList list = PRDParser.parseString("""
                {"name": "x", "tasks": [{"name": "Fail", "criteria": {"mustContain": ["never"]}},
                                        {"name": "Later"}]}""");
        // The key "." matches any prompt, so every request gets "nope".
        ScriptedLLMClient llm = new ScriptedLLMClient().on(".", "nope");

        TaskListResult result = TaskListExecutor.builder().taskList(list).maxIterationsPerTask(1)
                .stopOnFirstFailure(true).build().execute(llm);

        // The first task fails its criterion, and stop-on-failure marks the remaining task SKIPPED
        // instead of running it.
        assertEquals(List.of(TaskStatus.FAILED, TaskStatus.SKIPPED),
                result.results().stream().map(TaskResult::status).toList());
        // No task completed out of two, so the rate is 0.0.
        assertEquals(0.0, result.completionRate());
        assertTrue(llm.requests().getFirst().message().startsWith("## Task: Fail"));
    }

    @Test
    void progressMemoryKeepsLearningsInMemoryAndOnDisk() {
        // The same checks run against the in-memory store and the file store.
        for (ProgressMemory memory : List.of(ProgressMemory.inMemory(), ProgressMemory.file(dir))) {
            memory.recordLearning("t1", "Use BigDecimal", Set.of("math"));
            memory.recordLearning("t2", "Name tests well", Set.of("tests"));
            // Only t1 shares the "math" tag, so relevance is judged by tag overlap.
            assertEquals(List.of("Use BigDecimal"),
                    memory.getRelevantLearnings(Set.of("math")).stream().map(ProgressMemory.Learning::content).toList());
            assertTrue(memory.buildContextPrompt().contains("1. [t1] Use BigDecimal (tags: math)"));
        }
        // A fresh file store over the same directory reads back both learnings, so entries persist
        // across instances.
        assertEquals(2, ProgressMemory.file(dir).size());
    }
}
