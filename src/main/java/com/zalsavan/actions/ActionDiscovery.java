package com.zalsavan.actions;

import com.zalsavan.annotations.ActionSpec;
import com.zalsavan.metadata.ActionMetadata;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds the {@link ActionSpec} methods of a role class.
 */
public final class ActionDiscovery {

    private ActionDiscovery() {}

    /**
     * The discovered actions.
     */
    public record DiscoveryResult(List<ActionMetadata> actions) {
        public List<ActionMetadata> getActions() {
            return actions;
        }
    }

    /**
     * The {@code @ActionSpec} methods of the class and its superclasses: the class's own first,
     * each class's by name, so the order is stable. A method overridden in a subclass is listed
     * once.
     */
    public static DiscoveryResult discoverActions(Class<?> roleClass) {
        List<ActionMetadata> actions = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Class<?> c = roleClass; c != null && c != Object.class; c = c.getSuperclass()) {
            Arrays.stream(c.getDeclaredMethods())
                    .filter(m -> m.isAnnotationPresent(ActionSpec.class) && !m.isSynthetic())
                    .sorted(Comparator.comparing(Method::getName))
                    .filter(m -> seen.add(m.getName() + Arrays.toString(m.getParameterTypes())))
                    .forEach(m -> actions.add(new ActionMetadata(m)));
        }
        return new DiscoveryResult(List.copyOf(actions));
    }
}
