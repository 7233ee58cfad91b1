package com.zalsavan.enums.agent;

/**
 * Priority of a goal or task; a higher value is more important.
 */
public enum Priority {
    LOW(1),
    NORMAL(2),
    HIGH(3),
    CRITICAL(4);

    private final int value;

    Priority(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
