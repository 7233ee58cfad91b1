package com.zalsavan.metadata;

import java.lang.reflect.Method;
import java.util.Objects;

/**
 * A discovered action method of a role class.
 */
public final class ActionMetadata {
    private final Method method;

    public ActionMetadata(Method method) {
        this.method = Objects.requireNonNull(method, "method");
    }

    public Method getMethod() {
        return method;
    }
}
