package com.zalsavan.annotations;

import com.zalsavan.enums.agent.Priority;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A planning goal of a {@link RoleSpec}: satisfied when its condition holds on the role's state.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Goal {
    String name();

    /** Condition on the role's state, e.g. {@code "hungry == false"}. */
    String condition();

    Priority priority() default Priority.NORMAL;

    String description() default "";

    boolean persistent() default true;

    /** Deadline, or -1 for none. */
    int deadline() default -1;
}
