package de.seltavel.wover.villager.impl;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.core.api.condition.DefinitionCondition;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.ApiStatus;

/**
 * The JSON shape of a villager-type definition file.
 * <p>
 * A villager type has nothing but its {@code condition}, which defaults to
 * {@code always}; the biomes it covers are a biome tag, not this file.
 *
 * <pre>{@code
 * {
 *   "condition": {...}
 * }
 * }</pre>
 */
@ApiStatus.Internal
public record VillagerTypeDefinitionFile(
        DefinitionCondition condition
) {
    /** {@code "condition"}. */
    public static final String CONDITION = "condition";

    /**
     * The condition is left out only when it is the always() instance, by identity. A default type
     * therefore encodes as an empty object.
     */
    public static final Codec<VillagerTypeDefinitionFile> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            DefinitionCondition.CODEC.optionalFieldOf(CONDITION)
                    .forGetter(VillagerTypeDefinitionFile::statedCondition)
    ).apply(
            instance, condition -> new VillagerTypeDefinitionFile(condition.orElse(DefinitionCondition.always()))
    ));

    /**
     * Only the condition is written. The entry's key and fileBacked flag are not part of the file.
     */
    public static VillagerTypeDefinitionFile of(VillagerTypes.Entry entry) {
        return new VillagerTypeDefinitionFile(entry.condition());
    }

    private Optional<DefinitionCondition> statedCondition() {
        return condition == DefinitionCondition.always() ? Optional.empty() : Optional.of(condition);
    }

    /** Why two decoded files differ; empty when they agree. Conditions are compared by their encoded form. */
    public static <T> List<String> differences(
            VillagerTypeDefinitionFile authored,
            VillagerTypeDefinitionFile decoded,
            DynamicOps<T> ops
    ) {
        List<String> diffs = new ArrayList<>();
        // Conditions are compared through their encoding, the same way as in
        // VillagerProfessionDefinitionFile.
        if (!DefinitionCondition.CODEC.encodeStart(ops, authored.condition).result()
                .equals(DefinitionCondition.CODEC.encodeStart(ops, decoded.condition).result())) {
            diffs.add("condition " + authored.condition + " != " + decoded.condition);
        }
        return diffs;
    }
}
