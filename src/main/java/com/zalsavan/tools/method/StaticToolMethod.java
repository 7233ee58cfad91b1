/*
 * Wraps one @Tool method of a POJO so it can be invoked with a text input, and turns whatever the
 * method returns into a string.
 */
package com.zalsavan.tools.method;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A {@code @Tool} method of a POJO, run by reflection.
 */
public record StaticToolMethod(Object target, Method method, String name, String description) implements ToolMethod {

    @Override
    public String invoke(String input) {
        try {
            method.setAccessible(true);
            // A method with no parameters ignores the input; any other method gets the input as
            // its single argument.
            Object result = method.getParameterCount() == 0 ? method.invoke(target) : method.invoke(target, input);
            return String.valueOf(result);
        } catch (InvocationTargetException e) {
            // The tool's own exception is unwrapped and becomes both the cause and part of the
            // message.
            throw new IllegalStateException("Tool '" + name + "' failed: " + e.getCause().getMessage(), e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Tool '" + name + "' cannot be called", e);
        }
    }
}
