package com.zalsavan.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a norm on an agent class; read by {@code NormEngine.fromAnnotations}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Repeatable(Norms.class)
public @interface Norm {
    NormType type();

    String action();

    /** Condition under which the norm applies; empty means always. */
    String condition() default "";

    String description() default "";

    /** Higher values are more important. */
    int priority() default 0;
}
