package com.zalsavan.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a role method as a planning action.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ActionSpec {
    String description() default "";

    /** Condition on the role's state that must hold before the action runs. */
    String precondition() default "";

    /** Effects of the action on the role's state, e.g. {@code "hungry = false"}. */
    String postcondition() default "";

    /** Names of the goals the action fulfils. */
    String[] fulfills() default {};

    Utility utility() default @Utility;
}
