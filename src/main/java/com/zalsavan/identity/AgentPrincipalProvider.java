package com.zalsavan.identity;

/**
 * Issues the identity an agent acts under; the library's caller hands it in.
 */
public interface AgentPrincipalProvider {
    AgentPrincipal issue(AgentDescriptor descriptor);
}
