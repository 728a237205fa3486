package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.MemoryOperation;
import de.seltavel.wover.story.api.MemoryScope;
import de.seltavel.wover.story.api.MemoryValue;
import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcKey;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.api.RelationshipReasons;

import java.util.Optional;
import java.util.OptionalLong;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * The hurt system of story NPCs. Damage is traced back to a player —
 * directly or through the owner of an OwnableEntity — and each counted hit
 * or knock-out costs relationship and is counted per player in the NPC's
 * memory.
 */
@ApiStatus.Internal
public final class Offences {
    public static final String HURT_COUNT = "hurt_count";
    public static final String HURT_LAST = "hurt_last";
    public static final String DOWNED_COUNT = "downed_count";
    public static final String DOWNED_LAST = "downed_last";

    /** One second between two counted hits. */
    public static final long HURT_INTERVAL = 20;

    private Offences() {}

    /** Pure decision core: does this hit count, or was the last counted one less than HURT_INTERVAL ago? */
    public static boolean hurtCounts(OptionalLong last, long nowTime) {
        // A hit counts when none was counted before, when the clock reads earlier than the stamp,
        // or when at least HURT_INTERVAL ticks have passed. Example: last 100, now 119 does not
        // count; now 120 does.
        return last.isEmpty()
                || nowTime < last.getAsLong()
                || nowTime - last.getAsLong() >= HURT_INTERVAL;
    }

    /** The player behind an incoming damage source, or null. */
    @Nullable
    public static ServerPlayer attributedPlayer(DamageSource source) {
        var attacker = source.getEntity();
        ServerPlayer player = playerOf(attacker);
        // Falls back to the direct entity when the causing entity is neither a player nor owned by
        // one.
        if (player == null) player = playerOf(source.getDirectEntity());
        return player;
    }

    @Nullable
    private static ServerPlayer playerOf(@Nullable Entity entity) {
        if (entity instanceof ServerPlayer player) return player;
        // owned entities count for their owner
        return entity instanceof OwnableEntity ownable && ownable.getOwner() instanceof ServerPlayer owner
                ? owner
                : null;
    }

    private static NpcDefinition.RelationshipSettings settings(MinecraftServer server, NpcKey npc) {
        return server.registryAccess()
                .lookupOrThrow(NpcRegistry.NPC_REGISTRY)
                .getOptional(npc.key())
                .map(NpcDefinition::relationship)
                .orElse(NpcDefinition.RelationshipSettings.DEFAULT);
    }

    /**
     * Counts a hit by a player against the NPC.
     * @return false when the hit does not count: the NPC is not available,
     *         hurting her is allowed for this player, or the last counted
     *         hit was too recent
     */
    public static boolean hurt(MinecraftServer server, NpcKey npc, ServerPlayer attacker) {
        var state = npc.state(server);
        long gameTime = server.overworld().getGameTime();
        // Unlike downed, a hit on an unavailable NPC never counts.
        if (!state.isAvailable() || state.isHurtAllowed(attacker.getUUID(), gameTime)) {
            return false;
        }
        // The rate limit comes before any side effect. Only counted hits meet the player, cost
        // relationship and bump the counters.
        if (!hurtCounts(lastTime(state, attacker.getUUID(), HURT_LAST), gameTime)) {
            return false;
        }
        Meetings.meet(server, attacker.getUUID(), npc.key());
        int penalty = settings(server, npc).hurt();
        // A zero penalty adds no relationship entry, but the hit is still counted below.
        if (penalty != 0) state.addRelationship(attacker.getUUID(), penalty, RelationshipReasons.HURT);
        countShared(state, attacker.getUUID(), HURT_COUNT, HURT_LAST, gameTime);
        return true;
    }

    /** Counts the NPC being knocked out by a player. */
    public static boolean downed(MinecraftServer server, NpcKey npc, ServerPlayer attacker) {
        var state = npc.state(server);
        long gameTime = server.overworld().getGameTime();
        // no penalty while hurting her is allowed for this player
        if (state.isHurtAllowed(attacker.getUUID(), gameTime)) {
            return false;
        }
        Meetings.meet(server, attacker.getUUID(), npc.key());
        int penalty = settings(server, npc).downed();
        if (penalty != 0) state.addRelationship(attacker.getUUID(), penalty, RelationshipReasons.KNOCKED_OUT);
        countShared(state, attacker.getUUID(), DOWNED_COUNT, DOWNED_LAST, gameTime);
        // Knock-outs are not rate-limited; every call that passes the check above counts.
        Blame.markDowned(state, attacker.getUUID(), true);
        return true;
    }

    private static OptionalLong lastTime(NpcState state, UUID attacker, String key) {
        // countShared writes the time as Int
        var value = state.memory(MemoryScope.PLAYER, attacker, key);
        // A missing stamp or one of another type reads as "no previous hit", so the next hit
        // counts.
        return value.isPresent() && value.get() instanceof MemoryValue.Int stamp
                ? OptionalLong.of(stamp.value())
                : OptionalLong.empty();
    }

    /** Increments the counter and stamps the time in the player's memory of the NPC. */
    static void countShared(
            NpcState state,
            UUID attacker,
            String countKey,
            String lastKey,
            long gameTime
    ) {
        var count = MemoryOperation.ADD.apply(
                state.memory(MemoryScope.PLAYER, attacker, countKey),
                MemoryValue.of(1)
        );
        state.remember(MemoryScope.PLAYER, attacker, countKey, count, Optional.empty(), true, gameTime);
        state.remember(MemoryScope.PLAYER, attacker, lastKey, MemoryValue.of((int) gameTime), Optional.empty(), true, gameTime);
    }

}
