package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.DownedForm;
import de.seltavel.wover.story.api.MemoryScope;
import de.seltavel.wover.story.api.MemoryValue;
import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcKey;
import de.seltavel.wover.story.api.NpcKeys;
import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.api.NpcStatus;
import de.seltavel.wover.story.api.StoryDataComponents;
import de.seltavel.wover.story.api.StoryNpc;
import de.seltavel.wover.story.api.StoryWisp;
import de.seltavel.wover.story.impl.form.CarriedForm;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * A player bringing a downed NPC back at their {@link DownedForm altar}. Two routes:
 * <ul>
 *   <li>Hold their {@linkplain VesselItems vessel} and use the altar. The vessel is consumed and
 *       the NPC comes back through the {@link Revivals revival sequence}.</li>
 *   <li>Empty-handed, with their bound {@link StoryWisp} hovering over the altar. The NPC is
 *       revived directly above the altar.</li>
 * </ul>
 * <p>
 * Empty-handed and sneaking, the player re-forges the selected NPC instead; a bare hand otherwise
 * cycles through who could be re-forged.
 */
@ApiStatus.Internal
public final class Rituals {
    /**
     * The box is grown 4 blocks on each side, and hoveringWisp trims it to the same 4-block
     * radius.
     */
    public static final double WISP_DISTANCE = 4.0;

    public static final String MEMORY_REVIVED_BY = "revived_by";
    public static final String MEMORY_REVIVED_AT = "revived_at";

    /** Which of their fallen a player is about to re-forge, one selection per player. */
    private static final java.util.Map<java.util.UUID, Identifier> SELECTION =
            new java.util.HashMap<>();

    private Rituals() {}

    /** Drop every selection. */
    public static void clear() {
        SELECTION.clear();
    }

    public static boolean isVessel(ItemStack stack) {
        return VesselItems.isVessel(stack);
    }

    /** Put a line on the action bar. */
    private static void overlay(ServerPlayer player, net.minecraft.network.chat.Component text) {
        player.sendOverlayMessage(text);
    }

    /**
     * Play a revival's cue: the form's own sound when it named one that is registered, the
     * fallback otherwise.
     */
    public static void playSound(
            ServerLevel level,
            BlockPos pos,
            java.util.Optional<Identifier> custom,
            SoundEvent fallback
    ) {
        // A missing id, or one not in the sound registry, falls back to the given sound.
        SoundEvent sound = custom.flatMap(
                        net.minecraft.core.registries.BuiltInRegistries.SOUND_EVENT::getOptional)
                .orElse(fallback);
        level.playSound(null, pos, sound, SoundSource.BLOCKS, 1f, 1f);
    }

    /**
     * The revival's burst over the altar: the form's sound and the shared particles.
     */
    static void burst(ServerLevel level, BlockPos altar, DownedForm form) {
        playSound(level, altar, form.sound(), SoundEvents.BEACON_ACTIVATE);
        // This is the centre of the altar block's top face.
        double x = altar.getX() + 0.5;
        double y = altar.getY() + 1.0;
        double z = altar.getZ() + 0.5;
        level.sendParticles(ParticleTypes.END_ROD, x, y, z, 40, 0.4, 0.6, 0.4, 0.05);
        level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, x, y, z, 20, 0.4, 0.6, 0.4, 0.3);
        // The character's own particle, named by the form, on top of the shared shine.
        form.particle()
                .flatMap(net.minecraft.core.registries.BuiltInRegistries.PARTICLE_TYPE::getOptional)
                .ifPresent(type -> {
                    // Only simple particle types can be sent without options. Any other named type
                    // is skipped silently.
                    if (type instanceof SimpleParticleType simple) {
                        level.sendParticles(simple, x, y, z, 20, 0.4, 0.6, 0.4, 0.05);
                    }
                });
    }

    /**
     * A straight line of particles from {@code from} to {@code to}.
     */
    static void trail(ServerLevel level, Vec3 from, Vec3 to) {
        int steps = 16;
        for (int i = 0; i <= steps; i++) {
            // The fraction runs from 0 to 1 inclusive, giving 17 points with both ends included.
            Vec3 at = from.add(to.subtract(from).scale(i / (double) steps));
            level.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 1, 0.05, 0.05, 0.05, 0.0);
        }
    }

    /** @return whether {@code npc}'s form can be applied at {@code altar}. */
    public static boolean isAltarOf(ServerLevel level, NpcKey npc, BlockPos altar) {
        return npc.<NpcDefinition>get(level)
                .flatMap(NpcDefinition::downed)
                .filter(d -> d.isAltar(level.getBlockState(altar)))
                .isPresent();
    }

    /**
     * Begin a revival of downed {@code npc} at {@code altar}. A non-empty {@code vessel} starts
     * the {@linkplain Revivals revival sequence}; an empty one revives the NPC right away.
     *
     * @return whether the revival began.
     */
    private static boolean revive(
            ServerPlayer player,
            ServerLevel level,
            BlockPos altar,
            NpcKey npc,
            ItemStack vessel,
            Runnable consume
    ) {
        MinecraftServer server = level.getServer();
        NpcState state = npc.state(server);
        Optional<NpcDefinition> def = npc.get(level);
        // A missing definition or an NPC that is not downed fails quietly, with no message to the
        // player.
        if (def.isEmpty() || state.status() != NpcStatus.DOWNED) return false;
        if (!isAltarOf(level, npc, altar)) {
            overlay(player, Component.translatable("wover.story.ritual.wrong_altar", npc.name()));
            return false;
        }
        // Only one revival per NPC can be in flight. While one is pending, later uses do nothing.
        if (Revivals.pending(server, npc.key().identifier())) return false;
        // The altar check above passed, so the definition has a downed entry.
        NpcDefinition.Downed downed = def.get().downed().orElseThrow();
        if (downed.cost().isPresent() && !downed.cost().get().canPay(player)) {
            overlay(
                    player,
                    Component.translatable("wover.story.ritual.cost", downed.cost().get().describe())
            );
            return false;
        }

        if (!vessel.isEmpty()) {
            // On the vessel route the cost is taken before the sequence starts.
            downed.cost().ifPresent(c -> c.pay(player));
            // One item is copied before the stack is shrunk, so the revival sequence keeps the
            // vessel even when the shrink empties the held stack.
            ItemStack consumed = vessel.copyWithCount(1);
            consume.run();
            Revivals.begin(level, altar, npc, player, consumed);
            return true;
        }

        // The companion counts only in the same level and within 16 blocks of the altar centre,
        // since 256 is 16 squared.
        Optional<Vec3> companion = WispCompanions
                .companion(server, npc.key().identifier())
                .filter(w -> w.level() == level
                        && w.distanceToSqr(altar.getX() + 0.5, altar.getY() + 0.5, altar.getZ() + 0.5) <= 256)
                .map(net.minecraft.world.entity.Entity::position);

        // The body is placed before anything is paid, so a failed placement costs neither the
        // price nor the vessel.
        Optional<StoryNpc> body = NpcLifecycle.revive(level, altar.above(), npc, false, player);
        if (body.isEmpty()) {
            overlay(player, Component.translatable("wover.story.ritual.no_place"));
            return false;
        }
        // Cost and consumption happen only after a body exists.
        downed.cost().ifPresent(c -> c.pay(player));
        consume.run();
        // A companion wisp near the altar draws a trail from itself to the altar.
        companion.ifPresent(from -> trail(
                level,
                from.add(0.0, 1.0, 0.0),
                Vec3.atCenterOf(altar).add(0.0, 1.0, 0.0)
        ));
        burst(level, altar, downed.form());
        downed.comebackScreen().ifPresent(d -> StoryScreens.open(player, d, true));
        return true;
    }

    /** Use a vessel at an altar: start its NPC's revival, or mark it faded when it is no longer current. */
    public static boolean useVessel(
            ServerPlayer player,
            ServerLevel level,
            BlockPos altar,
            ItemStack stack
    ) {
        MinecraftServer server = level.getServer();
        Identifier id = stack.get(StoryDataComponents.VESSEL_NPC);
        if (id == null) return false;
        if (!VesselItems.isCurrent(server, stack)) {
            VesselItems.markFaded(server, stack);
            overlay(player, Component.translatable("wover.story.ritual.faded"));
            return false;
        }
        return revive(player, level, altar, NpcKeys.npc(id), stack, () -> stack.shrink(1));
    }

    /**
     * The bound, non-companion wisp hovering over the altar that is closest to the player, if any.
     */
    private static Optional<StoryWisp> hoveringWisp(
            ServerPlayer player,
            ServerLevel level,
            BlockPos altar
    ) {
        MinecraftServer server = level.getServer();
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(altar).inflate(WISP_DISTANCE);
        StoryWisp best = null;
        for (StoryWisp wisp : level.getEntitiesOfClass(
                StoryWisp.class,
                box,
                w -> !w.isRemoved() && !w.isCompanion() && w.isBound(server)
        )) {
            // The box is a cube grown by WISP_DISTANCE on every side. This trims it to a sphere
            // around the altar centre: 16 is 4 squared.
            if (wisp.distanceToSqr(altar.getX() + 0.5, altar.getY() + 0.5, altar.getZ() + 0.5) > 16) continue;
            // Among the wisps that qualify, the one nearest the player wins, not the one nearest
            // the altar.
            if (best == null || wisp.distanceToSqr(player) < best.distanceToSqr(player)) best = wisp;
        }
        return Optional.ofNullable(best);
    }

    /**
     * A bare-hand use at the altar: the re-forge when both hands are empty and the player sneaks,
     * the wisp ritual when a wisp hovers over the altar, otherwise the selection with empty hands.
     */
    public static boolean useBare(ServerPlayer player, ServerLevel level, BlockPos altar) {
        boolean emptyHands = player.getMainHandItem().isEmpty() && player.getOffhandItem().isEmpty();
        // Sneaking with both hands empty always re-forges, even when a wisp hovers over the altar.
        if (emptyHands && player.isShiftKeyDown()) return reforge(player, level, altar);
        Optional<StoryWisp> wisp = hoveringWisp(player, level, altar);
        if (wisp.isPresent()) {
            Optional<NpcKey> npc = wisp.get().character();
            // A wisp with no character fails the use. The empty stack and the no-op consume take
            // the direct revival route.
            return npc.isPresent() && revive(player, level, altar, npc.get(), ItemStack.EMPTY, () -> {});
        }
        // Holding something with no wisp present leaves the use unhandled.
        if (emptyHands) return select(player, level, altar);
        return false;
    }

    /**
     * Every downed NPC this player has met whose form can be applied at this altar.
     */
    public static java.util.List<NpcKey> candidates(
            ServerPlayer player,
            ServerLevel level,
            BlockPos altar
    ) {
        MinecraftServer server = level.getServer();
        return FormLogic.downed(server).stream()
                .filter(k -> k.state(server).hasMet(player.getUUID()))
                .filter(k -> isAltarOf(level, k, altar))
                .toList();
    }

    /**
     * The one who will be re-forged: the player's selection while it is still a candidate,
     * otherwise the first candidate, and nobody while there are none.
     */
    private static Optional<NpcKey> selected(ServerPlayer player, java.util.List<NpcKey> candidates) {
        if (candidates.isEmpty()) return Optional.empty();
        Identifier chosen = SELECTION.get(player.getUUID());
        for (NpcKey key : candidates) {
            if (key.key().identifier().equals(chosen)) return Optional.of(key);
        }
        return Optional.of(candidates.get(0));
    }

    /**
     * The empty hand cycling through who could be re-forged. Always handles the use, telling the
     * player when there is nobody to bring back.
     */
    private static boolean select(ServerPlayer player, ServerLevel level, BlockPos altar) {
        java.util.List<NpcKey> candidates = candidates(player, level, altar);
        if (candidates.isEmpty()) {
            overlay(player, Component.translatable("wover.story.reforge.none"));
            return true;
        }

        Optional<NpcKey> current = selected(player, candidates);
        // If the stored selection is no longer a candidate, selected() falls back to the first
        // one, so index is 0 here.
        int index = current.map(candidates::indexOf).orElse(-1);
        boolean shown = SELECTION.containsKey(player.getUUID());
        // The first press only shows the current pick, because no entry is stored yet. Later
        // presses advance and wrap around. For example, with 3 candidates and index 2, the next is
        // (2 + 1) % 3 = 0. With a single candidate it stays put.
        NpcKey next = shown && candidates.size() != 1
                ? candidates.get((index + 1) % candidates.size())
                : current.orElse(candidates.get(0));
        SELECTION.put(player.getUUID(), next.key().identifier());

        overlay(
                player,
                Component.translatable(
                        "wover.story.reforge.selected",
                        next.name(),
                        candidates.indexOf(next) + 1,
                        candidates.size()
                )
        );
        return true;
    }

    /**
     * Re-forge the selected NPC at this altar: clear their form state, drop their companion wisp,
     * bump their generation and let the form rebuild them.
     *
     * @return whether the re-forge succeeded, or {@code true} when there was nobody to re-forge.
     */
    public static boolean reforge(ServerPlayer player, ServerLevel level, BlockPos altar) {
        MinecraftServer server = level.getServer();
        java.util.List<NpcKey> candidates = candidates(player, level, altar);
        Optional<NpcKey> found = selected(player, candidates);
        if (found.isEmpty()) {
            overlay(player, Component.translatable("wover.story.reforge.none"));
            return true;
        }

        NpcKey npc = found.get();
        NpcState state = npc.state(server);
        // Candidates passed isAltarOf, so the definition and its downed entry exist.
        NpcDefinition.Downed downed = npc.<NpcDefinition>get(level).orElseThrow().downed().orElseThrow();
        if (downed.cost().isPresent() && !downed.cost().get().canPay(player)) {
            overlay(
                    player,
                    Component.translatable("wover.story.ritual.cost", downed.cost().get().describe())
            );
            return false;
        }
        // The form state is cleared, the companion dropped and the generation bumped before the
        // form rebuilds. These stay in effect when the rebuild fails. Only the cost is skipped
        // then.
        FormLogic.clear(server, state);
        WispCompanions.remove(server, npc.key().identifier());
        state.bumpGeneration();
        if (!downed.form().reforge(level, npc, state, altar, player)) {
            overlay(player, Component.translatable("wover.story.ritual.no_place"));
            return false;
        }
        downed.cost().ifPresent(c -> c.pay(player));
        burst(level, altar, downed.form());
        Revivals.sparkle(
                level,
                altar,
                downed.form() instanceof CarriedForm carried ? carried.revivalColors() : java.util.List.of()
        );
        overlay(player, Component.translatable("wover.story.reforge.done", npc.name()));
        return true;
    }

    /** Writes who revived the NPC, if known, and when. */
    public static void remember(NpcState state, @Nullable ServerPlayer by, long time) {
        // Without a player only the time is written, and revived_by keeps whatever it held.
        if (by != null) {
            state.remember(MemoryScope.WORLD, null, MEMORY_REVIVED_BY, MemoryValue.of(by.getUUID().toString()));
        }
        state.remember(
                MemoryScope.WORLD,
                null,
                MEMORY_REVIVED_AT,
                MemoryValue.of((int) Math.min(time, Integer.MAX_VALUE))
        );
    }
}
