// Stand-in for Minecraft (not served from Maven Central): the component tests of an item predicate: exact values and typed
// partial predicates.
package net.minecraft.advancements.predicates;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;

import net.minecraft.core.component.DataComponentExactPredicate;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.predicates.DataComponentPredicate;
import net.minecraft.core.registries.BuiltInRegistries;

/**
 * Unlike the game's record, which implements Predicate<DataComponentGetter>, this stub implements
 * no interface, so it cannot be passed where such a predicate is expected.
 */
public record DataComponentMatchers(DataComponentExactPredicate exact,
                                    Map<DataComponentPredicate.Type<?>, DataComponentPredicate> partial) {
    public static final DataComponentMatchers ANY = new DataComponentMatchers(DataComponentExactPredicate.EMPTY, Map.of());
    private static final Codec<Map<DataComponentPredicate.Type<?>, DataComponentPredicate>> PARTIAL = Codec.dispatchedMap(
            BuiltInRegistries.DATA_COMPONENT_PREDICATE_TYPE.byNameCodec(), DataComponentMatchers::codecOf);
    public static final MapCodec<DataComponentMatchers> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            DataComponentExactPredicate.CODEC.optionalFieldOf("components", DataComponentExactPredicate.EMPTY)
                    .forGetter(DataComponentMatchers::exact),
            PARTIAL.optionalFieldOf("predicates", Map.of()).forGetter(DataComponentMatchers::partial)
    ).apply(i, DataComponentMatchers::new));

    @SuppressWarnings("unchecked")
    private static Codec<DataComponentPredicate> codecOf(DataComponentPredicate.Type<?> type) {
        return (Codec<DataComponentPredicate>) type.codec();
    }

    public boolean test(DataComponentGetter components) {
        return exact.test(components) && partial.values().stream().allMatch(p -> p.matches(components));
    }
}
