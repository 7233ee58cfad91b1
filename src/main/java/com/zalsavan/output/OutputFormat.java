package com.zalsavan.output;

/**
 * Formats an LLM can be asked to answer in.
 */
public enum OutputFormat {
    JSON
}
