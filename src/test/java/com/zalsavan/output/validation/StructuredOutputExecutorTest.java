/*
 * Tests that the structured output executor turns a model reply into a typed record, checks the
 * parsed fields against a list of validation rules, and asks again when a reply fails to parse or
 * breaks a rule. A fixed series of scripted replies lets each test control exactly how many
 * attempts pass or fail.
 */
package com.zalsavan.output.validation;

import com.zalsavan.SequenceLLM;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StructuredOutputExecutorTest {

    record Person(String name, int age) {}

    /**
     * Builds an executor with four rules on the parsed fields. With maxRetries 2, the first test
     * counts three attempts in all.
     */
    private static StructuredOutputExecutor<Person> executor(SequenceLLM llm, int retries) {
        return StructuredOutputExecutor.<Person>builder().llm(llm).targetType(Person.class).maxRetries(retries)
                .rules(List.of(ValidationRule.notNull("name"), ValidationRule.range("age", 0, 120),
                        ValidationRule.pattern("name", "[A-Z][a-z]+"),
                        ValidationRule.custom("adults only", m -> ((Number) m.get("age")).intValue() >= 18)))
                .build();
    }

    @Test
    void retriesAfterABadReplyAndReturnsTheTypedValue() {
        // The first reply is not JSON. The second is fenced JSON that breaks both the pattern rule
        // (lowercase "ann") and the range rule (150). Only the third passes every rule, so the
        // result reports 3 attempts.
        SequenceLLM llm = new SequenceLLM("not json",
                "```json\n{\"name\": \"ann\", \"age\": 150}\n```",
                "{\"name\": \"Ann\", \"age\": 30}");

        StructuredOutputExecutor.StructuredOutputResult<Person> result = executor(llm, 2).generate("Who?");

        assertTrue(result.success());
        assertEquals(new Person("Ann", 30), result.value());
        assertEquals(3, result.attempts());
    }

    @Test
    void reportsEveryErrorWhenRetriesRunOut() {
        StructuredOutputExecutor.StructuredOutputResult<Person> result =
                executor(new SequenceLLM("{\"name\": null, \"age\": 7}"), 0).generate("Who?");

        assertFalse(result.success());
        // With no retries, the single reply is final, and the test expects exactly these two
        // messages, in rule order. A custom rule reports its description as its message.
        assertEquals(List.of("Field 'name' must not be null", "adults only"), result.errors());
    }
}
