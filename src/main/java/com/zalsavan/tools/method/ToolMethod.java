package com.zalsavan.tools.method;

/**
 * A tool an agent can call by name with a text input.
 */
public interface ToolMethod {

    /** The registry key and the name the model sees. */
    String name();

    String description();

    /**
     * Run the tool.
     *
     * @param input the action input text
     * @return the tool's output as text
     */
    String invoke(String input);
}
