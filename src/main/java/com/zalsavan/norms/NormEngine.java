package com.zalsavan.norms;

import com.zalsavan.annotations.Norm;
import com.zalsavan.annotations.NormType;
import com.zalsavan.annotations.Norms;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Evaluates normative constraints from {@link Norm} annotations
 * and the {@link NormEntry} data model.
 * 
 * <p>Provides norm checking, obligation tracking, and violation detection.
 * 
 * @see Norm
 * @see Norms
 * @see NormType
 * @see NormEntry
 */
public final class NormEngine {
    
    private static final Logger log = LoggerFactory.getLogger(NormEngine.class);
    
    /**
     * CopyOnWriteArrayList lets addNorm run while checks iterate. Each loop sees the list as it
     * was when the loop started.
     */
    private final List<NormEntry> norms;
    
    private NormEngine(List<NormEntry> norms) {
        // Copies the given list, so later changes to the caller's list do not reach the engine.
        this.norms = new CopyOnWriteArrayList<>(norms);
    }
    
    /**
     * Creates a NormEngine from annotations on the given class.
     * 
     * @param clazz the agent class with norm annotations
     * @return configured NormEngine
     */
    public static NormEngine fromAnnotations(Class<?> clazz) {
        // Container entries come first, then a lone @Norm, then any repeatable ones not already
        // present.
        List<NormEntry> entries = new ArrayList<>();
        
        // Check for @Norms container
        Norms normsContainer = clazz.getAnnotation(Norms.class);
        if (normsContainer != null) {
            for (Norm norm : normsContainer.value()) {
                entries.add(toEntry(norm));
            }
        }
        
        // Check for single @Norm annotation
        Norm singleNorm = clazz.getAnnotation(Norm.class);
        // A lone @Norm is only taken when there is no container. The repeatable pass below would
        // find it anyway, and the contains check keeps it from being added twice.
        if (singleNorm != null && normsContainer == null) {
            entries.add(toEntry(singleNorm));
        }
        
        // Check for repeatable @Norm annotations
        for (Norm norm : clazz.getAnnotationsByType(Norm.class)) {
            NormEntry entry = toEntry(norm);
            // NormEntry is a record, so contains compares all five fields. Two identical @Norm
            // annotations become a single entry.
            if (!entries.contains(entry)) {
                entries.add(entry);
            }
        }
        
        return new NormEngine(entries);
    }
    
    /**
     * Creates a NormEngine from explicit NormEntry instances.
     * @param norms the norms to enforce
     * @return configured NormEngine
     */
    public static NormEngine of(NormEntry... norms) {
        // List.of throws NullPointerException on a null array or a null element.
        return new NormEngine(List.of(norms));
    }
    
    /**
     * Creates a NormEngine from a list of NormEntry instances.
     * @param norms the norms to enforce
     * @return configured NormEngine
     */
    public static NormEngine of(List<NormEntry> norms) {
        return new NormEngine(norms);
    }
    
    /**
     * Checks if an action is permitted under current norms.
     * 
     * <p>Active prohibitions on the action are reported as violations.
     * 
     * @param actionName the action to check
     * @param conditionEvaluator a function that evaluates condition expressions
     * @return check result indicating permission status
     */
    public CheckResult checkAction(String actionName, 
                                   Predicate<String> conditionEvaluator) {
        List<NormViolation> violations = new ArrayList<>();
        
        for (NormEntry norm : norms) {
            // norm.action() is never null, so a null actionName matches no norm and yields no
            // violations.
            if (!norm.action().equals(actionName)) {
                continue;
            }
            
            // The evaluator is only called for non-blank conditions. Unconditional norms always
            // apply.
            boolean conditionActive = !norm.hasCondition() || 
                                      conditionEvaluator.test(norm.condition());
            
            // Only prohibitions produce violations here. A permission on the same action does not
            // cancel an active prohibition.
            if (conditionActive && norm.type() == NormType.PROHIBITION) {
                violations.add(new NormViolation(
                    norm, actionName, 
                    "Action prohibited: " + norm.description()
                ));
                log.warn("Norm violation: PROHIBITION on '{}' - {}", 
                    actionName, norm.description());
            }
        }
        
        return new CheckResult(violations);
    }
    
    /**
     * Checks obligations against fulfilled actions.
     * 
     * <p>Active obligations whose action has not been fulfilled are reported as violations.
     * 
     * @param fulfilledActions set of actions already completed
     * @param conditionEvaluator evaluates condition expressions
     * @return check result with unfulfilled obligations as violations
     */
    public CheckResult checkObligations(Set<String> fulfilledActions,
                                         Predicate<String> conditionEvaluator) {
        List<NormViolation> violations = new ArrayList<>();
        
        for (NormEntry norm : norms) {
            if (norm.type() != NormType.OBLIGATION) {
                continue;
            }
            
            boolean conditionActive = !norm.hasCondition() || 
                                      conditionEvaluator.test(norm.condition());
            
            // fulfilledActions must be non-null. An obligation counts as met when its action name
            // is in the set exactly.
            if (conditionActive && !fulfilledActions.contains(norm.action())) {
                violations.add(new NormViolation(
                    norm, norm.action(),
                    "Obligation not fulfilled: " + norm.description()
                ));
                log.warn("Norm violation: OBLIGATION '{}' not fulfilled - {}", 
                    norm.action(), norm.description());
            }
        }
        
        return new CheckResult(violations);
    }
    
    /**
     * Gets all active obligations based on current conditions.
     * @param conditionEvaluator evaluates condition expressions
     * @return active obligations sorted by priority (highest first)
     */
    public List<NormEntry> getActiveObligations(
            Predicate<String> conditionEvaluator) {
        // reversed() puts the highest priority first. Equal priorities keep list order because
        // stream sorting is stable.
        return norms.stream()
            .filter(n -> n.type() == NormType.OBLIGATION)
            .filter(n -> !n.hasCondition() || 
                         conditionEvaluator.test(n.condition()))
            .sorted(Comparator.comparingInt(NormEntry::priority).reversed())
            .toList();
    }
    
    /**
     * Gets all active prohibitions based on current conditions.
     * @param conditionEvaluator evaluates condition expressions
     * @return active prohibitions
     */
    public List<NormEntry> getActiveProhibitions(
            Predicate<String> conditionEvaluator) {
        return norms.stream()
            .filter(n -> n.type() == NormType.PROHIBITION)
            .filter(n -> !n.hasCondition() || 
                         conditionEvaluator.test(n.condition()))
            .toList();
    }
    
    /**
     * Gets all active permissions based on current conditions.
     * @param conditionEvaluator evaluates condition expressions
     * @return active permissions
     */
    public List<NormEntry> getActivePermissions(
            Predicate<String> conditionEvaluator) {
        return norms.stream()
            .filter(n -> n.type() == NormType.PERMISSION)
            .filter(n -> !n.hasCondition() || 
                         conditionEvaluator.test(n.condition()))
            .toList();
    }
    
    /**
     * Gets all registered norms.
     * @return all norms in the engine
     */
    public List<NormEntry> getAllNorms() {
        // Immutable snapshot; norms added later do not appear in it.
        return List.copyOf(norms);
    }
    
    /**
     * Adds a norm at runtime.
     * @param norm the norm to add
     */
    public void addNorm(NormEntry norm) {
        // Throws NullPointerException on null. The new norm is seen only by checks that start
        // after this call.
        norms.add(Objects.requireNonNull(norm));
    }
    
    private static NormEntry toEntry(Norm norm) {
        return new NormEntry(
            norm.type(),
            norm.condition(),
            norm.action(),
            norm.description(),
            norm.priority()
        );
    }
    
    /** Result of a norm check. */
    public record CheckResult(List<NormViolation> violations) {
        public CheckResult {
            // Immutable copy; List.copyOf rejects a null list or null elements.
            violations = List.copyOf(violations);
        }
        
        /** Returns true if no violations were found. */
        public boolean isAllowed() {
            return violations.isEmpty();
        }
        
        /** Returns true if any violations were found. */
        public boolean isViolation() {
            return !violations.isEmpty();
        }
    }
}
