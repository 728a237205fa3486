package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcKeys;
import de.seltavel.wover.story.api.StoryDataComponents;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.LodestoneTracker;

import org.jetbrains.annotations.ApiStatus;

/**
 * A vessel in the player's pocket is a lodestone compass: it points at the
 * nearest shrine of its own downed hero, using the vanilla
 * {@link LodestoneTracker}. A faded vessel, or one whose hero has no shrine
 * nearby, loses its tracker.
 */
@ApiStatus.Internal
public final class VesselCompass {
    private VesselCompass() {}

    /**
     * A vessel that already has a tracker is re-aimed once every 40 ticks of its owner, about
     * every two seconds at 20 ticks per second.
     */
    public static final int REFRESH_TICKS = 40;

    public static void tick(ItemStack stack, ServerLevel onLevel, Entity owner) {
        if (!VesselItems.isVessel(stack)) return;
        // A vessel with no tracker yet is refreshed at once, whatever the tick count, so a fresh
        // vessel points straight away.
        if (stack.has(DataComponents.LODESTONE_TRACKER)
            && owner.tickCount % REFRESH_TICKS != 0) {
            return;
        }
        refresh(stack, onLevel, owner.blockPosition());
    }

    /**
     * Points the vessel at the nearest shrine of its own downed hero, from
     * {@code from}, so the player's client turns the needle. Returns the
     * target, if any.
     */
    public static Optional<GlobalPos> refresh(ItemStack stack, ServerLevel onLevel, BlockPos from) {
        Identifier npc = stack.get(StoryDataComponents.VESSEL_NPC);
        Optional<GlobalPos> target = Optional.empty();
        // With no NPC, or a faded vessel, the target stays empty and any tracker is removed below.
        if (npc != null && !stack.getOrDefault(StoryDataComponents.VESSEL_FADED, false)) {
            target = NpcKeys
                .npc(npc)
                .get(onLevel)
                .flatMap(NpcDefinition::downed)
                .flatMap(d -> Shrines.nearest(onLevel, from, d))
                .map(t -> GlobalPos.of(t.dimension(), t.altar()));
        }
        if (target.isEmpty()) {
            // An empty target removes the tracker, so the needle no longer points anywhere.
            if (stack.has(DataComponents.LODESTONE_TRACKER)) stack.remove(DataComponents.LODESTONE_TRACKER);
            return target;
        }
        // The tracker is immutable; only swap it when something changed, so the
        // stack's change detection does not churn every few seconds.
        LodestoneTracker tracker = new LodestoneTracker(target, false);
        if (!tracker.equals(stack.get(DataComponents.LODESTONE_TRACKER))) {
            stack.set(DataComponents.LODESTONE_TRACKER, tracker);
        }
        return target;
    }
}
