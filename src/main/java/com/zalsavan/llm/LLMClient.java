package com.zalsavan.llm;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * A chat-capable language model, handed in by the library's caller.
 *
 * <p>Implementations provide the four-argument {@link #chat(String, Optional, Optional, Optional)};
 * every shorter or longer form funnels into it. History entries are maps
 * {@code {"role": "user"|"assistant", "content": text}} in order, the message comes after them;
 * tool entries are {@code {name, description}} or {@code {"function": {name, description}}}.
 */
public interface LLMClient {

    /**
     * The model name.
     */
    String getModel();

    /**
     * The sampling temperature.
     */
    float getTemperature();

    /**
     * The reply token limit, if any.
     */
    Optional<Integer> getMaxTokens();

    /**
     * Send a message with an optional system prompt, history and tools.
     */
    ChatResponse chat(
            String message,
            Optional<String> systemPrompt,
            Optional<List<Map<String, Object>>> history,
            Optional<List<Map<String, Object>>> tools);

    /**
     * Stream the reply to a message in chunks.
     */
    Stream<String> streamChat(
            String message,
            Optional<String> systemPrompt,
            Optional<List<Map<String, Object>>> history,
            Optional<List<Map<String, Object>>> tools);

    /**
     * Send a message alone.
     */
    default ChatResponse chat(String message) {
        return chat(message, Optional.empty(), Optional.empty(), Optional.empty());
    }

    /**
     * Send a message with a system prompt.
     */
    default ChatResponse chat(String message, String systemPrompt) {
        return chat(message, Optional.ofNullable(systemPrompt), Optional.empty(), Optional.empty());
    }

    /**
     * Send a message at a requested temperature. The default ignores the temperature; a client
     * that can vary it per call overrides this.
     */
    default ChatResponse chat(
            String message,
            Optional<String> systemPrompt,
            Optional<List<Map<String, Object>>> history,
            Optional<List<Map<String, Object>>> tools,
            float temperature) {
        return chat(message, systemPrompt, history, tools);
    }
}
