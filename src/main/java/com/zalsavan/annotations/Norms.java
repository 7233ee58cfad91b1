/*
 * Java wraps several @Norm annotations on one class in this container, and runtime retention keeps
 * them visible to reflection.
 */
package com.zalsavan.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Container of repeated {@link Norm} annotations.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Norms {
    Norm[] value();
}
