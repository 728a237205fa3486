/*
 * Holds one timed point challenge as decoded from datapack JSON by CODEC. The compact constructor
 * sorts the tiers by points for both decoded and directly built instances, which is what makes
 * reached return tiers in ascending order. Tier and Supply describe item rewards and an item
 * supply, each decoded by its own codec.
 */
package de.seltavel.wover.challenge.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A timed point challenge, loaded from datapacks. */
public record ChallengeDefinition(
        /** How long a run lasts. */
        int duration,
        /** What each block is worth. */
        ChallengePoints points,
        boolean scaleByAccuracy,
        int plateRange,
        boolean leavingEndsRun,
        boolean tossAnywhere,
        /** Rewards by score threshold, sorted by points ascending. */
        List<Tier> tiers,
        Optional<Supply> supply
) {
    /** Default for {@link #duration}. */
    public static final int DEFAULT_DURATION = 60;

    /** Default for {@link #plateRange}. */
    public static final int DEFAULT_PLATE_RANGE = 4;

    /**
     * Out-of-range values fail decoding: duration must be 5 to 3600, plate_range 0 to 16, and at
     * most 16 tiers are allowed. Missing fields take the defaults shown; leaving_ends_run defaults
     * to true, the other flags to false.
     */
    public static final Codec<ChallengeDefinition> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.intRange(5, 60 * 60)
                    .optionalFieldOf("duration", DEFAULT_DURATION)
                    .forGetter(ChallengeDefinition::duration),
            ChallengePoints.CODEC
                    .optionalFieldOf("points", ChallengePoints.DEFAULT)
                    .forGetter(ChallengeDefinition::points),
            Codec.BOOL.optionalFieldOf("scale_by_accuracy", false).forGetter(ChallengeDefinition::scaleByAccuracy),
            Codec.intRange(0, 16).optionalFieldOf("plate_range", DEFAULT_PLATE_RANGE).forGetter(ChallengeDefinition::plateRange),
            Codec.BOOL.optionalFieldOf("leaving_ends_run", true).forGetter(ChallengeDefinition::leavingEndsRun),
            Codec.BOOL.optionalFieldOf("toss_anywhere", false).forGetter(ChallengeDefinition::tossAnywhere),
            Tier.CODEC.listOf(0, 16).optionalFieldOf("tiers", List.of()).forGetter(ChallengeDefinition::tiers),
            Supply.CODEC.optionalFieldOf("supply").forGetter(ChallengeDefinition::supply)
    ).apply(i, ChallengeDefinition::new));

    /**
     * Sorting a copy leaves the caller's list untouched; List.sort is stable, so tiers with equal
     * points keep their listed order, and List.copyOf makes the stored list unmodifiable.
     */
    public ChallengeDefinition {
        List<Tier> sorted = new ArrayList<>(tiers);
        sorted.sort(Comparator.comparingInt(Tier::points));
        tiers = List.copyOf(sorted);
    }

    /** An item reward, reached at a score. */
    public record Tier(int points, Item item, int count) {
        /**
         * Points must be at least 1 and count 1 to 64, defaulting to 1.
         */
        public static final Codec<Tier> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(1, Integer.MAX_VALUE).fieldOf("points").forGetter(Tier::points),
                BuiltInRegistries.ITEM.byNameCodec().fieldOf("item").forGetter(Tier::item),
                Codec.intRange(1, 64).optionalFieldOf("count", 1).forGetter(Tier::count)
        ).apply(i, Tier::new));

        /**
         * Builds a new stack on each call.
         */
        public ItemStack stack() {
            return new ItemStack(item, count);
        }
    }

    public record Supply(Item item, int count) {
        /**
         * Both fields are required; count must be 1 to 64.
         */
        public static final Codec<Supply> CODEC = RecordCodecBuilder.create(i -> i.group(
                BuiltInRegistries.ITEM.byNameCodec().fieldOf("item").forGetter(Supply::item),
                Codec.intRange(1, 64).fieldOf("count").forGetter(Supply::count)
        ).apply(i, Supply::new));
    }

    /**
     * Because tiers are sorted, the result is a prefix of them: with tiers at 10, 50 and 100
     * points, a score of 60 yields the first two.
     */
    public List<Tier> reached(int score) {
        return tiers.stream().filter(t -> score >= t.points()).toList();
    }
}
