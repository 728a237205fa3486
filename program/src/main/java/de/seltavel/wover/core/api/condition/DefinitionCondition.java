package de.seltavel.wover.core.api.condition;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import de.seltavel.wover.core.impl.condition.AllOf;
import de.seltavel.wover.core.impl.condition.Always;
import de.seltavel.wover.core.impl.condition.DefinitionConditionRegistryImpl;

import java.util.List;

/**
 * A condition under which a definition file is loaded. Written as an object whose {@code type}
 * names a codec of the {@code wover/definition_conditions} registry, such as
 * {@code {"type": "wover:mods_loaded", "values": ["create"]}}.
 */
public interface DefinitionCondition {
    /** Dispatches on {@code type}; lazy, since the registered codecs refer back to this one. */
    Codec<DefinitionCondition> CODEC = Codec.lazyInitialized(() -> DefinitionConditionRegistryImpl.CONDITIONS
            .byNameCodec().dispatch("type", DefinitionCondition::codec, c -> c));

    MapCodec<? extends DefinitionCondition> codec();

    /** Whether the definition is loaded. */
    boolean test();

    /** The condition that always holds; one shared instance. */
    static DefinitionCondition always() {
        return Always.INSTANCE;
    }

    /** All of the conditions: {@link #always()} for none, the condition itself for one. */
    static DefinitionCondition allOf(DefinitionCondition... conditions) {
        return switch (conditions.length) {
            case 0 -> always();
            case 1 -> conditions[0];
            default -> new AllOf(List.of(conditions));
        };
    }
}
