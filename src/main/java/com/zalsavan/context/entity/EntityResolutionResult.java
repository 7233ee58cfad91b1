package com.zalsavan.context.entity;

import java.util.List;

/**
 * The outcome of resolving an entity from attributes.
 *
 * @param status       how the resolution went
 * @param entity       the resolved entity, null unless found
 * @param confidence   how sure the match is, 0 to 1
 * @param alternatives other matches: the runners-up of a success, the candidates when ambiguous
 * @param sourceIds    the sources of the resolved entity
 * @param message      why nothing was resolved, or null
 */
public record EntityResolutionResult(
        Status status,
        Entity entity,
        double confidence,
        List<Entity> alternatives,
        List<String> sourceIds,
        String message
) {

    /**
     * How a resolution went.
     */
    public enum Status {
        RESOLVED,
        AMBIGUOUS,
        NOT_FOUND,
        ERROR
    }

    public EntityResolutionResult {
        alternatives = alternatives != null ? List.copyOf(alternatives) : List.of();
        sourceIds = sourceIds != null ? List.copyOf(sourceIds) : List.of();
    }

    public static EntityResolutionResult error(String message) {
        return new EntityResolutionResult(Status.ERROR, null, 0.0, null, null, message);
    }

    public static EntityResolutionResult notFound(String message) {
        return new EntityResolutionResult(Status.NOT_FOUND, null, 0.0, null, null, message);
    }

    public static EntityResolutionResult success(Entity entity, double confidence, List<String> sourceIds) {
        return new EntityResolutionResult(Status.RESOLVED, entity, confidence, null, sourceIds, null);
    }

    public static EntityResolutionResult successWithAlternatives(Entity best, double confidence,
                                                                 List<Entity> alternatives, List<String> sourceIds) {
        return new EntityResolutionResult(Status.RESOLVED, best, confidence, alternatives, sourceIds, null);
    }

    public static EntityResolutionResult ambiguous(List<Entity> candidates, List<String> sourceIds) {
        return new EntityResolutionResult(Status.AMBIGUOUS, null, 0.0, candidates, sourceIds,
                "Several entities match");
    }

    public boolean isResolved() {
        return status == Status.RESOLVED;
    }
}
