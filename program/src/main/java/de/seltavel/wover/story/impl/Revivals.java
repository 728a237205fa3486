package de.seltavel.wover.story.impl;

import com.mojang.math.Transformation;

import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcKey;
import de.seltavel.wover.story.api.NpcKeys;
import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.api.NpcStatus;
import de.seltavel.wover.story.api.StoryNpc;
import de.seltavel.wover.story.api.StoryState;
import de.seltavel.wover.story.impl.form.CarriedForm;
import de.seltavel.wover.story.impl.net.RevivalFireworkPayload;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.FireworkExplosion;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The revival ritual for downed NPCs.
 *
 * <p>A revival is stored in {@link StoryState} and plays out over time: the vessel hovers above the altar
 * as an item display, with sounds, particles and firework bursts along the way. Once the ritual has run its
 * course (or is hurried), the NPC is revived and the comeback dialog follows.
 */

@ApiStatus.Internal
public final class Revivals {
    /**
     * The fallback firework colors: white and a pale gold.
     */
    public static final IntList DEFAULT_COLORS = IntList.of(0xFFFFFF, 0xFFD27F);

    /** The hovering item's height above the altar top. */
    public static final double STAND = 0.5;

    /** Scale of the hovering item display. */
    public static final float SCALE = 1.5f;

    /**
     * NPCs whose revivals complete on their next tick instead of playing out.
     * Process-local; never saved.
     */
    private static final Set<Identifier> HURRY = ConcurrentHashMap.newKeySet();

    /**
     * Pending comeback dialogs, opened once they are due. Kept in memory only,
     * so a pending dialog is lost on restart.
     */
    private static final List<Tail> TAILS = new ArrayList<>();

    private record Tail(
            Identifier npc,
            long due,
            Optional<UUID> player
    ) {
    }

    private Revivals() {
    }

    /**
     * Only the in-memory state is cleared; stored revivals remain.
     */
    public static void clear() {
        HURRY.clear();
        TAILS.clear();
    }

    public static void forget(Identifier npc) {
        // This clears only the hurry flag; the stored revival stays.
        HURRY.remove(npc);
    }

    public static void hurry(Identifier npc) {
        HURRY.add(npc);
    }

    /** Hurries every revival that outlived a restart. */
    public static void onServerStarted(MinecraftServer server) {
        // The displays are never saved and HURRY is in memory only, so stored revivals are
        // finished on their first tick, without the show.
        for (StoryState.Revival r : StoryState.get(server).revivals()) {
            hurry(r.npc());
        }
    }

    /** Fireworks fired so far this session, across payload and fallback paths. */
    private static final AtomicInteger BURSTS_SHOWN = new AtomicInteger();

    /** Diagnostic: how many bursts were fired this session. */
    public static int burstsShown() {
        return BURSTS_SHOWN.get();
    }

    public static boolean pending(MinecraftServer server, Identifier npc) {
        return StoryState.get(server).revival(npc).isPresent();
    }

    /**
     * Starts a revival at the altar and stores it in the story state. If the altar is
     * entity-ticking, the first step plays right away.
     */
    public static void begin(ServerLevel level, BlockPos altar, NpcKey npc, @Nullable ServerPlayer player, ItemStack vessel) {
        MinecraftServer server = level.getServer();
        // Only a single-item copy of the vessel is kept.
        StoryState.Revival rev = new StoryState.Revival(npc.key().identifier(),
                level.dimension(),
                altar.immutable(),
                level.getGameTime(),
                Optional.ofNullable(player).map(Entity::getUUID),
                vessel.copyWithCount(1)
        );
        StoryState.get(server).addRevival(rev);

        Rituals.playSound(level, altar, Optional.empty(), SoundEvents.BEACON_POWER_SELECT);

        // When the altar is not ticking, tick plays the steps later, once it is.
        if (level.isPositionEntityTicking(altar)) {
            step(level, rev, 0L);
        }
    }

    /** Abandons a ritual and removes its display. */
    public static void cancel(MinecraftServer server, Identifier npc) {
        StoryState.get(server).revival(npc).ifPresent(r -> removeDisplays(server, r));
        // The displays are looked up from the stored revival, so they must go before the record is
        // removed.
        StoryState.get(server).removeRevival(npc);
        HURRY.remove(npc);
    }

    /** Completes every pending revival without the show and opens all pending dialogs. */
    public static void finishAll(MinecraftServer server) {
        // Revivals in a dimension that is not loaded are skipped and stay stored.
        for (StoryState.Revival rev : StoryState.get(server).revivals()) {
            ServerLevel level = server.getLevel(rev.dimension());
            if (level != null) complete(server, level, rev, false);
        }
        flushTails(server, true);
    }

    /** Advances every revival whose altar is loaded, then opens due dialogs. */
    public static void tick(MinecraftServer server) {
        StoryState story = StoryState.get(server);
        for (StoryState.Revival rev : story.revivals()) {
            ServerLevel level = server.getLevel(rev.dimension());
            if (level == null || !level.isLoaded(rev.altar())) continue;
            NpcState state = NpcKeys.npc(rev.npc()).state(server);
            if (state.status() != NpcStatus.DOWNED) {
                cancel(server, rev.npc());
                continue;
            }
            // Clamped to 0 so a game time earlier than the start counts as the first tick.
            long t = Math.max(0L, level.getGameTime() - rev.start());
            boolean hurry = HURRY.contains(rev.npc());
            boolean ticking = level.isPositionEntityTicking(rev.altar());
            // Running rituals only play their steps while the altar ticks; hurried or
            // finished ones complete, with the show only when watched right on time.
            if (t < 86L && !hurry) {
                // While the altar is not entity-ticking, time still runs on, so steps tied to
                // exact ticks (16, 44, the bursts) are skipped rather than delayed.
                if (ticking) step(level, rev, t);
                continue;
            }
            // The show only plays when the altar ticks, the revival is not hurried, and it is at
            // most two ticks late. For example, t = 87 while watched shows it; t = 200 after the
            // chunk sat unloaded does not.
            complete(server, level, rev, ticking && !hurry && t <= 88L);
        }
        if (!TAILS.isEmpty()) flushTails(server, false);
    }

    private static void flushTails(MinecraftServer server, boolean all) {
        long now = server.overworld().getGameTime();
        // This loops over a copy because entries are removed from TAILS during the loop.
        for (Tail pending : List.copyOf(TAILS)) {
            // With all set, every dialog opens whatever its due time.
            if (!all && pending.due() > now) continue;
            TAILS.remove(pending);
            ServerPlayer p = pending.player().map(id -> server.getPlayerList().getPlayer(id)).orElse(null);
            // The entry is already removed, so a dialog for a player who is offline or unrecorded
            // is dropped, not retried.
            if (p == null) continue;
            NpcKeys.npc(pending.npc()).get(server.overworld())
                    .flatMap(NpcDefinition::downed).flatMap(NpcDefinition.Downed::comebackScreen)
                    .ifPresent(dialog -> StoryScreens.open(p, dialog, true));
        }
    }

    private static void complete(MinecraftServer server, ServerLevel level, StoryState.Revival rev, boolean show) {
        NpcKey npc = NpcKeys.npc(rev.npc());
        NpcState state = npc.state(server);
        if (state.status() != NpcStatus.DOWNED) {
            // The NPC is no longer downed; drop the stale ritual.
            cancel(server, rev.npc());
            return;
        }
        ServerPlayer ritualPlayer = rev.player().map(id -> server.getPlayerList().getPlayer(id)).orElse(null);
        // The definition is resolved before reviving.
        Optional<NpcDefinition.Downed> downed = npc.get(level).flatMap(NpcDefinition::downed);
        Vec3 at = stand(level, rev.altar()).add(0, 1.25, 0);
        Optional<StoryNpc> body = NpcLifecycle.revive(level, rev.altar().above(), npc, false, ritualPlayer);
        // Without a body, no burst plays and no dialog is queued.
        if (body.isEmpty()) return;
        downed.ifPresent(d -> {
            if (show) {
                // The final burst stage is reserved for completion; step never fires it.
                burst(level, at, colors(d), RevivalTimeline.BURSTS.length - 1);
                Rituals.burst(level, rev.altar(), d.form());
            }
        });
        // The comeback dialog follows 60 ticks after a shown celebration, otherwise right away.
        long due = level.getGameTime() + (show ? 60 : 0);
        // Queued even without a player; such entries are dropped when flushed.
        TAILS.add(new Tail(rev.npc(), due, rev.player()));
    }

    /** Top of the altar block's shape, or a full block when it has none. */
    private static double altarTop(ServerLevel level, BlockPos altar) {
        VoxelShape shape = level.getBlockState(altar).getShape(level, altar);
        // A shape-less block counts as a full block, so the top is 1.0.
        return shape.isEmpty() ? 1.0 : shape.max(Direction.Axis.Y);
    }

    private static Vec3 stand(ServerLevel level, BlockPos altar) {
        // For example, a full altar block at y = 64 gives a stand height of 64 + 1.0 + 0.5 = 65.5,
        // centred on the block.
        return new Vec3(altar.getX() + 0.5, altar.getY() + altarTop(level, altar) + STAND, altar.getZ() + 0.5);
    }

    /** The NPC's own revival colors if its carried form declares any, otherwise the defaults. */
    private static IntList colors(NpcDefinition.Downed d) {
        return d.form() instanceof CarriedForm cf && !cf.revivalColors().isEmpty()
                ? new IntArrayList(cf.revivalColors())
                : DEFAULT_COLORS;
    }

    private static void step(ServerLevel level, StoryState.Revival rev, long t) {
        MinecraftServer server = level.getServer();
        Vec3 stand = stand(level, rev.altar());
        Vec3 item = stand.add(0, RevivalTimeline.height(t), 0);
        IntList colors = NpcKeys.npc(rev.npc()).get(level).flatMap(NpcDefinition::downed)
                .map(Revivals::colors).orElse(DEFAULT_COLORS);

        // The hovering display lives until tick 78, then goes.
        if (t < 78L) updateDisplay(level, rev, stand, t);
        else removeDisplays(server, rev);

        // Point the companion wisp at the altar.
        if (t == 0L || t == 16L) {
            WispCompanions.companion(server, rev.npc())
                    .filter(w -> w.level() == level)
                    .ifPresent(w -> w.setCompanionAnchor(new WispCompanions.Anchor(
                            WispCompanions.Kind.LAST_KNOWN, level.dimension(), stand, Optional.empty())));
        }
        if (t == 44L) {
            WispCompanions.companion(server, rev.npc())
                    .filter(w -> w.level() == level)
                    .map(Entity::position)
                    .ifPresent(from -> {
                        Rituals.trail(level, from, item);
                        WispCompanions.remove(server, rev.npc());
                    });
            level.playSound(null, item.x, item.y, item.z, SoundEvents.ENDER_EYE_LAUNCH, SoundSource.BLOCKS, 1f, 1.2f);
        }

        // Every 6 ticks from 0 to 72, so 13 chimes.
        if (t < 78L && t % 6L == 0) {
            level.playSound(null, item.x, item.y, item.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 0.9f, RevivalTimeline.pitch(t));
        }

        // Enchanting glyphs drawn in towards the item.
        RandomSource random = level.getRandom();
        // The t < 78 condition stops the glyphs once the display is gone.
        for (int i = 0, n = RevivalTimeline.glyphs(t); i < n && t < 78L; i++) {
            double a = random.nextDouble() * Math.PI * 2;
            double r = 1 + random.nextDouble() * 0.6;
            double dy = random.nextDouble() * 0.8 - 0.2;
            // With a count of 0 the offsets are sent as a motion vector, so each glyph starts on a
            // ring 1 to 1.6 blocks out and flies back towards the item.
            level.sendParticles(ParticleTypes.ENCHANT, item.x + Math.cos(a) * r, item.y + dy, item.z + Math.sin(a) * r, 0, -Math.cos(a) * r, -dy, -Math.sin(a) * r, 1);
        }
        if (t >= 16L && t < 78L && t % 3 == 0) {
            // This gives 1 rod for t 16 to 29, 2 for 30 to 59, and 3 for 60 to 77.
            int rods = 1 + (int) (t / 30L);
            level.sendParticles(ParticleTypes.END_ROD, item.x, item.y, item.z, rods, 0.25, 0.3, 0.25, 0.02);
        }
        // Once the wisp has joined the item, a single mote drifts beneath it.
        if (t >= 44L && t < 78L) {
            level.sendParticles(ParticleTypes.END_ROD, item.x, item.y - 0.3, item.z, 1, 0.1, 0.05, 0.1, 0.0);
        }

        int burst = RevivalTimeline.burstAt(t);
        // The last burst belongs to the completion.
        if (burst >= 0 && burst < RevivalTimeline.BURSTS.length - 1) burst(level, item, colors, burst);
    }

    /**
     * Keeps one unsaved item display hovering as the vessel. It is found again through
     * its entity tag and moved each tick by rewriting its data.
     */
    private static void updateDisplay(ServerLevel level, StoryState.Revival rev, Vec3 stand, long t) {
        List<Display.ItemDisplay> found = displays(level, rev);
        // Keep the first display and discard any extras.
        for (int i = 1; i < found.size(); i++) found.get(i).discard();
        Display.ItemDisplay display = found.isEmpty() ? null : found.get(0);
        boolean fresh = display == null;
        if (fresh) {
            // Never saved with the chunk; the ritual recreates it when needed.
            display = new Display.ItemDisplay(EntityTypes.ITEM_DISPLAY, level) {
                @Override
                public boolean shouldBeSaved() {
                    return false;
                }
            };
            display.setPos(stand.x, stand.y, stand.z);
            display.addTag(tag(rev.npc()));
        }

        // The display's current state is saved and edited, then loaded back, so its position, tag
        // and id survive each rewrite.
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
        display.saveWithoutId(out);
        CompoundTag tag = out.buildResult();

        if (fresh) {
            RegistryOps<Tag> ops = RegistryOps.create(NbtOps.INSTANCE, level.registryAccess());
            // An empty vessel is shown as an amethyst shard.
            ItemStack.CODEC.encodeStart(ops, rev.stack().isEmpty() ? new ItemStack(Items.AMETHYST_SHARD) : rev.stack())
                    .result().ifPresent(item -> tag.put("item", item));
            // These fields are only set on creation and carry over through later save and load
            // cycles.
            tag.putString("item_display", "fixed");
            // Fullbright regardless of the surroundings.
            CompoundTag light = new CompoundTag();
            light.putInt("block", 15);
            light.putInt("sky", 15);
            tag.put("brightness", light);
            tag.putFloat("view_range", 2.0f);
        }

        // Pose the item for the next tick and let the client interpolate towards it.
        double next = t + 1;
        double[] jitter = RevivalTimeline.jitter(next);

        Transformation transformation = new Transformation(
                new Vector3f((float) jitter[0], (float) (RevivalTimeline.height(next) + jitter[1]), (float) jitter[2]),
                new Quaternionf().rotationY((float) Math.toRadians(RevivalTimeline.spinAngle(next))),
                new Vector3f(SCALE, SCALE, SCALE),
                new Quaternionf()
        );
        Transformation.EXTENDED_CODEC.encodeStart(NbtOps.INSTANCE, transformation).result()
                .ifPresent(value -> tag.put("transformation", value));
        // A fresh display appears already posed; after that it glides one tick towards the next
        // pose.
        tag.putInt("interpolation_duration", fresh ? 0 : 1);
        tag.putInt("start_interpolation", 0);

        display.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), tag));
        // The display is added only after loading, so it enters the world already set up.
        if (fresh) level.addFreshEntity(display);
    }

    private static String tag(Identifier npc) {
        return "wover_revival_display/" + npc;
    }

    private static List<Display.ItemDisplay> displays(ServerLevel level, StoryState.Revival rev) {
        // In an unloaded chunk nothing is found, so nothing is discarded there.
        if (!level.isLoaded(rev.altar())) return List.of();
        return level.getEntitiesOfClass(
                Display.ItemDisplay.class,
                new AABB(rev.altar()).inflate(4, 6, 4),
                e -> !e.isRemoved() && e.entityTags().contains(tag(rev.npc()))
        );
    }

    private static void removeDisplays(MinecraftServer server, StoryState.Revival rev) {
        ServerLevel level = server.getLevel(rev.dimension());
        if (level != null) displays(level, rev).forEach(Entity::discard);
    }

    /** Small ball, large ball, then star; every stage after the first leaves a trail. */
    private static FireworkExplosion explosion(int stage, IntList colors) {
        // Stage 0 is a small ball, 1 a large ball, and 2 or more a star. The fade is always the
        // default colors and every stage twinkles.
        return new FireworkExplosion(switch (stage) {
            case 0 -> FireworkExplosion.Shape.SMALL_BALL;
            case 1 -> FireworkExplosion.Shape.LARGE_BALL;
            default -> FireworkExplosion.Shape.STAR;
        }, colors, DEFAULT_COLORS, stage >= 1, true);
    }

    /**
     * One firework burst for all players within 128 blocks. Clients that can receive the
     * payload render the explosion themselves; for any others, particles and sounds are played
     * in the world instead. Later stages burst a little higher.
     */
    private static void burst(ServerLevel level, Vec3 at, IntList colors, int stage) {
        // Counted even when no player is in range.
        BURSTS_SHOWN.incrementAndGet();
        var explosion = explosion(stage, colors);
        // The payload rises 0.2 per stage, so stage 2 is 0.4 higher; the fallback particles stay
        // at at.y.
        var payload = new RevivalFireworkPayload(at.x, at.y + 0.2 * stage, at.z, explosion);
        // A single player in range who cannot receive the payload is enough to trigger the world
        // effects.
        boolean fallback = false;
        for (ServerPlayer player : level.players()) {
            // Squared distance, compared with 16384.
            if (player.distanceToSqr(at) > 128 * 128) continue;
            if (ServerPlayNetworking.canSend(player, RevivalFireworkPayload.TYPE)) {
                ServerPlayNetworking.send(player, payload);
            } else {
                fallback = true;
            }
        }
        if (fallback) {
            // From 40 particles at speed 0.25 for stage 0 up to 80 at 0.45 for stage 2.
            level.sendParticles(ParticleTypes.FIREWORK, at.x, at.y, at.z, 40 + 20 * stage, 0.1, 0.1, 0.1, 0.25 + 0.1 * stage);
            level.playSound(null, at.x, at.y, at.z,
                    stage >= 1 ? SoundEvents.FIREWORK_ROCKET_LARGE_BLAST : SoundEvents.FIREWORK_ROCKET_BLAST,
                    SoundSource.BLOCKS, 2f, 1f);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.FIREWORK_ROCKET_TWINKLE, SoundSource.BLOCKS, 2f, 1f);
        }
    }

    /**
     * Plays a single first-stage burst above the altar in the given colors, or in the
     * default colors when none are given.
     */
    public static void sparkle(ServerLevel level, BlockPos altar, List<Integer> colors) {
        // Always stage 0, 0.4 above the stand height.
        burst(level, stand(level, altar).add(0, 0.4, 0), colors.isEmpty() ? DEFAULT_COLORS : new IntArrayList(colors), 0);
    }

}
