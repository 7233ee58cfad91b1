package com.zalsavan.security;

import java.lang.reflect.Method;

/**
 * What a role declares about access to one of its action methods.
 */
public final class AccessDeclaration {
    private final boolean declared;

    private AccessDeclaration(boolean declared) {
        this.declared = declared;
    }

    /**
     * @param roleType        the role class
     * @param method          the action method
     * @param executionPolicy a policy attached to the step, or null
     */
    public static AccessDeclaration forType(Class<?> roleType, Method method, Object executionPolicy) {
        return new AccessDeclaration(executionPolicy != null
                || method.isAnnotationPresent(Security.class)
                || roleType.isAnnotationPresent(Security.class));
    }

    /**
     * True when the step declares an execution policy or {@link Security}.
     */
    public boolean declared() {
        return declared;
    }
}
