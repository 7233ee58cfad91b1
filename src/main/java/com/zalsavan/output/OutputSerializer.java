package com.zalsavan.output;

/**
 * Converts between objects and one output format, and tells an LLM how to write it.
 */
public interface OutputSerializer {

    /**
     * Instructions for an LLM to answer with an instance of the type in this format.
     */
    String getFormatInstructions(Class<?> type);

    /**
     * Read an instance of the type from text, which may sit in a Markdown code fence.
     */
    <T> T deserialize(String text, Class<T> type);

    String serialize(Object value);
}
