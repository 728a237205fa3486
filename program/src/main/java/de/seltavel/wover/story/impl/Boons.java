package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.MemoryScope;
import de.seltavel.wover.story.api.MemoryValue;
import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcKeys;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.api.StoryEffectContext;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.ApiStatus;

/**
 * Decides whether revival boons may be handed to a player.
 */
@ApiStatus.Internal
public final class Boons {
    /**
     * Static helpers only; never instantiated.
     */
    private Boons() {}

    /** The player memory holding the revival the last boon was handed out for. */
    public static final String REVIVAL_BOON_AT = "revival_boon_at";

    /**
     * BLAMED and SUSPECTED make allowGain trigger a suspicious reaction; COOLDOWN refuses
     * silently; NONE lets the boon through.
     */
    public enum Withheld { NONE, BLAMED, SUSPECTED, COOLDOWN }

    /**
     * Whether a revival boon is withheld from the player, and why. A cooldown of {@code -1}
     * withholds a boon for as long as the player was already rewarded for an earlier revival.
     */
    public static Withheld revivalGuard(NpcState state, UUID player, long cooldown) {
        // Blame is checked before the cooldown, so a blamed player reports BLAMED even while a
        // cooldown runs.
        if (Blame.downedBy(state, player, false)) return Withheld.BLAMED;
        if (Blame.downedBy(state, player, true)) return Withheld.SUSPECTED;
        var revived = state.memory(MemoryScope.WORLD, null, "revived_at");
        var rewarded = state.memory(MemoryScope.PLAYER, player, REVIVAL_BOON_AT);
        // A cooldown needs both memories, differing and both Int. Example: revived at 5000,
        // rewarded at 3000, cooldown 2400 gives 2000 < 2400, so COOLDOWN; cooldown 1500 gives
        // NONE. A revival value below the rewarded one only cools down when the cooldown is -1.
        if (
                revived.isPresent()
                && rewarded.isPresent()
                && !revived.get().equals(rewarded.get())
                && revived.get() instanceof MemoryValue.Int now
                && rewarded.get() instanceof MemoryValue.Int then
                && (cooldown == -1L || (now.value() >= then.value() && now.value() - then.value() < cooldown))
        ) return Withheld.COOLDOWN;
        return Withheld.NONE;
    }

    /**
     * Whether this gain may be given. Gains inside a quest, and gains outside the NPC's comeback
     * dialog, are always allowed; inside the comeback dialog the {@link #revivalGuard} decides,
     * and a blamed or suspected player gets a suspicious reaction.
     *
     * <p>A boon actually handed over is remembered under {@link #REVIVAL_BOON_AT}.</p>
     */
    public static boolean allowGain(
            StoryEffectContext ctx, ResourceKey<NpcDefinition> npc, ServerPlayer player
    ) {
        // Gains inside a quest skip every check below.
        if (ctx.quest().isPresent()) return true;
        MinecraftServer server = ctx.server();
        Optional<NpcDefinition.Downed> downed = server
                .registryAccess()
                .lookupOrThrow(NpcRegistry.NPC_REGISTRY)
                .getOptional(npc)
                .flatMap(NpcDefinition::downed);
        // Also allowed when the NPC is missing from the registry or has no comeback dialog.
        if (downed.isEmpty() || downed.get().comebackScreen().filter(ctx.screen()::equals).isEmpty()) {
            return true;
        }

        var key = NpcKeys.npc(npc.identifier());
        NpcState state = key.state(server);
        Withheld withheld = revivalGuard(state, player.getUUID(), downed.get().boonCooldown());
        if (withheld == Withheld.NONE) {
            // Without a revived_at memory nothing is recorded, so later checks find no earlier
            // boon.
            state.memory(MemoryScope.WORLD, null, "revived_at").ifPresent(at -> state.remember(
                    MemoryScope.PLAYER,
                    player.getUUID(),
                    REVIVAL_BOON_AT,
                    at
            ));
            return true;
        }
        // A cooldown refusal gets no reaction.
        if (withheld != Withheld.COOLDOWN) {
            StorySpeech.react(server, key, "suspicious", player);
        }
        return false;
    }
}
