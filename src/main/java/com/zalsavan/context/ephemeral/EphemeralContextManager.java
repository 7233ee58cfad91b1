package com.zalsavan.context.ephemeral;

import com.zalsavan.annotations.Ephemeral;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Provides ephemeral context support to agents through annotations and explicit tracking.
 * 
 * <p>Usage:
 * <pre>{@code
 * public class BrowserAgent {
 *     @Ephemeral(keepLast = 3, keepSummary = true)
 *     public List<Screenshot> takeScreenshot() { ... }
 * }
 * 
 * // Or register programmatically
 * ephemeralManager.registerAction("takeScreenshot", 3);
 * }</pre>
 */
public class EphemeralContextManager {
    
    /**
     * Configuration for ephemeral results
     */
    public record EphemeralConfig(
        int keepLast,
        boolean keepSummary,
        String summaryTemplate
    ) {
        /**
         * The default keeps the summary on, using a template whose {count} and {action}
         * placeholders generateSummary fills in.
         */
        public EphemeralConfig(int keepLast) {
            this(keepLast, true, "[Previous {count} {action} results omitted]");
        }
        
        /**
         * Copies the annotation's three attributes as they are, with no range check on keepLast.
         */
        public static EphemeralConfig from(Ephemeral ephemeral) {
            return new EphemeralConfig(
                ephemeral.keepLast(),
                ephemeral.keepSummary(),
                ephemeral.summaryTemplate()
            );
        }
    }
    
    /**
     * Tracks a single result
     */
    public record TrackedResult(
        String id,
        String actionName,
        long timestamp,
        Object result
    ) {
        /**
         * Each result gets a random UUID as its ID and the wall-clock time in milliseconds at the
         * moment it is tracked.
         */
        public TrackedResult(String actionName, Object result) {
            this(UUID.randomUUID().toString(), actionName, System.currentTimeMillis(), result);
        }
    }
    
    /**
     * configs decides which actions are ephemeral. resultsByAction holds each action's results
     * oldest first, and resultsById indexes the same results by ID, so every add or removal must
     * update both result maps.
     */
    private final Map<String, EphemeralConfig> configs = new ConcurrentHashMap<>();
    private final Map<String, List<TrackedResult>> resultsByAction = new ConcurrentHashMap<>();
    private final Map<String, TrackedResult> resultsById = new ConcurrentHashMap<>();
    
    /**
     * Register an action as ephemeral (explicit registration)
     */
    public void registerAction(String actionName, int keepLast) {
        registerAction(actionName, new EphemeralConfig(keepLast));
    }
    
    /**
     * Register with full configuration
     */
    public void registerAction(String actionName, EphemeralConfig config) {
        // Re-registering replaces the config, but putIfAbsent keeps the existing result list.
        // Earlier results survive, and the new keepLast applies at the next prune.
        configs.put(actionName, config);
        resultsByAction.putIfAbsent(actionName, new CopyOnWriteArrayList<>());
    }
    
    /**
     * Register from method metadata (annotation-based)
     */
    public void registerFromMethod(Method method) {
        // Actions are keyed by method name only, so overloaded methods share one entry and the
        // last registration wins. Methods without the annotation are ignored.
        Ephemeral ephemeral = method.getAnnotation(Ephemeral.class);
        if (ephemeral != null) {
            registerAction(method.getName(), EphemeralConfig.from(ephemeral));
        }
    }
    
    /**
     * Check if an action is registered as ephemeral
     */
    public boolean isEphemeral(String actionName) {
        return configs.containsKey(actionName);
    }
    
    /**
     * Get the config for an action (or null if not ephemeral)
     */
    public EphemeralConfig getConfig(String actionName) {
        return configs.get(actionName);
    }
    
    /**
     * Track a new result.
     * 
     * @return The tracked result with assigned ID
     */
    public TrackedResult trackResult(String actionName, Object result) {
        // Unregistered actions are rejected because only registration creates the result list read
        // below.
        if (!isEphemeral(actionName)) {
            throw new IllegalArgumentException("Action not registered as ephemeral: " + actionName);
        }
        
        TrackedResult tracked = new TrackedResult(actionName, result);
        List<TrackedResult> results = resultsByAction.get(actionName);
        // Appending keeps the list in arrival order, and pruning relies on that to treat index 0
        // as the oldest.
        results.add(tracked);
        resultsById.put(tracked.id(), tracked);
        
        return tracked;
    }
    
    /**
     * Get IDs of results that should be removed (older than keepLast).
     *
     * @param actionName The action to check
     * @return List of IDs to remove, or empty if none
     */
    public List<String> getResultsToRemove(String actionName) {
        EphemeralConfig config = configs.get(actionName);
        if (config == null) return List.of();

        List<TrackedResult> results = resultsByAction.get(actionName);
        if (results == null || results.size() <= config.keepLast()) {
            return List.of();
        }

        // Selects the oldest entries beyond keepLast without removing anything; 5 results with
        // keepLast 3 give the IDs at indexes 0 and 1.
        int toRemove = results.size() - config.keepLast();
        List<String> idsToRemove = new ArrayList<>(toRemove);
        for (int i = 0; i < toRemove; i++) {
            idsToRemove.add(results.get(i).id());
        }
        return idsToRemove;
    }

    /**
     * Prune older results beyond the keepLast threshold. Synchronized, so overlapping prunes of
     * one action never remove more than its excess.
     * 
     * @param actionName The action to prune
     * @return List of removed results
     */
    public synchronized List<TrackedResult> pruneResults(String actionName) {
        EphemeralConfig config = configs.get(actionName);
        if (config == null) return List.of();
        
        List<TrackedResult> results = resultsByAction.get(actionName);
        if (results == null || results.size() <= config.keepLast()) {
            return List.of();
        }
        
        // Same count as getResultsToRemove: 5 results with keepLast 3 remove 2, and keepLast 0
        // removes every result.
        int toRemove = results.size() - config.keepLast();
        List<TrackedResult> removed = new ArrayList<>(toRemove);
        
        for (int i = 0; i < toRemove; i++) {
            // Repeatedly removing index 0 takes the oldest first. The ID index is updated in the
            // same step, so getResult no longer finds a pruned result.
            TrackedResult result = results.remove(0);
            resultsById.remove(result.id());
            removed.add(result);
        }
        
        return removed;
    }
    
    /**
     * Prune all ephemeral results across all actions.
     * 
     * @return Map of action name to removed results
     */
    public Map<String, List<TrackedResult>> pruneAll() {
        Map<String, List<TrackedResult>> allRemoved = new HashMap<>();
        
        // Only actions that actually lost results appear in the returned map.
        for (String actionName : configs.keySet()) {
            List<TrackedResult> removed = pruneResults(actionName);
            if (!removed.isEmpty()) {
                allRemoved.put(actionName, removed);
            }
        }
        
        return allRemoved;
    }
    
    /**
     * Generate summary message for pruned results.
     * 
     * @param actionName The action name
     * @param removedCount Number of removed results
     * @return Summary message or null if keepSummary is false
     */
    public String generateSummary(String actionName, int removedCount) {
        EphemeralConfig config = configs.get(actionName);
        // Returns null both for unregistered actions and when keepSummary is off, so callers must
        // handle null.
        if (config == null || !config.keepSummary()) {
            return null;
        }
        
        // Every occurrence of each placeholder is replaced. With the default template, action
        // "takeScreenshot" and count 2 give "[Previous 2 takeScreenshot results omitted]".
        return config.summaryTemplate()
            .replace("{count}", String.valueOf(removedCount))
            .replace("{action}", actionName);
    }
    
    /**
     * Get current results for an action
     */
    public List<TrackedResult> getResults(String actionName) {
        List<TrackedResult> results = resultsByAction.get(actionName);
        // Returns a copy, so later tracking or pruning does not change the caller's list.
        return results != null ? List.copyOf(results) : List.of();
    }
    
    /**
     * Get a specific result by ID
     */
    public TrackedResult getResult(String resultId) {
        return resultsById.get(resultId);
    }
    
    /**
     * Get result count for an action
     */
    public int getResultCount(String actionName) {
        List<TrackedResult> results = resultsByAction.get(actionName);
        return results != null ? results.size() : 0;
    }
    
    /**
     * Clear all tracked results for an action
     */
    public void clearResults(String actionName) {
        List<TrackedResult> results = resultsByAction.get(actionName);
        if (results != null) {
            // IDs are dropped from the index before the list is cleared, since the list is the
            // only place they can be enumerated.
            for (TrackedResult result : results) {
                resultsById.remove(result.id());
            }
            results.clear();
        }
    }
    
    /**
     * Clear all tracked results
     */
    public void clearAll() {
        // Configs and the per-action lists stay in place, so registered actions can keep tracking
        // without registering again.
        resultsByAction.values().forEach(List::clear);
        resultsById.clear();
    }
    
    /**
     * Get all registered action names
     */
    public Set<String> getRegisteredActions() {
        return Set.copyOf(configs.keySet());
    }
    
    /**
     * Get statistics about tracked results
     */
    public Map<String, Integer> getStats() {
        Map<String, Integer> stats = new HashMap<>();
        // Every registered action appears, with 0 when it has no results.
        for (String actionName : configs.keySet()) {
            stats.put(actionName, getResultCount(actionName));
        }
        return stats;
    }
}
