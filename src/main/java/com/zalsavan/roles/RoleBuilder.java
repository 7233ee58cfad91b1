/*
 * Fluent builder for a Role: create() starts empty, name() and goal() each set one field and
 * return the same builder for chaining.
 */
package com.zalsavan.roles;

/**
 * Builds a {@link Role}.
 */
public final class RoleBuilder {
    private String name;
    private String goal;

    private RoleBuilder() {}

    public static RoleBuilder create() {
        return new RoleBuilder();
    }

    public RoleBuilder name(String name) {
        this.name = name;
        return this;
    }

    public RoleBuilder goal(String goal) {
        this.goal = goal;
        return this;
    }

    /**
     * A field that was never set reaches the Role as null.
     */
    public Role build() {
        return new Role(name, goal);
    }
}
