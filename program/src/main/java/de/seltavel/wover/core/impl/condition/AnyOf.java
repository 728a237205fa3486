/*
 * Holds when at least one nested condition holds; `CODEC` reads the list from a `conditions`
 * field, each element decoded through the shared `DefinitionCondition.CODEC`.
 */
package de.seltavel.wover.core.impl.condition;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import de.seltavel.wover.core.api.condition.DefinitionCondition;

import java.util.List;

public record AnyOf(List<DefinitionCondition> conditions) implements DefinitionCondition {
    /**
     * Lazy for the same reason as in `AllOf`: `DefinitionCondition.CODEC` is read only on first
     * use.
     */
    public static final MapCodec<AnyOf> CODEC = Codec.lazyInitialized(() -> DefinitionCondition.CODEC)
            .listOf().xmap(AnyOf::new, AnyOf::conditions).fieldOf("conditions");

    @Override
    public MapCodec<? extends DefinitionCondition> codec() {
        return CODEC;
    }

    @Override
    public boolean test() {
        // `anyMatch` stops at the first true condition and returns false for an empty list.
        return conditions.stream().anyMatch(DefinitionCondition::test);
    }
}
