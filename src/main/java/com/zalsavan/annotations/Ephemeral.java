package com.zalsavan.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an action whose older results may be dropped from the context, keeping the last few.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Ephemeral {
    /** How many of the newest results to keep. */
    int keepLast();

    /** Whether dropped results leave a summary line. */
    boolean keepSummary() default true;

    /** The summary line; {count} and {action} are filled in. */
    String summaryTemplate() default "[Previous {count} {action} results omitted]";
}
