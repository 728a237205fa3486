/*
 * Gives a wood type's registration settings a file form that can be decoded and compared. The
 * codec fills in an always-true condition and the oak base when those fields are absent, and
 * `statedCondition` leaves the condition out on encode when it is that default. `of` turns a
 * registered entry back into this shape, dropping its key and file flag. `differences` compares an
 * authored definition with a decoded one and returns one message per mismatched field.
 */
package de.seltavel.wover.block.impl.classify;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.core.api.codec.WoverCodecs;
import de.seltavel.wover.core.api.condition.DefinitionCondition;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.level.block.state.properties.WoodType;
import net.minecraft.world.level.material.MapColor;

import org.jetbrains.annotations.ApiStatus;

/// The serialisable shape of a wood type - its Mojang base, map colours, and
/// [#condition].
@ApiStatus.Internal
public record WoodTypeDefinitionFile(
        DefinitionCondition condition,
        WoodType base,
        Optional<MapColor> mapColor,
        Optional<MapColor> mapColor2
) {
    /**
     * The key the condition is stored under. `CODEC` uses this constant rather than a literal.
     */
    public static final String CONDITION = "condition";

    /**
     * The map colours have no default and stay empty when absent. A missing base decodes as
     * `WoodType.OAK`.
     */
    public static final Codec<WoodTypeDefinitionFile> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            DefinitionCondition.CODEC.optionalFieldOf(CONDITION).forGetter(WoodTypeDefinitionFile::statedCondition),
            WoodType.CODEC.optionalFieldOf("base", WoodType.OAK).forGetter(WoodTypeDefinitionFile::base),
            WoverCodecs.MAP_COLOR.optionalFieldOf("map_color").forGetter(WoodTypeDefinitionFile::mapColor),
            WoverCodecs.MAP_COLOR.optionalFieldOf("map_color_2").forGetter(WoodTypeDefinitionFile::mapColor2)
    ).apply(instance, (condition, base, mapColor, mapColor2) -> new WoodTypeDefinitionFile(
            condition.orElse(DefinitionCondition.always()), base, mapColor, mapColor2)));

    /// A registered entry in its authoring shape.
    public static WoodTypeDefinitionFile of(WoodTypes.Entry entry) {
        return new WoodTypeDefinitionFile(entry.condition(), entry.base(), entry.mapColor(), entry.mapColor2());
    }

    /// The fields that differ between two definitions, one message per field.
    public static <T> List<String> differences(
            WoodTypeDefinitionFile authored, WoodTypeDefinitionFile decoded, DynamicOps<T> ops
    ) {
        // Checks condition, base, map_color and map_color_2 in that order. An empty result means
        // the two definitions agree on every field.
        List<String> diffs = new ArrayList<>();
        // Conditions compare by their encoded form.
        if (!DefinitionCondition.CODEC.encodeStart(ops, authored.condition)
                .result().equals(DefinitionCondition.CODEC.encodeStart(ops, decoded.condition).result())) {
            diffs.add("condition " + authored.condition + " != " + decoded.condition);
        }
        // Bases are compared by identity with `!=` and reported by name.
        if (authored.base != decoded.base) {
            diffs.add("base " + authored.base.name() + " != " + decoded.base.name());
        }
        if (!authored.mapColor.equals(decoded.mapColor)) {
            diffs.add("map_color " + authored.mapColor + " != " + decoded.mapColor);
        }
        if (!authored.mapColor2.equals(decoded.mapColor2)) {
            diffs.add("map_color_2 " + authored.mapColor2 + " != " + decoded.mapColor2);
        }
        return diffs;
    }

    /// The condition as written: empty when it is the default [DefinitionCondition#always()].
    private Optional<DefinitionCondition> statedCondition() {
        // Omits the condition only when it is the exact object `always()` returns. An equal but
        // distinct condition is still written out.
        return condition == DefinitionCondition.always() ? Optional.empty() : Optional.of(condition);
    }
}
