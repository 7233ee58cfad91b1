/*
 * Maps a strategy name, matched case-insensitively, to one of four handles (react, tot, got,
 * self-consistency), and each call to create builds a fresh handle through the matching
 * constructor reference.
 */
package com.zalsavan.reasoning.integration;

import com.zalsavan.reasoning.ReasoningStrategyHandle;

import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

/**
 * 默认策略句柄工厂，支持标准化的策略名。
 */
public final class DefaultReasoningStrategyHandleFactory implements ReasoningStrategyHandle.Factory {

    /**
     * Keys are stored in lower case because create lower-cases its input before the lookup. The
     * supported list in the error message comes from this map's key set, whose iteration order
     * Map.of leaves unspecified.
     */
    private static final Map<String, Supplier<ReasoningStrategyHandle>> STRATEGIES = Map.of(
            "react", ReActStrategyHandle::new,
            "tot", ToTStrategyHandle::new,
            "got", GoTStrategyHandle::new,
            "self-consistency", SelfConsistencyStrategyHandle::new
    );

    @Override
    public ReasoningStrategyHandle create(String strategyName) {
        // Locale.ROOT keeps the case folding independent of the default locale, so "GoT" always
        // becomes "got". A null name throws NullPointerException here.
        String key = strategyName.toLowerCase(Locale.ROOT);
        Supplier<ReasoningStrategyHandle> supplier = STRATEGIES.get(key);
        if (supplier == null) {
            throw new IllegalArgumentException(
                    "Unknown reasoning strategy: '" + strategyName + "'. Supported: " + STRATEGIES.keySet());
        }
        return supplier.get();
    }

}
