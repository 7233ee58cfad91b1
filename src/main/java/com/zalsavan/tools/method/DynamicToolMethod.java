package com.zalsavan.tools.method;

import java.util.Objects;
import java.util.function.Function;

/**
 * A tool defined at run time by a name, a description and a handler.
 */
public record DynamicToolMethod(String name, String description, Function<String, String> handler)
        implements ToolMethod {

    public DynamicToolMethod {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(handler, "handler");
        description = description != null ? description : "";
    }

    @Override
    public String invoke(String input) {
        return handler.apply(input);
    }
}
