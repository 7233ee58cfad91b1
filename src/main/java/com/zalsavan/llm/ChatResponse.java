package com.zalsavan.llm;

import java.util.Objects;

/**
 * The reply of a chat call to an LLM.
 */
public final class ChatResponse {
    private final String content;

    /**
     * @param content the reply text; null becomes empty
     */
    public ChatResponse(String content) {
        this.content = Objects.requireNonNullElse(content, "");
    }

    /**
     * The reply text, never null.
     */
    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return content;
    }
}
