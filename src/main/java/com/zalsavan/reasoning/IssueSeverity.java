package com.zalsavan.reasoning;

/**
 * Severity of a reasoning issue.
 */
public enum IssueSeverity {
    /**
     * Declared from least to most severe, so ordinal and compareTo rank ERROR highest.
     */
    INFO,       // Minor observation
    WARNING,    // Potential problem
    ERROR       // Logical error
}
