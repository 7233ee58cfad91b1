package com.zalsavan.annotations;

/**
 * Category of a norm.
 */
public enum NormType {
    /** The action must be taken when the condition holds. */
    OBLIGATION,
    /** The action must not be taken when the condition holds. */
    PROHIBITION,
    /** The action is explicitly allowed. */
    PERMISSION
}
