// Stand-in for Minecraft (not served from Maven Central): a component predicate that tests the value of one component.
package net.minecraft.advancements.predicates;

import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.predicates.DataComponentPredicate;

public interface SingleComponentItemPredicate<T> extends DataComponentPredicate {
    DataComponentType<T> componentType();

    boolean matches(T value);

    @Override
    default boolean matches(DataComponentGetter components) {
        T value = components.get(componentType());
        return value != null && matches(value);
    }
}
