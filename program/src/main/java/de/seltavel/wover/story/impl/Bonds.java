package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.MemoryScope;
import de.seltavel.wover.story.api.MemoryValue;
import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.NpcState;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * Exclusive bonds: when an NPC's definition has an exclusive relationship
 * setting, the first player whose relationship value reaches its threshold
 * is bonded to the NPC. The bond is released once that player's value falls
 * below the threshold again. While bonded, other players' gains stop one
 * point short of the threshold.
 * <p>
 * The setting comes from
 * {@link de.seltavel.wover.story.api.NpcDefinition.RelationshipSettings#exclusive()};
 * the bond itself is stored as memory on the NPC's world scope.
 */
@ApiStatus.Internal
public final class Bonds {
    private Bonds() {
    }

    /** What a relationship change does to the bond. */
    public enum Change {NONE, BOND, RELEASE}

    /**
     * The cap rule. While another player holds the bond, a value at or above
     * the threshold is lowered to one below it if it is a gain (or there is no
     * previous value); otherwise the proposed value is kept.
     */
    public static int cap(int threshold, Optional<UUID> bondedTo, UUID player, int proposed, @Nullable Integer before) {
        // The value passes unchanged when nobody is bonded, when this player holds the bond, or
        // when it is below the threshold.
        if (bondedTo.isEmpty() || bondedTo.get().equals(player) || proposed < threshold) {
            return proposed;
        }
        boolean gain = before == null || proposed > before;
        // With threshold 10 and another player bonded: before 8, proposed 12 gives 9. Before null,
        // proposed 15 gives 9. Before 12, proposed 11 is a loss and stays 11.
        return gain ? Math.min(proposed, threshold - 1) : proposed;
    }

    /** Bind on reaching the threshold, release on falling back below it. */
    public static Change change(int threshold, Optional<UUID> bondedTo, UUID player, int value) {
        if (bondedTo.isEmpty()) {
            // When nobody is bonded, the first value at or above the threshold bonds.
            return value >= threshold ? Change.BOND : Change.NONE;
        }
        // Only the holder can release the bond. With threshold 10, the holder dropping to 9
        // releases it. Other players never change an existing bond.
        return bondedTo.get().equals(player) && value < threshold
                ? Change.RELEASE : Change.NONE;
    }

    /** The bonded player; an unparsable stored value reads as no bond at all. */
    public static Optional<UUID> bondedPlayer(NpcState state) {
        Optional<MemoryValue> value = state.memory(MemoryScope.WORLD, null, "bonded_player");
        // A stored value that is not Text also reads as no bond.
        if (value.isPresent() && value.get() instanceof MemoryValue.Text text) {
            try {
                return Optional.of(UUID.fromString(text.value()));
            } catch (IllegalArgumentException ignored) {
                return Optional.empty();
            }
        }
        return Optional.empty();
    }

    /**
     * Drop the bonded player and the bond timestamp. Returns whether a
     * bonded player was stored.
     */
    public static boolean unbond(NpcState state) {
        // Only the bonded_player result is returned; bonded_at is dropped either way.
        boolean was = state.forget(MemoryScope.WORLD, null, "bonded_player");
        state.forget(MemoryScope.WORLD, null, "bonded_at");
        return was;
    }

    private static Optional<NpcDefinition.RelationshipSettings.Exclusive> exclusive(
            MinecraftServer server, Identifier npc) {
        // An NPC with no registered definition, or no exclusive setting, gives empty. Bonds and
        // caps are then off for it.
        return server.registryAccess()
                .lookupOrThrow(NpcRegistry.NPC_REGISTRY)
                .getOptional(ResourceKey.create(
                        NpcRegistry.NPC_REGISTRY, npc))
                .flatMap(d -> d.relationship().exclusive());
    }

    /**
     * Apply the cap rule for this NPC's exclusive setting, if it has one
     * and a server is available.
     */
    static int limit(Identifier npc, NpcState state, UUID player, int proposed, @Nullable Integer before) {
        var server = RelationshipEvents.server();
        // Without a server the value is never capped.
        if (server == null) return proposed;
        var exclusive = exclusive(server, npc);
        if (exclusive.isEmpty()) return proposed;
        return cap(exclusive.get().threshold(), bondedPlayer(state), player, proposed, before);
    }

    /**
     * Keep the bond in step with a changed relationship value: binding on
     * reaching the threshold, releasing on falling below it.
     */
    static void changed(MinecraftServer server, Identifier npc, NpcState state, UUID player, int value) {
        var exclusive = exclusive(server, npc);
        if (exclusive.isEmpty()) return;
        // BOND only happens when nobody is bonded, so an existing bond is never overwritten.
        switch (change(exclusive.get().threshold(), bondedPlayer(state), player, value)) {
            case BOND -> {
                state.remember(MemoryScope.WORLD, null, "bonded_player", MemoryValue.of(player.toString()));
                // bonded_at holds the overworld game time cast to int.
                state.remember(
                        MemoryScope.WORLD, null, "bonded_at",
                        MemoryValue.of((int) server.overworld().getGameTime()));
            }
            case RELEASE -> unbond(state);
            case NONE -> {
            }
        }
    }
}
