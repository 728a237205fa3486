/*
 * Maps a villager-profession definition file to and from VillagerProfessions.Definition with a
 * record codec, and compares two decoded files field by field. Decoding fills in defaults: a
 * missing work sound becomes null, missing trades become an empty sorted map, and a missing
 * condition becomes the always condition. Encoding leaves out those same defaults, so an empty
 * trades map or the always condition writes no field. A file built from a registered entry with of
 * can be encoded, decoded again and checked against the original with differences.
 */
package de.seltavel.wover.villager.impl;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.core.api.condition.DefinitionCondition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.trading.TradeSet;

import org.jetbrains.annotations.ApiStatus;

/**
 * The JSON shape of a villager-profession definition file. Decoding it builds a
 * {@link VillagerProfessions.Definition} directly.
 *
 * <pre>{@code
 * {
 *   "workstation": "mymod:my_workstation",
 *   "work_sound": "block.wood.place",
 *   "trades": {
 *     "1": "mymod:my_profession/level_1",
 *     "2": "mymod:my_profession/level_2",
 *     "3": "mymod:my_profession/level_3",
 *     "4": "mymod:my_profession/level_4",
 *     "5": "mymod:my_profession/level_5"
 *   },
 *   "condition": {...}
 * }
 * }</pre>
 * The trade levels are a map keyed by the strings {@code "1"} to {@code "5"}.
 * {@code work_sound} and {@code trades} are optional; the {@code condition}
 * defaults to {@code always}.
 */
@ApiStatus.Internal
public record VillagerProfessionDefinitionFile(
        VillagerProfessions.Definition definition
) {
    /** {@code "condition"}. */
    public static final String CONDITION = "condition";

    /** A level key is {@code "1"} to {@code "5"}. */
    private static final Codec<Integer> LEVEL = Codec.STRING.comapFlatMap(
            text -> {
                // Parsing is strict: "3" gives 3, "0" or "6" fails the range check, and "x" throws
                // NumberFormatException, which is reported with the same message.
                try {
                    final int level = Integer.parseInt(text);
                    if (level < 1 || level > 5) {
                        return DataResult.error(() -> "A villager level is 1 to 5, not '" + text + "'");
                    }
                    return DataResult.success(level);
                } catch (NumberFormatException e) {
                    return DataResult.error(() -> "A villager level is 1 to 5, not '" + text + "'");
                }
            }, String::valueOf
    );

    /**
     * Map keys go through LEVEL, so JSON object keys "1" to "5" decode to Integer levels and
     * encode back through String.valueOf. A key outside that range makes decoding report an error.
     */
    private static final Codec<Map<Integer, ResourceKey<TradeSet>>> TRADES =
            Codec.unboundedMap(LEVEL, ResourceKey.codec(Registries.TRADE_SET));

    /**
     * The condition is omitted only when it is the very same always() instance, because the check
     * compares references. An equivalent but distinct condition object is still written.
     */
    public static final Codec<VillagerProfessionDefinitionFile> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Identifier.CODEC.fieldOf("workstation")
                    .forGetter(f -> f.definition.workstation()),
            Identifier.CODEC.optionalFieldOf("work_sound")
                    .forGetter(f -> Optional.ofNullable(f.definition.workSound())),
            TRADES.optionalFieldOf("trades")
                    .forGetter(f -> f.definition.trades().isEmpty()
                            ? Optional.empty()
                            : Optional.of(f.definition.trades())),
            DefinitionCondition.CODEC.optionalFieldOf(CONDITION)
                    .forGetter(f -> f.definition.condition() == DefinitionCondition.always()
                            ? Optional.empty() : Optional.of(f.definition.condition()))
    ).apply(
            instance, (workstation, sound, trades, condition) -> new VillagerProfessionDefinitionFile(
                    new VillagerProfessions.Definition(
                            workstation,
                            sound.orElse(null),
                            new TreeMap<>(trades.orElse(Map.of())),
                            condition.orElse(DefinitionCondition.always())
                    )
            )
    ));

    /**
     * Wraps the entry's stored definition unchanged; the entry's key and fileBacked flag are not
     * part of the file.
     */
    public static VillagerProfessionDefinitionFile of(VillagerProfessions.Entry entry) {
        return new VillagerProfessionDefinitionFile(entry.definition());
    }

    /** Why two decoded files differ, field by field; empty when they agree. Conditions are compared by their encoded form. */
    public static <T> List<String> differences(
            VillagerProfessionDefinitionFile authored,
            VillagerProfessionDefinitionFile decoded,
            DynamicOps<T> ops
    ) {
        final var a = authored.definition;
        final var d = decoded.definition;
        List<String> diffs = new ArrayList<>();

        if (!a.workstation().equals(d.workstation())) {
            diffs.add("workstation " + a.workstation() + " != " + d.workstation());
        }
        // A null authored sound must stay null in the decoded file; otherwise the two ids must be
        // equal.
        if (a.workSound() != null
                ? !Objects.equals(a.workSound(), d.workSound())
                : d.workSound() != null) {
            diffs.add("work_sound " + a.workSound() + " != " + d.workSound());
        }
        // Map equality compares the level-to-trade-set pairs, whatever map implementation each
        // side uses.
        if (!a.trades().equals(d.trades())) {
            diffs.add("trades " + a.trades() + " != " + d.trades());
        }
        // Each condition is encoded with the given ops and the Optional results are compared. If
        // both encodings fail, both results are empty, so the conditions count as equal.
        if (!DefinitionCondition.CODEC.encodeStart(ops, a.condition()).result()
                .equals(DefinitionCondition.CODEC.encodeStart(ops, d.condition()).result())) {
            diffs.add("condition " + a.condition() + " != " + d.condition());
        }
        // An empty list means the round trip kept every field.
        return diffs;
    }
}
