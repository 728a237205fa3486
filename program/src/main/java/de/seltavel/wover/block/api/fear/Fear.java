package de.seltavel.wover.block.api.fear;

import de.seltavel.wover.entrypoint.LibWoverSets;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The blocks animals fear, registered by their fear trait, and the search for the nearest ones around a mob.
 */
public final class Fear {
    public static final TagKey<Block> AFRAID_BLOCKS = TagKey.create(Registries.BLOCK, LibWoverSets.C.id("fear/afraid"));
    public static final TagKey<Block> TERRIFYING_BLOCKS = TagKey.create(Registries.BLOCK, LibWoverSets.C.id("fear/terrifying"));

    private static final Map<Block, FearLevel> LEVELS = new ConcurrentHashMap<>();

    /** The nearest feared blocks of each level, with their squared distances ({@code Double.MAX_VALUE} when none). */
    public record Nearest(@Nullable BlockPos afraid, double afraidSqr, @Nullable BlockPos terrified, double terrifiedSqr) {
        /** The block the reaction flees from. */
        public @Nullable BlockPos source(FearRules.Reaction reaction) {
            return reaction == FearRules.Reaction.FLEE ? terrified : afraid;
        }
    }

    private Fear() {
    }

    public static void register(Block block, FearLevel level) {
        LEVELS.put(block, level);
    }

    /** The nearest feared blocks within the terrified range (plus lingering) of {@code from}. */
    public static Nearest nearest(ServerLevel level, Vec3 from) {
        int range = (int) Math.ceil(FearRules.TERRIFIED_RANGE + FearRules.LINGER);
        BlockPos center = BlockPos.containing(from);
        BlockPos afraid = null, terrified = null;
        double afraidSqr = Double.MAX_VALUE, terrifiedSqr = Double.MAX_VALUE;
        if (!LEVELS.isEmpty()) {
            for (BlockPos pos : BlockPos.betweenClosed(center.offset(-range, -range, -range), center.offset(range, range, range))) {
                FearLevel fear = LEVELS.get(level.getBlockState(pos).getBlock());
                if (fear == null) continue;
                double d = Vec3.atCenterOf(pos).distanceToSqr(from);
                if (fear == FearLevel.TERRIFIED && d < terrifiedSqr) {
                    terrifiedSqr = d;
                    terrified = pos.immutable();
                }
                if (d < afraidSqr) {
                    afraidSqr = d;
                    afraid = pos.immutable();
                }
            }
        }
        return new Nearest(afraid, afraidSqr, terrified, terrifiedSqr);
    }

    /** No mob spawns where a terrifying block is in range. */
    public static boolean forbidsSpawn(ServerLevel level, Mob mob) {
        return nearest(level, mob.position()).terrifiedSqr() <= FearRules.TERRIFIED_RANGE * FearRules.TERRIFIED_RANGE;
    }
}
