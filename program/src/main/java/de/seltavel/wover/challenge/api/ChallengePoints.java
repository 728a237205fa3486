package de.seltavel.wover.challenge.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * What each block type is worth. Keys are block ids or block tags ({@code #namespace:tag}).
 * A direct block id wins over tags; otherwise the first matching tag in the order listed counts.
 * Anything unlisted scores nothing.
 */
public final class ChallengePoints {
    /** Upper bound for a single entry's value. */
    public static final int MAX_POINTS = 100_000;

    /** The default values: {@code #wover:challenge/points_N} for N = 10, 5, 3, 1. */
    public static final ChallengePoints DEFAULT = new ChallengePoints(defaults());

    /**
     * Values are bounded to 0..MAX_POINTS; keys are checked in read, where a failure becomes a
     * decode error.
     */
    public static final Codec<ChallengePoints> CODEC = Codec.unboundedMap(Codec.STRING, Codec.intRange(0, MAX_POINTS))
            .comapFlatMap(ChallengePoints::read, ChallengePoints::entries);

    /** Exactly what the data holds, for writing back. */
    private final Map<String, Integer> entries;
    /** Block ids listed directly. */
    private final Map<Identifier, Integer> blocks = new LinkedHashMap<>();
    /** Block tags, in the order they are listed. */
    private final List<Map.Entry<TagKey<Block>, Integer>> tags = new ArrayList<>();

    private ChallengePoints(Map<String, Integer> entries) {
        // The copy keeps the passed map's order, which carries the tag priority, so it is written
        // back in the same order; the loop below walks the passed map.
        this.entries = Collections.unmodifiableMap(new LinkedHashMap<>(entries));
        for (Map.Entry<String, Integer> e : entries.entrySet()) {
            String name = e.getKey();
            if (name.startsWith("#")) {
                tags.add(Map.entry(
                        TagKey.create(Registries.BLOCK, Identifier.parse(name.substring(1))),
                        e.getValue()
                ));
            } else {
                // Identifier.parse throws on a bad key; read has already checked every key with
                // tryParse.
                blocks.put(Identifier.parse(name), e.getValue());
            }
        }
    }

    private static Map<String, Integer> defaults() {
        Map<String, Integer> out = new LinkedHashMap<>();
        // Listed highest first, so a block in several default tags scores the larger value.
        for (int points : new int[]{10, 5, 3, 1}) {
            out.put("#wover:challenge/points_" + points, points);
        }
        return out;
    }

    /** Builds the values from code; throws if a key is neither a block id nor a block tag. */
    public static ChallengePoints of(Map<String, Integer> entries) {
        // A bad key turns into an IllegalArgumentException carrying the read error.
        return read(entries).getOrThrow(IllegalArgumentException::new);
    }

    private static DataResult<ChallengePoints> read(Map<String, Integer> entries) {
        for (String name : entries.keySet()) {
            Identifier id = Identifier.tryParse(name.startsWith("#") ? name.substring(1) : name);
            if (id == null) {
                return DataResult.error(() -> "\"" + name + "\" is neither a block id nor a block tag (#ns:tag)");
            }
        }
        // The LinkedHashMap keeps the caller's iteration order, which decides which tag wins.
        return DataResult.success(new ChallengePoints(new LinkedHashMap<>(entries)));
    }

    public Map<String, Integer> entries() {
        return entries;
    }

    public int of(BlockState state) {
        // A direct id is checked before any tag.
        Integer byId = blocks.get(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
        if (byId != null) {
            return byId;
        }
        for (Map.Entry<TagKey<Block>, Integer> tag : tags) {
            if (state.is(tag.getKey())) {
                return tag.getValue();
            }
        }
        // An unlisted block scores 0, the same as an entry with value 0.
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        // Equality uses the raw entries, whose equality ignores order, so two values differing
        // only in tag order compare equal.
        return other instanceof ChallengePoints p && p.entries.equals(entries);
    }

    @Override
    public int hashCode() {
        return entries.hashCode();
    }

    @Override
    public String toString() {
        return "ChallengePoints" + entries;
    }
}
