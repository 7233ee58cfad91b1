package com.zalsavan.context.entity;

/**
 * How a merge picks between attribute values that disagree.
 */
public enum ConflictResolution {
    /** The value observed with the higher confidence. */
    HIGHEST_CONFIDENCE,
    /** The value observed last. */
    MOST_RECENT,
    /** The value from the source with the higher priority. */
    SOURCE_PRIORITY
}
