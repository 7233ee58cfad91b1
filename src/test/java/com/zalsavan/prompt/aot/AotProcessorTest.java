/*
 * Tests the processor that asks a model to split a problem into atoms, solves each atom with its
 * own prompt once its dependencies are answered, and asks the model to synthesize a final answer
 * with a confidence. Replies are scripted by prompt text. Every processor is shut down in finally.
 */
package com.zalsavan.prompt.aot;

import com.zalsavan.stubs.ScriptedLLMClient;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AotProcessorTest {

    /**
     * Each block gives an atom number, type, prompt and dependencies, either NONE or atom ids.
     * Atom 3 waits for atoms 1 and 2.
     */
    private static final String ATOMS = """
            ATOM 1: Find the budget
            TYPE: RETRIEVAL
            PROMPT: What is the budget?
            DEPENDS: NONE

            ATOM 2: Find the dates
            TYPE: RETRIEVAL
            PROMPT: When is the trip?
            DEPENDS: NONE

            ATOM 3: Choose hotels
            TYPE: REASONING
            PROMPT: Which hotel fits?
            DEPENDS: atom-1, atom-2
            """;

    @Test
    void decomposesSolvesInDependencyOrderAndSynthesizes() {
        // "\\?" escapes the question mark because the keys are matched as patterns.
        ScriptedLLMClient llm = new ScriptedLLMClient()
                .on("Problem to decompose", ATOMS)
                .on("You are synthesizing", "ANSWER: Hotel Roma\nREASONING: fits budget\nCONFIDENCE: 80%")
                .on("Which hotel fits\\?", "Hotel Roma\nConfidence: 70%")
                .on("What is the budget\\?", "500 euros\nConfidence: 90%")
                .on("When is the trip\\?", "May\nConfidence: 90%");
        AotProcessor processor = new AotProcessor(llm);
        try {
            // The forced call takes the decomposition path regardless of the question.
            AotResult result = processor.processForced("Plan my holiday in Rome");

            assertTrue(result.isSuccess());
            assertEquals("Hotel Roma", result.getAnswer());
            Atom hotels = result.getAtoms().stream().filter(a -> a.getId().equals("atom-3")).findFirst().orElseThrow();
            // Atom numbers become ids of the form "atom-N", and dependencies keep their listed
            // order.
            assertEquals(List.of("atom-1", "atom-2"), hotels.getDependencies());
            String hotelPrompt = llm.requests().stream().map(ScriptedLLMClient.Request::message)
                    .filter(m -> m.contains("Which hotel fits?")).findFirst().orElseThrow();
            // A dependent atom's prompt includes each dependency's description with its answer,
            // for example "Find the budget: 500 euros", without the confidence line.
            assertTrue(hotelPrompt.contains("Find the budget: 500 euros") && hotelPrompt.contains("Find the dates: May"));
        } finally {
            processor.shutdown();
        }
    }

    @Test
    void summariesGoToTheModelAndRepeatedAtomNumbersAreSolved() {
        // Both atoms are numbered 1, yet both must still be solved.
        ScriptedLLMClient llm = new ScriptedLLMClient()
                .on("Problem to decompose", """
                        ATOM 1: Read it
                        TYPE: RETRIEVAL
                        PROMPT: What does the text say?
                        DEPENDS: NONE

                        ATOM 1: Shorten it
                        TYPE: REASONING
                        PROMPT: How can it be shorter?
                        DEPENDS: NONE
                        """)
                .on("You are synthesizing", "ANSWER: A short text\nCONFIDENCE: 80%")
                .on("What does the text say\\?|How can it be shorter\\?", "Fine\nConfidence: 90%");
        AotProcessor processor = new AotProcessor(llm);
        try {
            AotResult result = processor.processForced("Summarize this text for the specialist");

            assertTrue(result.isSuccess());
            // Both atoms are kept even though their numbers repeat.
            assertEquals(2, result.getAtoms().size());
        } finally {
            processor.shutdown();
        }
    }

    @Test
    void aFailedAtomIsAFailureNotAnAnswer() {
        // Only the decomposition prompt is scripted, so every other request fails.
        AotProcessor processor = new AotProcessor(new ScriptedLLMClient().on("Problem to decompose", ATOMS));
        try {
            // The short question is handled without decomposition, and the unscripted reply's
            // error becomes the result's error message.
            AotResult simple = processor.process("Hi?");
            assertFalse(simple.isSuccess());
            assertTrue(simple.getErrorMessage().startsWith("Error: No scripted reply"));

            AotResult forced = processor.processForced("Plan my holiday in Rome");
            assertFalse(forced.isSuccess());
            // When no atom gets an answer, the result is a failure with this message instead of a
            // synthesized answer.
            assertEquals("No atoms were successfully solved", forced.getErrorMessage());
        } finally {
            processor.shutdown();
        }
    }
}
