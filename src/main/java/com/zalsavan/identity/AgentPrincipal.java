package com.zalsavan.identity;

/**
 * The identity an agent acts under.
 */
public record AgentPrincipal(String id) {}
