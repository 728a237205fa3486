package de.seltavel.wover.story.api.condition;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Set;

import net.minecraft.util.context.ContextKey;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/** A chance that refreshes once per in-game day and is stable within it.
 * Deterministic in (day, salt) — the salt decorrelates different loot tables
 * rolling on the same day. */
public record DayRollCondition(int oneIn, String salt) implements LootItemCondition {
    /**
     * One in-game day, in ticks.
     */
    private static final long DAY = 24000;

    public static final MapCodec<DayRollCondition> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.intRange(1, 1000).fieldOf("one_in").forGetter(DayRollCondition::oneIn),
            Codec.STRING.optionalFieldOf("salt", "").forGetter(DayRollCondition::salt))
            .apply(i, DayRollCondition::new));

    public static LootItemCondition.Builder oneIn(int oneIn, String salt) {
        return () -> new DayRollCondition(oneIn, salt);
    }

    /** The day's roll: a mixing hash of (day, salt), so adjacent days and
     * adjacent salts share no visible pattern. */
    public boolean passes(long day) {
        // Products overflow and wrap on purpose. The xor-shift and multiply steps spread both
        // inputs across all bits.
        long h = day * 0x9E3779B97F4A7C15L + salt.hashCode() * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 29;
        // floorMod keeps negative hashes in 0..oneIn-1. With one_in 1 the roll always passes.
        return Math.floorMod(h, (long) oneIn) == 0;
    }

    @Override
    public MapCodec<DayRollCondition> codec() {
        return MAP_CODEC;
    }

    @Override
    public Set<ContextKey<?>> getReferencedContextParams() {
        // Only the level clock is read, so no context parameters are needed.
        return Set.of();
    }

    @Override
    public boolean test(LootContext context) {
        // floorDiv sends negative clock times to the earlier day. For example, time 50000 is day
        // 2.
        return passes(Math.floorDiv(context.getLevel().getOverworldClockTime(), DAY));
    }
}
