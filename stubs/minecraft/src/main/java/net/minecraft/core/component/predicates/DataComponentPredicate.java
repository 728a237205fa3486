// Stand-in for Minecraft (not served from Maven Central): a test on an item's components, with its registered type.
package net.minecraft.core.component.predicates;

import com.mojang.serialization.Codec;
import net.minecraft.core.component.DataComponentGetter;

public interface DataComponentPredicate {
    boolean matches(DataComponentGetter components);

    interface Type<T extends DataComponentPredicate> {
        Codec<T> codec();
    }

    record ConcreteType<T extends DataComponentPredicate>(Codec<T> codec) implements Type<T> {
    }
}
