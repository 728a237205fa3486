/*
 * Holds when every nested condition holds; `CODEC` reads the list from a `conditions` field, each
 * element decoded through the shared `DefinitionCondition.CODEC`.
 */
package de.seltavel.wover.core.impl.condition;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import de.seltavel.wover.core.api.condition.DefinitionCondition;

import java.util.List;

public record AllOf(List<DefinitionCondition> conditions) implements DefinitionCondition {
    /**
     * `lazyInitialized` defers reading `DefinitionCondition.CODEC` until this codec is first used,
     * so this field can be initialised before that one is.
     */
    public static final MapCodec<AllOf> CODEC = Codec.lazyInitialized(() -> DefinitionCondition.CODEC)
            .listOf().xmap(AllOf::new, AllOf::conditions).fieldOf("conditions");

    @Override
    public MapCodec<? extends DefinitionCondition> codec() {
        return CODEC;
    }

    @Override
    public boolean test() {
        // `allMatch` stops at the first false condition and returns true for an empty list.
        return conditions.stream().allMatch(DefinitionCondition::test);
    }
}
