/*
 * Record holding a structure set, a probability and a player distance. Its MapCodec uses a custom
 * encoder for the structure field but the stock holder-set decoder. Encoding writes the most
 * compact form the set allows. Decoding accepts every form RegistryCodecs.holderSet reads, so
 * anything written here reads back through the same codec. chance and player_distance are
 * optional, each with a default and a range check.
 */
package de.seltavel.wover.story.impl.trigger;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.Encoder;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.StoryTrigger;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.registries.codec.RegistryCodecs;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.structure.Structure;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
public record StructurePlacedTrigger(HolderSet<Structure> structure,
                                     float chance,
                                     int playerDistance) implements StoryTrigger {
    /**
     * Used both as the codec default and by the two-argument constructor, so decoded data that
     * omits player_distance and triggers built in code end up with the same value.
     */
    public static final int DEFAULT_PLAYER_DISTANCE = 64;
    /**
     * Upper bound for player_distance during decoding: 512 is accepted and 513 fails.
     */
    public static final int MAX_PLAYER_DISTANCE = 512;

    // writes a tag as "#id", a single structure as a plain id and several structures as an id list
    private static final Codec<HolderSet<Structure>> STRUCTURES = Codec.of(new Encoder<HolderSet<Structure>>() {
        @Override
        public <T> DataResult<T> encode(HolderSet<Structure> set, DynamicOps<T> ops, T prefix) {
            // A set backed by a named tag is written as the tag location prefixed with "#", and
            // its members are not listed. Decoding that string resolves the tag again.
            if (set.unwrapKey().isPresent()) return Codec.STRING.encode("#" + set.unwrapKey().get().location(), ops, prefix);

            // Direct sets are written by member id, in the set's iteration order.
            List<String> ids = new ArrayList<>();
            for (Holder<Structure> holder : set) {
                Optional<ResourceKey<Structure>> key = holder.unwrapKey();
                // A member bound by value has no registry key, so there is no id to write.
                // Encoding then returns an error rather than dropping the member.
                if (key.isEmpty()) {
                    return DataResult.error(() -> "A structure without an id cannot be written: " + holder);
                }
                ids.add(key.get().identifier().toString());
            }
            // Exactly one id is written as a bare string and any other count as a list. For
            // example, a set of two structures becomes a two-element string list.
            return ids.size() == 1 ? Codec.STRING.encode(ids.get(0), ops, prefix) : Codec.STRING.listOf().encode(ids, ops, prefix);
        }
    }, RegistryCodecs.holderSet(Registries.STRUCTURE));

    /**
     * chance defaults to 1.0 and must lie in 0.0 to 1.0. player_distance defaults to
     * DEFAULT_PLAYER_DISTANCE and must lie in 0 to MAX_PLAYER_DISTANCE, so -1 or 600 fails
     * decoding.
     */
    public static final MapCodec<StructurePlacedTrigger> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            STRUCTURES.fieldOf("structure").forGetter(StructurePlacedTrigger::structure),
            Codec.floatRange(0.0f, 1.0f).optionalFieldOf("chance", 1.0f).forGetter(StructurePlacedTrigger::chance),
            Codec.intRange(0, MAX_PLAYER_DISTANCE).optionalFieldOf("player_distance", DEFAULT_PLAYER_DISTANCE)
                    .forGetter(StructurePlacedTrigger::playerDistance)
    ).apply(i, StructurePlacedTrigger::new));

    /**
     * Builds a trigger with the default player distance, the same value decoding produces when
     * player_distance is omitted.
     */
    public StructurePlacedTrigger(HolderSet<Structure> structure, float chance) {
        this(structure, chance, DEFAULT_PLAYER_DISTANCE);
    }

    @Override
    public MapCodec<StructurePlacedTrigger> codec() {
        return CODEC;
    }
}
