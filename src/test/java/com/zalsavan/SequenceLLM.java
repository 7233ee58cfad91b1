/*
 * Scripted test LLM: each chat returns the next reply from the fixed list and wraps around after
 * the last one. It ignores the message, system prompt, history and tools. The calls counter lets a
 * test see how many chats ran.
 */
package com.zalsavan;

import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMClient;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

/**
 * Test fake: answers each chat with the next reply in order, cycling.
 */
public final class SequenceLLM implements LLMClient {
    private final List<String> replies;
    private final AtomicInteger calls = new AtomicInteger();

    /**
     * At least one reply is needed; with none, the modulo in chat divides by zero.
     */
    public SequenceLLM(String... replies) {
        this.replies = List.of(replies);
    }

    public int calls() {
        return calls.get();
    }

    @Override
    public String getModel() {
        return "sequence";
    }

    @Override
    public float getTemperature() {
        return 0;
    }

    @Override
    public Optional<Integer> getMaxTokens() {
        return Optional.empty();
    }

    @Override
    public ChatResponse chat(String message, Optional<String> systemPrompt,
                             Optional<List<Map<String, Object>>> history, Optional<List<Map<String, Object>>> tools) {
        // The counter is read and incremented atomically, then taken modulo the list size. For
        // example, with three replies the fourth call gets index 3 % 3 = 0, the first reply again.
        return new ChatResponse(replies.get(calls.getAndIncrement() % replies.size()));
    }

    @Override
    public Stream<String> streamChat(String message, Optional<String> systemPrompt,
                                     Optional<List<Map<String, Object>>> history, Optional<List<Map<String, Object>>> tools) {
        // Streaming delegates to chat, so it also advances the counter, and it yields the whole
        // reply as one element.
        return Stream.of(chat(message, systemPrompt, history, tools).getContent());
    }
}
