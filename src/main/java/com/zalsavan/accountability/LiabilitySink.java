package com.zalsavan.accountability;

import com.zalsavan.identity.AgentPrincipal;

/**
 * Receives a record of every tool call an agent made; the library's caller hands it in.
 */
public interface LiabilitySink {
    void record(AgentPrincipal principal, String toolName, String input, String output);
}
