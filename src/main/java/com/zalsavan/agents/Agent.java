package com.zalsavan.agents;

/**
 * An agent that answers a message.
 */
public interface Agent {
    /**
     * @return the agent's reply, never null
     */
    String chat(String message);
}
