package com.zalsavan.planning.llm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Human-in-the-loop approval gate that presents an LLM-generated plan
 * for review before execution begins.
 *
 * <p>Supports automatic approval, synchronous callback,
 * and plan modification (removing/reordering steps).
 *
 * <pre>{@code
 * PlanApprovalGate gate = PlanApprovalGate.builder()
 *     .reviewCallback(plan -> {
 *         System.out.println("Review plan: " + plan.goal());
 *         return ApprovalDecision.approve();
 *     })
 *     .build();
 *
 * Optional<LLMPlan> approved = gate.review(plan);
 * }</pre>
 *
 * @see LLMPlan
 * @see LLMDynamicPlanner
 */
public final class PlanApprovalGate {

    private static final Logger log = LoggerFactory.getLogger(PlanApprovalGate.class);

    private final PlanReviewCallback reviewCallback;
    private final boolean autoApproveEmpty;

    private PlanApprovalGate(Builder builder) {
        // A gate without a callback fails here when it is built, rather than on its first review.
        this.reviewCallback = Objects.requireNonNull(builder.reviewCallback, "reviewCallback");
        this.autoApproveEmpty = builder.autoApproveEmpty;
    }

    /**
     * Creates a builder.
     *
     * @return the builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Creates a gate that auto-approves all plans.
     *
     * @return the auto-approve gate
     */
    public static PlanApprovalGate autoApprove() {
        // The callback ignores its input, so every plan, empty or not, is returned unchanged.
        return builder()
                .reviewCallback(plan -> ApprovalDecision.approve())
                .build();
    }

    /**
     * Reviews a plan and returns the approval decision.
     *
     * <p>Empty plans are auto-approved if {@code autoApproveEmpty} is true.
     *
     * @param plan the plan to review
     * @return the reviewed (possibly modified) plan, or empty if rejected
     */
    public Optional<LLMPlan> review(LLMPlan plan) {
        Objects.requireNonNull(plan, "plan");

        // With autoApproveEmpty off, an empty plan still goes to the callback and can be rejected
        // or modified like any other.
        if (plan.isEmpty() && autoApproveEmpty) {
            log.debug("Auto-approving empty plan");
            return Optional.of(plan);
        }

        log.info("Presenting plan for review: {} steps for goal '{}'",
                plan.size(), plan.goal());

        // The callback runs synchronously on the caller's thread. Any exception it throws
        // propagates out of review.
        ApprovalDecision decision = reviewCallback.review(plan);

        // This switch has no default, so adding an ApprovalType constant stops compilation here
        // until the new type is handled.
        return switch (decision.type()) {
            case APPROVED -> {
                log.info("Plan approved");
                yield Optional.of(plan);
            }
            case REJECTED -> {
                log.info("Plan rejected: {}", decision.reason());
                yield Optional.empty();
            }
            // Only MODIFIED decisions read removedSteps and newOrder. On the other types those
            // lists are ignored.
            case MODIFIED -> {
                LLMPlan modified = applyModifications(plan, decision);
                log.info("Plan modified: {} steps (was {})", modified.size(), plan.size());
                yield Optional.of(modified);
            }
        };
    }

    /**
     * Generates and reviews a plan from a dynamic planner.
     *
     * @param planner the LLM dynamic planner
     * @param goal    the goal
     * @return approved plan, or empty if rejected
     */
    public Optional<LLMPlan> generateAndReview(LLMDynamicPlanner planner, String goal) {
        return generateAndReview(planner, goal, Map.of());
    }

    /**
     * Generates and reviews a plan from a dynamic planner with initial state.
     *
     * @param planner      the LLM dynamic planner
     * @param goal         the goal
     * @param initialState initial world state
     * @return approved plan, or empty if rejected
     */
    public Optional<LLMPlan> generateAndReview(LLMDynamicPlanner planner, String goal,
                                                Map<String, Object> initialState) {
        // The plan is generated before review. If the planner throws, the callback is never
        // reached.
        LLMPlan plan = planner.generatePlan(goal, initialState);
        return review(plan);
    }

    /**
     * Removals run before reordering, so newOrder is applied to the plan that remains after
     * removal, not to the original plan.
     */
    private LLMPlan applyModifications(LLMPlan plan, ApprovalDecision decision) {
        LLMPlan result = plan;

        // Remove steps by index (in reverse order to preserve indices)
        if (!decision.removedSteps().isEmpty()) {
            List<Integer> toRemove = new ArrayList<>(decision.removedSteps());
            // Highest index first keeps the lower indices pointing at their original steps.
            // Example: removing [1, 3] from A,B,C,D drops D and then B, leaving A,C. In ascending
            // order, after B is gone only three steps remain and index 3 would be skipped.
            // Duplicate indices are not collapsed, so each occurrence is applied to the plan as it
            // stands at that point.
            toRemove.sort(Comparator.reverseOrder());
            for (int idx : toRemove) {
                // Negative and out-of-range indices are skipped silently instead of failing the
                // whole decision.
                if (idx >= 0 && idx < result.size()) {
                    result = result.withoutStep(idx);
                }
            }
        }

        // Reorder if a new order is provided
        if (!decision.newOrder().isEmpty()) {
            result = result.withReorderedSteps(decision.newOrder());
        }

        return result;
    }

    /**
     * Callback interface for plan review.
     */
    @FunctionalInterface
    public interface PlanReviewCallback {

        /**
         * Reviews a plan and returns an approval decision.
         *
         * @param plan the plan to review
         * @return the approval decision
         */
        ApprovalDecision review(LLMPlan plan);
    }

    /**
     * The result of a plan review.
     *
     * @param type         the approval type
     * @param reason       rejection reason (for REJECTED type)
     * @param removedSteps indices of steps to remove (for MODIFIED type)
     * @param newOrder     new ordering of step indices (for MODIFIED type)
     */
    public record ApprovalDecision(
            ApprovalType type,
            String reason,
            List<Integer> removedSteps,
            List<Integer> newOrder
    ) {

        public ApprovalDecision {
            Objects.requireNonNull(type, "type");
            // Null lists become empty, so an empty list means "nothing to remove" or "keep the
            // order". List.copyOf takes a snapshot and throws on null elements.
            removedSteps = removedSteps != null ? List.copyOf(removedSteps) : List.of();
            newOrder = newOrder != null ? List.copyOf(newOrder) : List.of();
        }

        /**
         * Approves the plan as-is.
         *
         * @return approval decision
         */
        public static ApprovalDecision approve() {
            return new ApprovalDecision(ApprovalType.APPROVED, null, List.of(), List.of());
        }

        /**
         * Rejects the plan with a reason.
         *
         * @param reason the rejection reason
         * @return rejection decision
         */
        public static ApprovalDecision reject(String reason) {
            return new ApprovalDecision(ApprovalType.REJECTED, reason, List.of(), List.of());
        }

        /**
         * Removes steps at the given indices.
         *
         * @param stepsToRemove indices of steps to remove
         * @return modification decision
         */
        public static ApprovalDecision removeSteps(List<Integer> stepsToRemove) {
            return new ApprovalDecision(ApprovalType.MODIFIED, null,
                    stepsToRemove, List.of());
        }

        /**
         * Reorders steps according to the given new order.
         *
         * @param newOrder the new ordering (list of original indices)
         * @return modification decision
         */
        public static ApprovalDecision reorder(List<Integer> newOrder) {
            return new ApprovalDecision(ApprovalType.MODIFIED, null,
                    List.of(), newOrder);
        }

        /**
         * Creates a decision that removes and reorders steps.
         *
         * @param removedSteps indices of steps to remove
         * @param newOrder     new ordering
         * @return modification decision
         */
        public static ApprovalDecision modify(List<Integer> removedSteps, List<Integer> newOrder) {
            return new ApprovalDecision(ApprovalType.MODIFIED, null,
                    removedSteps, newOrder);
        }
    }

    /**
     * Type of approval decision.
     */
    public enum ApprovalType {
        /** Plan approved without changes. */
        APPROVED,
        /** Plan rejected. */
        REJECTED,
        /** Plan approved with modifications. */
        MODIFIED
    }

    /**
     * Builder for {@link PlanApprovalGate}.
     */
    public static final class Builder {

        private PlanReviewCallback reviewCallback;
        /**
         * Empty plans skip the callback unless a caller turns this off.
         */
        private boolean autoApproveEmpty = true;

        private Builder() {
        }

        /**
         * Sets the review callback.
         *
         * @param callback review callback
         * @return this builder
         */
        public Builder reviewCallback(PlanReviewCallback callback) {
            this.reviewCallback = callback;
            return this;
        }

        /**
         * Sets whether to auto-approve empty plans.
         *
         * @param autoApprove auto-approve
         * @return this builder
         */
        public Builder autoApproveEmpty(boolean autoApprove) {
            this.autoApproveEmpty = autoApprove;
            return this;
        }

        /**
         * Builds the gate.
         *
         * @return the gate
         */
        public PlanApprovalGate build() {
            return new PlanApprovalGate(this);
        }
    }
}
