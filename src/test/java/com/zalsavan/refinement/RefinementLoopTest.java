/*
 * Drives the refinement loop, which re-prompts an agent or an LLM with the task and its failing
 * checks until its completion criteria pass, a stop hook fires or the iteration limit is reached.
 * It also checks each built-in criterion: shell command, JSON validity, LLM judgement and
 * forbidden text, along with how they add up to a score.
 */
package com.zalsavan.refinement;

import com.zalsavan.agents.Agent;
import com.zalsavan.stubs.ScriptedLLMClient;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RefinementLoopTest {

    @Test
    void agentRefinesUntilTheCriteriaAreMet() {
        List<String> prompts = new ArrayList<>();
        // The agent records each prompt and always returns a class with both required strings.
        Agent agent = message -> {
            prompts.add(message);
            return "public class Greeter { String hello() { return \"hi\"; } }";
        };
        RefinementLoop loop = RefinementLoop.builder().task("Write Greeter")
                .completionCriteria(CompletionCriteria.builder().mustContain("class Greeter", "hello").build())
                .build();

        // The draft lacks "hello", so refinement runs, and two iterations are counted before the
        // criteria pass.
        RefinementResult result = loop.execute(agent, "class Greeter {}");

        assertEquals(RefinementStatus.SUCCESS, result.status());
        assertEquals(2, result.iterationCount());
        // The first prompt restates the task under "ORIGINAL TASK:".
        assertTrue(prompts.getFirst().contains("ORIGINAL TASK: Write Greeter"));
        assertTrue(result.finalOutput().contains("hello()"));
    }

    @Test
    void llmLoopThatNeverPassesCountsItsIterations() {
        // Refinement prompts contain "ISSUES TO FIX", and the reply never contains "right", so the
        // criteria never pass.
        ScriptedLLMClient llm = new ScriptedLLMClient().on("ISSUES TO FIX", "still wrong");
        RefinementResult result = RefinementLoop.builder().task("t")
                .completionCriteria(CompletionCriteria.builder().mustContain("right").build())
                .maxIterations(3).build()
                .execute(llm, "wrong");

        // The loop ends at maxIterations 3, with one history entry per iteration.
        assertEquals(RefinementStatus.MAX_ITERATIONS, result.status());
        assertEquals(3, result.iterationCount());
        assertEquals(3, result.history().size());
    }

    @Test
    void compileSuccessHookStopsOnAPassingCompilerCheck() {
        List<IterationResult> seen = new ArrayList<>();
        // compilerCheck runs "true", a command that always succeeds, so onCompileSuccess stops the
        // loop even though "never" is missing. The status is therefore STOPPED rather than
        // SUCCESS, and the onIteration listener saw exactly one iteration.
        RefinementResult result = RefinementLoop.builder().task("t")
                .completionCriteria(CompletionCriteria.builder().compilerCheck("true").mustContain("never").build())
                .stopHook(StopHook.onCompileSuccess())
                .onIteration(seen::add)
                .build()
                .execute(message -> "x", "draft");

        assertEquals(RefinementStatus.STOPPED, result.status());
        assertEquals(1, seen.size());
    }

    @Test
    void builtInChecksJudgeTheOutput() {
        ScriptedLLMClient llm = new ScriptedLLMClient().on("Question: Is it polite\\?", "SCORE: 80\nREASON: ok");
        // The LLM given to withLLM serves the llmCheck. Its scripted SCORE: 80 is read as 0.8,
        // which falls short of the 0.9 bar.
        CompletionCriteria criteria = CompletionCriteria.builder().withLLM(llm)
                .testCommand("grep -q hello $OUTPUT")
                .validJson()
                .llmCheck("Is it polite?", 0.9)
                .mustNotContain("rude")
                .build();

        // Trace: the grep, valid-JSON and must-not-contain checks pass, and only "llm-check"
        // fails, so 3 passing out of 4 gives 0.75.
        EvaluationResult evaluation = criteria.evaluate("{\"text\": \"hello\"}");

        assertFalse(evaluation.allCriteriaMet());
        assertEquals(List.of("llm-check"), evaluation.failed().stream().map(CheckResult::checkName).toList());
        assertEquals(0.75, evaluation.overallScore());
        // With "bye" as the output, the grep for "hello" fails, so "shell-grep" is not among the
        // passed checks.
        assertFalse(criteria.evaluate("{\"text\": \"bye\"}").passed().stream()
                .anyMatch(r -> r.checkName().equals("shell-grep")));
    }
}
