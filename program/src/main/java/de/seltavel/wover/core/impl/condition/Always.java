/*
 * Holds unconditionally, as a single shared instance.
 */
package de.seltavel.wover.core.impl.condition;

import com.mojang.serialization.MapCodec;

import de.seltavel.wover.core.api.condition.DefinitionCondition;

/// A [DefinitionCondition] that is always `true`.
public class Always implements DefinitionCondition {
    public static final Always INSTANCE = new Always();
    /**
     * A unit codec decodes any map to `INSTANCE` and writes no fields.
     */
    public static final MapCodec<Always> CODEC = MapCodec.unit(Always.INSTANCE);

    /**
     * The private constructor means `INSTANCE` is the only instance.
     */
    private Always() {
    }

    @Override
    public MapCodec<? extends DefinitionCondition> codec() {
        return CODEC;
    }

    @Override
    public boolean test() {
        return true;
    }

    @Override
    public String toString() {
        return "Always";
    }
}
