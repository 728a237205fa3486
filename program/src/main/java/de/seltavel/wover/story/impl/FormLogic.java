package de.seltavel.wover.story.impl;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcKey;
import de.seltavel.wover.story.api.NpcKeys;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.api.NpcStatus;
import de.seltavel.wover.story.api.StoryDataComponents;
import de.seltavel.wover.story.api.StoryState;
import de.seltavel.wover.story.impl.block.StoryVesselBlock;
import de.seltavel.wover.story.impl.spawn.StandingSpots;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.ApiStatus;

/**
 * Creates, locates and removes the world forms of downed story NPCs.
 * <p>
 * A definition with {@link NpcDefinition.Downed} gets a downed form where
 * the npc fell; the owned form is tracked through {@link NpcState#form()}.
 */
@ApiStatus.Internal
public final class FormLogic {
    private FormLogic() {}

    /**
     * Creates the {@link NpcDefinition.Downed#form() downed form} of the npc,
     * if its definition has one.
     *
     * @return {@code true} when the downed form was created; {@code false}
     *         when there is no downed form or creating it failed
     */
    public static boolean onDowned(ServerLevel level, NpcKey key,
                                   NpcState state, BlockPos fallPos) {
        Optional<NpcDefinition.Downed> downed = key.get(level).flatMap(NpcDefinition::downed);
        if (downed.isEmpty()) return false;
        try {
            // A throwing form is logged and reported as false rather than propagating out of the
            // caller's downing logic.
            return downed.get().form().create(level, key, state, fallPos);
        } catch (RuntimeException e) {
            LibWoverStory.C.LOG.error("Creating the downed form of " + key.key().identifier() + " failed", e);
            return false;
        }
    }

    /**
     * Removes whatever form {@code state} owns and clears the reference.
     * A vessel block in an unloaded chunk is left in place; the reference is
     * cleared either way.
     */
    public static void clear(MinecraftServer server, NpcState state) {
        Optional<NpcState.Form> form = state.form();
        if (form.isEmpty()) return;
        // With no such level, the form is left as is, but the reference is still cleared below.
        ServerLevel level = server.getLevel(form.get().dimension());
        if (level != null) {
            form.get().entity().ifPresent(uuid -> {
                var entity = level.getEntity(uuid);
                if (entity != null) entity.discard();
            });
            BlockPos pos = form.get().pos();
            // The block is removed only for block forms, in a loaded chunk, and only while it is
            // still a vessel, so a block that has since replaced it stays. Flag 3 notifies
            // neighbours and clients.
            if (form.get().entity().isEmpty() && level.hasChunkAt(pos)
                    && level.getBlockState(pos).getBlock() instanceof StoryVesselBlock) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            }
        }
        state.setForm(Optional.empty());
    }

    /**
     * Where the downed {@code npc} currently is: its owned form (the wisp's
     * position when it is loaded), otherwise a player carrying its current
     * vessel item, otherwise the last position the vessel was seen at.
     * {@link Optional#empty()} when the npc is not downed or nothing is known.
     */
    public static Optional<GlobalPos> formPosition(MinecraftServer server, Identifier npc,
                                                   NpcState state) {
        if (state.status() != NpcStatus.DOWNED) return Optional.empty();
        Optional<NpcState.Form> form = state.form();
        if (form.isPresent()) {
            NpcState.Form f = form.get();
            ServerLevel level = server.getLevel(f.dimension());
            if (f.entity().isPresent()) {
                // A wisp that is not loaded, or whose level is missing, falls back to the stored
                // position.
                var wisp = level == null ? null : level.getEntity(f.entity().get());
                return Optional.of(GlobalPos.of(f.dimension(),
                        wisp != null ? wisp.blockPosition() : f.pos()));
            }
            // An unloaded or missing level cannot be checked, so the stored position is trusted; a
            // loaded chunk without the vessel falls through to the player search.
            if (level == null || !level.hasChunkAt(f.pos())
                    || level.getBlockState(f.pos()).getBlock() instanceof StoryVesselBlock) {
                return Optional.of(GlobalPos.of(f.dimension(), f.pos()));
            }
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Only online players are searched and the first match wins; stacks failing isCurrent
            // are passed over.
            for (ItemStack stack : player.getInventory()) {
                if (npc.equals(stack.get(StoryDataComponents.VESSEL_NPC))
                        && VesselItems.isCurrent(server, stack)) {
                    return Optional.of(GlobalPos.of(player.level().dimension(), player.blockPosition()));
                }
            }
        }
        return VesselItems.lastSeen(npc);
    }

    /** Horizontal radius and vertical extent, in blocks, of the vessel spot search. */
    public static final int SPOT_RADIUS = 2;
    public static final int SPOT_HEIGHT = 5;

    private static boolean fits(ServerLevel level, BlockPos pos) {
        if (level.isOutsideBuildHeight(pos) || !level.hasChunkAt(pos)) return false;
        BlockState here = level.getBlockState(pos);
        if (!here.getFluidState().isEmpty() || !here.canBeReplaced()) return false;
        BlockPos below = pos.below();
        if (level.isOutsideBuildHeight(below)) return false;
        BlockState support = level.getBlockState(below);
        return support.getFluidState().isEmpty()
                && support.isFaceSturdy(level, below, Direction.UP);
    }

    /**
     * Finds a spot for a vessel near {@code anchor}: for each height step
     * upwards, rings of growing radius around the column, then ground-level
     * {@link StandingSpots standing spots} as a fallback. The spot must be
     * replaceable and free of fluid, on a sturdy, fluid-free block.
     */
    public static Optional<BlockPos> vesselSpot(ServerLevel level, BlockPos anchor) {
        // Y is clamped to minY + 1..maxY so the support block below base is at or above minY; with
        // minY -64, base Y is at least -63.
        BlockPos base = new BlockPos(anchor.getX(),
                Math.max(level.getMinY() + 1, Math.min(level.getMaxY(), anchor.getY())),
                anchor.getZ());
        for (int dy = 0; dy <= SPOT_HEIGHT; dy++) {
            for (int r = 0; r <= SPOT_RADIUS; r++) {
                for (int dx = -r; dx <= r; dx++) {
                    for (int dz = -r; dz <= r; dz++) {
                        // Keeps only cells on the ring at Chebyshev distance r, so no cell is
                        // checked twice: r = 0 is the column, then 8 and 16 cells, 25 per layer
                        // and 150 over the six layers.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                        BlockPos candidate = base.offset(dx, dy, dz);
                        if (fits(level, candidate)) return Optional.of(candidate);
                    }
                }
            }
        }
        Optional<BlockPos> ground = StandingSpots.find(level, base);
        // A standing spot is checked with the same rules as the ring search.
        return ground.filter(pos -> fits(level, pos));
    }

    /**
     * Where a wisp appears: at {@code anchor}, moved up by at most 16 blocks
     * out of fluids and colliding blocks. Unloaded chunks return the start
     * position unchanged.
     */
    public static BlockPos wispSpot(ServerLevel level, BlockPos anchor) {
        // The start is at least minY + 4; this clamped position is what an unloaded chunk returns.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(anchor.getX(),
                Math.max(level.getMinY() + 4, anchor.getY()), anchor.getZ());
        if (!level.hasChunkAt(pos)) return pos.immutable();
        // If all 16 steps are blocked, the position 16 blocks up is returned anyway.
        for (int i = 0; i < 16 && pos.getY() < level.getMaxY(); i++) {
            BlockState state = level.getBlockState(pos);
            if (state.getFluidState().isEmpty() && state.getCollisionShape(level, pos).isEmpty()) break;
            pos.move(Direction.UP);
        }
        return pos.immutable();
    }

    /**
     * Every registered story NPC that is currently downed, sorted by id.
     */
    public static List<NpcKey> downed(MinecraftServer server) {
        StoryState story = StoryState.get(server);
        List<NpcKey> found = new ArrayList<>();
        for (Identifier id : story.npcIds()) {
            NpcState state = story.npc(id);
            if (state.status() != NpcStatus.DOWNED) continue;
            // Saved states whose npc is no longer in the registry are skipped.
            if (!server.registryAccess().lookupOrThrow(NpcRegistry.NPC_REGISTRY)
                    .containsKey(ResourceKey.create(NpcRegistry.NPC_REGISTRY, id))) continue;
            found.add(NpcKeys.npc(id));
        }
        // Sorting by the identifier string gives a stable order whatever order npcIds yields.
        found.sort(Comparator.comparing((NpcKey key) -> key.key().identifier().toString()));
        return found;
    }
}
