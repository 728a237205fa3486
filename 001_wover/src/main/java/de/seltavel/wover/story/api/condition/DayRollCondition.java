package de.seltavel.wover.story.api.condition;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Set;

import net.minecraft.util.context.ContextKey;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/**
 * This {@link LootItemCondition} passes on average once in {@code one_in} in-game days.
 * Which days pass depends only on the day number and the {@code salt}.
 */
public record DayRollCondition(int oneIn, String salt) implements LootItemCondition {
    /**
     * Ticks per in-game day. test divides the overworld clock by this, so ticks 0 to 23999 are day
     * 0 and tick 24000 starts day 1.
     */
    private static final long DAY = 24000L;

    public static final MapCodec<DayRollCondition> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.intRange(1, 1000).fieldOf("one_in").forGetter(DayRollCondition::oneIn),
            Codec.STRING.optionalFieldOf("salt", "").forGetter(DayRollCondition::salt)
    ).apply(i, DayRollCondition::new));

    /**
     * oneIn must be at least 1, or passes throws on floorMod. Only the codec enforces the 1 to
     * 1000 range.
     */
    public static LootItemCondition.Builder oneIn(int oneIn, String salt) {
        return () -> new DayRollCondition(oneIn, salt);
    }

    /** Whether this roll passes on the given day. Always the same for the same day and salt. */
    public boolean passes(long day) {
        // Mixes the day number and the salt hash into one long. Changing any constant or step here
        // reshuffles which days pass for every existing salt.
        long h = day * -7046029254386353131L + (salt.hashCode() * -4417276706812531889L);
        h ^= h >>> 33;
        h *= -49064778989728563L;
        h ^= h >>> 29;
        // floorMod keeps the result in 0 to oneIn-1 even when h is negative, so one residue in
        // oneIn passes. A oneIn of 1 passes every day.
        return Math.floorMod(h, oneIn) == 0L;
    }

    @Override
    public MapCodec<DayRollCondition> codec() {
        return MAP_CODEC;
    }

    @Override
    public Set<ContextKey<?>> getReferencedContextParams() {
        return Set.of();
    }

    @Override
    public boolean test(LootContext context) {
        // floorDiv rounds down, so a negative clock time maps to a negative day instead of
        // collapsing onto day 0.
        return passes(Math.floorDiv(context.getLevel().getOverworldClockTime(), DAY));
    }
}
