package com.zalsavan.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Utility figures of an {@link ActionSpec} for utility-based planning.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Utility {
    int cost() default 1;

    int value() default 1;

    float weight() default 1.0f;

    String[] tags() default {};
}
