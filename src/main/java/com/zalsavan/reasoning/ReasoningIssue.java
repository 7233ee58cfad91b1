package com.zalsavan.reasoning;

/**
 * An identified issue in the reasoning chain.
 */
public record ReasoningIssue(
    int stepIndex,
    String description,
    IssueSeverity severity
) {}
