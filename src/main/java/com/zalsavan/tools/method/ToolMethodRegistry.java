package com.zalsavan.tools.method;

import com.zalsavan.annotations.Tool;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The tools of a set of POJOs and dynamic tools.
 */
public final class ToolMethodRegistry {
    private final List<ToolMethod> tools = new ArrayList<>();

    /**
     * @param pojos        objects whose {@code @Tool} methods become tools
     * @param dynamicTools tools defined at run time
     */
    public ToolMethodRegistry(List<Object> pojos, List<DynamicToolMethod> dynamicTools) {
        for (Object pojo : pojos) {
            Arrays.stream(pojo.getClass().getDeclaredMethods())
                    .filter(m -> m.isAnnotationPresent(Tool.class))
                    .sorted(Comparator.comparing(Method::getName))
                    .forEach(m -> {
                        Tool tool = m.getAnnotation(Tool.class);
                        String name = tool.name().isEmpty() ? m.getName() : tool.name();
                        tools.add(new StaticToolMethod(pojo, m, name, tool.description()));
                    });
        }
        tools.addAll(dynamicTools);
    }

    /**
     * Every tool: each POJO's by method name, in the order the POJOs were given, then the
     * dynamic tools in order.
     */
    public List<ToolMethod> all() {
        return List.copyOf(tools);
    }
}
