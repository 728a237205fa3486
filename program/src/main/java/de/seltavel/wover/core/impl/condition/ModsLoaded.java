/*
 * Holds when every listed mod id is loaded; `CODEC` reads the ids from a required `values` string
 * list.
 */
package de.seltavel.wover.core.impl.condition;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.core.api.condition.DefinitionCondition;

import java.util.List;

public record ModsLoaded(List<String> values) implements DefinitionCondition {
    public static final MapCodec<ModsLoaded> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.listOf().fieldOf("values").forGetter(ModsLoaded::values)
    ).apply(i, ModsLoaded::new));

    @Override
    public MapCodec<? extends DefinitionCondition> codec() {
        return CODEC;
    }

    @Override
    public boolean test() {
        // Every id must be loaded. For example, with only `a` loaded, `["a","b"]` fails. An empty
        // list passes, and with no probe installed and the assume-all property set, every id
        // passes.
        return values.stream().allMatch(ConditionEnvironment::isModLoaded);
    }
}
