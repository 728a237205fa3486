package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcKey;
import de.seltavel.wover.story.api.NpcKeys;
import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.api.StoryDataComponents;
import de.seltavel.wover.story.api.StoryState;
import de.seltavel.wover.story.impl.block.StoryVesselBlock;
import de.seltavel.wover.story.impl.block.VesselBlockEntity;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.ApiStatus;

/** The vessel item's behaviour on the ground and in pockets. */
@ApiStatus.Internal
public final class VesselItems {
    private VesselItems() {}

    /**
     * Where each NPC's current vessel was last seen, in this server run. It is
     * kept in memory only.
     */
    private static final Map<Identifier, GlobalPos> LAST_SEEN = new ConcurrentHashMap<>();

    public static Optional<GlobalPos> lastSeen(Identifier npc) {
        return Optional.ofNullable(LAST_SEEN.get(npc));
    }

    public static void clear() {
        LAST_SEEN.clear();
    }

    private static void seen(ItemStack stack, GlobalPos where) {
        Identifier npc = stack.get(StoryDataComponents.VESSEL_NPC);
        // A stack without an NPC id is not recorded.
        if (npc != null) LAST_SEEN.put(npc, where);
    }

    public static boolean isVessel(ItemStack stack) {
        return !stack.isEmpty() && stack.has(StoryDataComponents.VESSEL_NPC);
    }

    /**
     * A vessel is current while its recorded generation is still the current
     * form of its NPC.
     */
    public static boolean isCurrent(MinecraftServer server, ItemStack stack) {
        Identifier npc = stack.get(StoryDataComponents.VESSEL_NPC);
        Integer generation = stack.get(StoryDataComponents.VESSEL_GENERATION);
        // A missing NPC id or generation counts as not current, so markFaded treats such a vessel
        // as stale.
        return npc != null
            && generation != null
            && isCurrent(server, npc, generation);
    }

    /** Checked against a recorded generation, for a carried copy that may be stale. */
    public static boolean isCurrent(MinecraftServer server, Identifier npc, int generation) {
        // An NPC with no stored state is never current.
        return StoryState
            .get(server)
            .existingNpc(npc)
            .filter(s -> s.isCurrentForm(generation))
            .isPresent();
    }

    /**
     * Marks a vessel that is no longer current as faded. Returns whether the
     * stack is a stale vessel.
     */
    public static boolean markFaded(MinecraftServer server, ItemStack stack) {
        if (!isVessel(stack) || isCurrent(server, stack)) return false;
        // Only set when not yet faded, so an already faded stack is left unchanged.
        if (!stack.getOrDefault(StoryDataComponents.VESSEL_FADED, false)) {
            stack.set(StoryDataComponents.VESSEL_FADED, true);
        }
        return true;
    }

    /**
     * Sweeps the carried vessels, marks the stale ones as faded and remembers
     * where the current ones are.
     */
    public static void refreshFaded(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        GlobalPos where = GlobalPos.of(player.level().dimension(), player.blockPosition());
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            // A false result together with isVessel means the vessel is current.
            if (!markFaded(server, stack) && isVessel(stack)) {
                // The cycle is still running: remember where it is carried.
                seen(stack, where);
            }
        }
    }

    /**
     * Drops a vessel item in the world, already safe from damage and
     * despawning.
     */
    public static ItemEntity drop(ServerLevel level, double x, double y, double z, ItemStack stack) {
        ItemEntity item = new ItemEntity(level, x, y, z, stack);
        // A small upward kick of 0.1 so the item pops out instead of lying still.
        item.setDeltaMovement(0, 0.1, 0);
        protect(item);
        level.addFreshEntity(item);
        // Let the wisp companions know about the dropped vessel.
        WispCompanions.itemSeen(item);
        return item;
    }

    private static void protect(ItemEntity item) {
        item.setPermanentlyInvulnerable(true);
        item.setUnlimitedLifetime();
    }

    /**
     * Picks a vessel back up: only a current form yields an item; a stale one
     * crumbles into smoke.
     */
    public static void pickUp(ServerLevel level, BlockPos pos, Player player) {
        // Only a vessel block entity that names an NPC can be picked up.
        if (
            !(level.getBlockEntity(pos) instanceof VesselBlockEntity be)
                || be.npc().isEmpty()
        ) {
            return;
        }
        MinecraftServer server = level.getServer();
        Identifier id = be.npc().get();
        Optional<NpcState> state = StoryState.get(server).existingNpc(id);
        // The centre of the block, 0.4 above its floor; used for both the smoke and the dropped
        // item.
        double sx = pos.getX() + 0.5, sy = pos.getY() + 0.4, sz = pos.getZ() + 0.5;
        if (state.isEmpty() || !state.get().isCurrentForm(be.generation())) {
            // A vessel whose form is no longer current cannot be carried.
            level.sendParticles(ParticleTypes.SMOKE, sx, sy, sz, 12, 0.2, 0.2, 0.2, 0.01);
            level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.BLOCKS, 1, 0.6f);
            if (player instanceof ServerPlayer sp) {
                sp.sendOverlayMessage(Component.translatable("wover.story.vessel.crumbled"));
            }
            return;
        }
        // The item is the block's own item form, tagged with the NPC and the block entity's
        // generation.
        ItemStack stack = new ItemStack(level.getBlockState(pos).getBlock());
        stack.set(StoryDataComponents.VESSEL_NPC, id);
        // Record the generation so the item can later be checked for staleness.
        stack.set(StoryDataComponents.VESSEL_GENERATION, be.generation());
        drop(level, sx, sy, sz, stack);
        // If the NPC's form was this block without an entity, clear it.
        state
            .get()
            .form()
            .filter(f -> f.pos().equals(pos) && f.entity().isEmpty())
            .ifPresent(f -> state
                .get()
                .setForm(Optional.empty()));
        // Only a StoryVesselBlock supplies its own sound; otherwise the sound is empty and the
        // chime is passed alongside.
        var sound = level.getBlockState(pos).getBlock() instanceof StoryVesselBlock snd
            ? Optional.of(snd.sound())
            : Optional.<Identifier>empty();
        Rituals.playSound(level, pos, sound, SoundEvents.AMETHYST_BLOCK_CHIME);
        // Let the wisp companions react to the vessel leaving the block.
        WispCompanions.refresh(server, id);
    }

    /**
     * Called every tick for every vessel item on the ground. A current vessel
     * stays protected and is rescued from the void; a stale one is marked
     * faded.
     */
    public static void tick(ItemEntity item) {
        if (!(item.level() instanceof ServerLevel level)) return;
        MinecraftServer server = level.getServer();
        boolean current = isCurrent(server, item.getItem());
        if (current) {
            // Protection is applied again whenever the item is found without it.
            if (!item.isPermanentlyInvulnerable()) protect(item);
            // Still running: remember where the vessel lies.
            seen(item.getItem(), GlobalPos.of(level.dimension(), item.blockPosition()));
            WispCompanions.itemSeen(item);
        } else {
            // Stale vessel: mark it faded.
            markFaded(server, item.getItem());
            // Replace the unlimited lifetime so a stale vessel can despawn.
            if (item.getAge() == -32768) {
                item.setExtendedLifetime();
            }
        }
        // A current vessel that falls below the world is brought back.
        if (current && item.getY() < level.getMinY()) {
            rescue(level, item);
        }
    }

    /**
     * Moves a vessel item back to its hero's nearest shrine altar, else to its
     * home, else just above the bottom of the current level.
     */
    public static boolean rescue(ServerLevel level, ItemEntity item) {
        // Returns false only when the item names no NPC; otherwise it always moves the item.
        MinecraftServer server = level.getServer();
        var npc = item.getItem().get(StoryDataComponents.VESSEL_NPC);
        if (npc == null) return false;
        NpcKey key = NpcKeys.npc(npc);
        ServerLevel to = level;
        // The shrine is searched in the item's current level, from where the item is, and the
        // target is the block above the altar.
        Optional<BlockPos> dest = key
            .get(level)
            .flatMap(NpcDefinition::downed)
            .flatMap(d -> Shrines.nearest(level, item.blockPosition(), d))
            .map(t -> t.altar().above());
        if (dest.isEmpty()) {
            var home = StoryState
                .get(server)
                .existingNpc(npc)
                .flatMap(NpcState::home);
            // Home is used only when the server has a level for its dimension.
            if (home.isPresent() && server.getLevel(home.get().dimension()) != null) {
                to = server.getLevel(home.get().dimension());
                dest = Optional.of(home.get().pos().above());
            }
        }
        // The last resort keeps x and z, two blocks above the floor; with a min Y of -64 this is y
        // = -62.
        if (dest.isEmpty()) dest = Optional.of(new BlockPos(item.getBlockX(), level.getMinY() + 2, item.getBlockZ()));
        // Load the target chunk before moving there.
        to.getChunkAt(dest.get());
        Vec3 at = new Vec3(dest.get().getX() + 0.5, dest.get().getY() + 0.2, dest.get().getZ() + 0.5);
        // Within the same level the item is moved in place and stopped so it does not keep
        // falling. Another level needs a teleport.
        if (to == level) {
            item.setPos(at);
            item.setDeltaMovement(Vec3.ZERO);
            item.needsSync = true; // send the position jump to clients
        } else {
            item.teleport(new TeleportTransition(to, at, Vec3.ZERO, item.getYRot(),
                item.getXRot(), TeleportTransition.DO_NOTHING));
        }
        return true;
    }
}
