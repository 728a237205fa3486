// Stand-in for Minecraft (not served from Maven Central): the set of parameters a loot context of one kind carries.
package net.minecraft.util.context;

import java.util.Set;

public final class ContextKeySet {
    private final Set<ContextKey<?>> required;

    public ContextKeySet(Set<ContextKey<?>> required) {
        this.required = Set.copyOf(required);
    }

    public Set<ContextKey<?>> required() {
        return required;
    }
}
