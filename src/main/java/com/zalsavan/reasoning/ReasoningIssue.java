package com.zalsavan.reasoning;

/**
 * An identified issue in the reasoning chain.
 */
record ReasoningIssue(
    int stepIndex,
    String description,
    IssueSeverity severity
) {}
