package com.zalsavan.roles;

/**
 * What an agent is and what it works towards; the goal is the agent's system prompt.
 */
public record Role(String name, String goal) {}
