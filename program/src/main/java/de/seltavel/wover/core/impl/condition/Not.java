/*
 * Negates one nested condition, read from a `condition` field.
 */
package de.seltavel.wover.core.impl.condition;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import de.seltavel.wover.core.api.condition.DefinitionCondition;

public record Not(DefinitionCondition condition) implements DefinitionCondition {
    /**
     * The nested codec is read lazily, as in `AllOf`.
     */
    public static final MapCodec<Not> CODEC = Codec.lazyInitialized(() -> DefinitionCondition.CODEC)
            .xmap(Not::new, Not::condition).fieldOf("condition");

    @Override
    public MapCodec<? extends DefinitionCondition> codec() {
        return CODEC;
    }

    @Override
    public boolean test() {
        // For example, `Not(Always)` is false.
        return !condition.test();
    }
}
