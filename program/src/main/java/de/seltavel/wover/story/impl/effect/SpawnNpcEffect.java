/*
 * Places a defined NPC into the world, but only while its state reports UNSPAWNED. Without an "at"
 * target, placement is left to NpcSpawner's rules around the acting player. With a target,
 * StoryTargets.locateAway resolves a position and dimension relative to the player, kept at least
 * minDistance away. StandingSpots then refines that position before NpcLifecycle.place puts the
 * NPC there. The optional "downed" flag picks the spawn mode for both paths.
 */
package de.seltavel.wover.story.impl.effect;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcKey;
import de.seltavel.wover.story.api.NpcKeys;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.NpcStatus;
import de.seltavel.wover.story.api.StoryEffect;
import de.seltavel.wover.story.api.StoryEffectContext;
import de.seltavel.wover.story.api.StoryTarget;
import de.seltavel.wover.story.impl.NpcLifecycle;
import de.seltavel.wover.story.impl.StoryTargets;
import de.seltavel.wover.story.impl.spawn.NpcSpawner;
import de.seltavel.wover.story.impl.spawn.StandingSpots;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.ApiStatus;

/**
 * Places a defined NPC on the field.
 * Optionally downed and relative to the acting player.
 */
@ApiStatus.Internal
public record SpawnNpcEffect(ResourceKey<NpcDefinition> npc, Optional<Boolean> downed,
                             Optional<StoryTarget> at, int minDistance) implements StoryEffect {
    /**
     * "min_distance" must lie in 0..100000 and defaults to 0; "downed" and "at" stay empty
     * Optionals when omitted.
     */
    public static final MapCodec<SpawnNpcEffect> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            NpcRegistry.KEY_CODEC.fieldOf("npc").forGetter(SpawnNpcEffect::npc),
            Codec.BOOL.optionalFieldOf("downed").forGetter(SpawnNpcEffect::downed),
            StoryTarget.CODEC.optionalFieldOf("at").forGetter(SpawnNpcEffect::at),
            Codec.intRange(0, 100000).optionalFieldOf("min_distance", 0).forGetter(SpawnNpcEffect::minDistance)
    ).apply(i, SpawnNpcEffect::new));

    @Override
    public MapCodec<SpawnNpcEffect> codec() {
        return CODEC;
    }

    /**
     * Maps the three-way "downed" field to a spawn mode: true gives DOWNED, false gives ALIVE, and
     * absent gives BY_DEFINITION, leaving the choice to the NPC definition.
     */
    private NpcLifecycle.SpawnMode mode() {
        return downed.map(d -> d ? NpcLifecycle.SpawnMode.DOWNED : NpcLifecycle.SpawnMode.ALIVE)
                .orElse(NpcLifecycle.SpawnMode.BY_DEFINITION);
    }

    @Override
    public void apply(ServerPlayer player, StoryEffectContext ctx) {
        NpcKey key = NpcKeys.npc(npc.identifier());
        // Any status other than UNSPAWNED ends the effect at once, so it acts only on an NPC whose
        // state is still unspawned.
        if (key.state(ctx.server()).status() != NpcStatus.UNSPAWNED) return;

        if (at.isEmpty()) {
            // No target given: leave the placement to the spawn rules.
            NpcSpawner.placeByRules(player, key, mode());
            return;
        }

        // The search starts from the player's block position in the player's level, and the hash
        // of the player's UUID is passed as the last argument, so the same player always supplies
        // the same value.
        Optional<GlobalPos> where = StoryTargets.locateAway(player.level(), player.blockPosition(),
                at.get(), minDistance, player.getUUID().hashCode());
        // The located dimension must resolve to a ServerLevel on this server; getLevel returning
        // null is handled the same way as no location found.
        ServerLevel level = where.map(w -> ctx.server().getLevel(w.dimension())).orElse(null);
        if (where.isEmpty() || level == null) {
            // Failure is only logged at info level, naming the NPC and the target's compact form,
            // and the effect then does nothing.
            LibWoverStory.C.LOG.info("wover:spawn_npc: no place for {} at {}",
                    npc.identifier(), at.get().toCompact());
            return;
        }

        // When no standing spot is found near the located position, the raw located position is
        // used unchanged.
        BlockPos spot = StandingSpots.find(level, where.get().pos()).orElse(where.get().pos());
        NpcLifecycle.place(level, spot, key, mode());
    }
}
