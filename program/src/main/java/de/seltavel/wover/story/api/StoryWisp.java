package de.seltavel.wover.story.api;

import de.seltavel.wover.story.impl.Shrines;
import de.seltavel.wover.story.impl.StorySpeech;
import de.seltavel.wover.story.impl.WispCompanions;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.ApiStatus;

/**
 * The form a downed lead takes: a wisp.
 *
 * <p>The wisp hovers at the downed lead's shrine, follows the nearest player
 * holding a wisp light, and whispers now and then. It cannot be hurt, killed
 * or pushed. The lead's identity lives in the generation-gated
 * {@link NpcState}; a wisp whose form is no longer current discards itself.</p>
 * <p>A companion wisp instead follows an anchor managed by
 * {@link WispCompanions} and is never saved.</p>
 */
public class StoryWisp extends StoryNpc {
    /** Drift speed toward the shrine. */
    public static final double SHRINE_SPEED = 0.05;
    /** Follow speed toward the leader. */
    public static final double FOLLOW_SPEED = 0.10;
    /** The orbit band around the leader, in blocks. */
    public static final double FOLLOW_MIN = 2.0;
    /**
     * Under FOLLOW_MIN the wisp backs off, over FOLLOW_MAX it closes in at FOLLOW_SPEED, and in
     * between it holds still, so it settles 2 to 3 blocks from its leader.
     */
    public static final double FOLLOW_MAX = 3.0;
    /** Only the nearest holder of a wisp light within this range leads the wisp. */
    public static final double LEAD_DISTANCE = 8.0;
    /** Within this distance of its spot above the shrine the wisp hovers. */
    public static final double HOVER_DISTANCE = 3.5;
    /** Search for the shrine altar at most this often, in ticks. */
    public static final int SHRINE_INTERVAL = 200;
    /** Remember the wisp's position at most this often, in ticks. */
    public static final int POSITION_INTERVAL = 100;
    /** Minimum ticks between whispers; the wait is up to twice this. */
    public static final int WHISPER_MIN = 300;
    /** Size of the default lore pool ({@code wover.story.wisp.whisper.0..N-1}). */
    public static final int DEFAULT_WHISPERS = 4;
    /** Player-sized wisps read as player-sized through the size factor. */
    public static final float DEFAULT_HEIGHT = 1.95f;
    /** Never smaller than this and never larger than this, whatever is asked. */
    public static final double MIN_SIZE_FACTOR = 0.25;
    /**
     * With the default height of 1.95, a height of 3.9 gives 2.0, and a height of 0.3 gives about
     * 0.15, which is raised to 0.25.
     */
    public static final double MAX_SIZE_FACTOR = 2.0;
    /** The default tint. */
    public static final int DEFAULT_TINT = 0x9cc8ff;

    /**
     * Synced so clients see the tint; its default is defined in defineSynchedData.
     */
    private static final EntityDataAccessor<Integer> DATA_TINT =
            SynchedEntityData.defineId(StoryWisp.class, EntityDataSerializers.INT);

    /** Which downed form's wisp this is; compared against the lead's state. */
    private int generation;
    /**
     * Not saved, so after a reload it starts at 0 again and the binding is re-checked on the first
     * tick.
     */
    private int wispAge;
    private BlockPos shrine;
    /**
     * Starting at minus one interval makes the first shrine lookup run at once: 1 - (-200) = 201
     * >= 200.
     */
    private int shrineChecked = -SHRINE_INTERVAL;
    private boolean following;
    private boolean hovering;
    /**
     * The first whisper comes no earlier than tick 300 of this entity's life.
     */
    private int nextWhisper = WHISPER_MIN;
    /** A companion wisp rather than a downed lead's form. */
    private boolean companion;
    /** Where a companion hovers (kind + owner). */
    private WispCompanions.Anchor anchor;
    /** Consecutive ticks the anchor target could not be found. */
    private int anchorLost;
    /** Misses ignored before the companions are refreshed. */
    private static final int ANCHOR_GRACE = 2;

    /**
     * No gravity and no physics let travel move the wisp freely by its steered velocity.
     */
    public StoryWisp(EntityType<? extends StoryNpc> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
        this.noPhysics = true;
        this.setPermanentlyInvulnerable(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_TINT, DEFAULT_TINT);
    }

    /** The wisp's tint, 0xRRGGBB. */
    public int tint() {
        return this.entityData.get(DATA_TINT);
    }

    /** Stored as 0xRRGGBB; any alpha bits are dropped. */
    public void setTint(int argb) {
        // For example, 0xFF9CC8FF is stored as 0x9CC8FF.
        this.entityData.set(DATA_TINT, argb & 0xFFFFFF);
    }

    /**
     * Derived from the bounding box, so nothing extra is synced: particles and
     * other visual reads scale with the height a tall (or short) form sets.
     */
    public double sizeFactor() {
        // A bounding box 0.975 tall gives a factor of 0.5.
        return Math.max(MIN_SIZE_FACTOR, Math.min(MAX_SIZE_FACTOR, getBbHeight() / DEFAULT_HEIGHT));
    }

    /** Which downed form this wisp belongs to; compared against the lead's state. */
    public int generation() {
        return this.generation;
    }

    public void setGeneration(int generation) {
        this.generation = generation;
    }

    /** Whether this wisp is a companion rather than a downed lead's form. */
    public boolean isCompanion() {
        return companion;
    }

    public void setCompanion(boolean companion) {
        this.companion = companion;
    }

    /** Set by {@link WispCompanions}; resets the lost-anchor count. */
    @ApiStatus.Internal
    public void setCompanionAnchor(WispCompanions.Anchor anchor) {
        this.anchor = anchor;
        this.anchorLost = 0;
    }

    /** A companion's current anchor, if set. */
    @ApiStatus.Internal
    public java.util.Optional<WispCompanions.Anchor> companionAnchor() {
        return java.util.Optional.ofNullable(this.anchor);
    }

    public boolean isFollowing() {
        return this.following;
    }

    public boolean isHovering() {
        return this.hovering;
    }

    /** The altar block the wisp rests above, when known. */
    public java.util.Optional<BlockPos> shrine() {
        return java.util.Optional.ofNullable(this.shrine);
    }

    @Override
    protected void registerGoals() {
        // No vanilla AI - the wisp is steered in serverTick.
    }

    @Override
    public boolean isBound(MinecraftServer server) {
        var character = character();
        if (character.isEmpty()) {
            return false;
        }
        NpcState state = character.get().state(server);
        // A companion stays while the lead is downed in this form and
        // WispCompanions still wants it; the entity id the state tracks is the
        // downed form's, so it cannot also gate a companion.
        if (this.companion) {
            return state.status() == NpcStatus.DOWNED
                    && state.isCurrentForm(this.generation)
                    && WispCompanions.wants(server, character.get().key().identifier());
        }
        // A non-companion is bound only while the state's form records this entity's UUID. Another
        // wisp of the same generation fails this check and discards itself.
        return state.isCurrentForm(this.generation)
                && state.form()
                .flatMap(NpcState.Form::entity)
                .filter(getUUID()::equals)
                .isPresent();
    }

    @Override
    public boolean isPushable() {
        // Nothing pushes a wisp around.
        return false;
    }

    @Override
    public boolean isPickable() {
        // A companion is never attacked and never in the way: no outline, no
        // crosshair target.
        return !this.companion && super.isPickable();
    }

    @Override
    public boolean isAttackable() {
        return !this.companion && super.isAttackable();
    }

    @Override
    public boolean shouldBeSaved() {
        // A companion is never saved; other wisps follow the default.
        return !this.companion && super.shouldBeSaved();
    }

    @Override
    public void push(Entity other) {
        // A wisp is never pushed by other entities.
    }

    @Override
    public void push(double x, double y, double z) {
        // Impulses never act on a wisp: attackers and projectiles cannot knock
        // it around.
    }

    @Override
    public boolean canBeCollidedWith(Entity other) {
        // Wisps never body-check anything.
        return false;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    public void die(DamageSource source) {
        // A wisp cannot die.
    }

    @Override
    protected void onBelowWorld() {
        // Re-seat just above the lowest build height instead of dying.
        if (this.level() instanceof ServerLevel serverLevel) {
            // Four blocks above the minimum height keeps it from falling below the world again at
            // once.
            this.setPos(getX(), serverLevel.getMinY() + 4.0, getZ());
        }
    }

    /**
     * The velocity is set each tick in serverTick, and this applies it unchanged.
     */
    @Override
    public void travel(Vec3 input) {
        // Flight, not walking: the wisp moves at exactly its steered velocity,
        // with no drag and no gravity.
        this.move(MoverType.SELF, this.getDeltaMovement());
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    @Override
    protected void recordLastSeen(MinecraftServer server) {
        // A wisp's position is not the character's last-seen place.
    }

    @Override
    protected void serverTick(ServerLevel level) {
        if (this.isRemoved()) {
            return;
        }
        if (this.companion) {
            companionTick(level);
            return;
        }
        this.wispAge++;
        MinecraftServer server = level.getServer();

        // Re-check the binding on the first tick and once a second.
        if (this.wispAge == 1 || this.wispAge % 20 == 0) {
            if (!isBound(server)) {
                discard();
                return;
            }
            refreshVisibility();
        }

        Optional<Player> lead = leader(level);
        this.following = lead.isPresent();
        // Both flags are recomputed every tick and reflect only this tick's steering.
        this.hovering = false;
        Vec3 velocity = Vec3.ZERO;
        if (lead.isPresent()) {
            velocity = followVelocity(lead.get());
        } else {
            findShrine(level);
            if (this.shrine != null) {
                // The hover spot is 1.5 blocks above the altar's centre, scaled by size. A size
                // factor of 2 puts it 3 blocks up.
                Vec3 target = Vec3.atCenterOf(this.shrine).add(0.0, 1.5 * sizeFactor(), 0.0);
                Vec3 toTarget = target.subtract(position());
                // Inside this radius the velocity stays zero, so the wisp stops rather than
                // circling the exact spot.
                if (toTarget.length() <= HOVER_DISTANCE) {
                    this.hovering = true;
                } else {
                    velocity = toTarget.normalize().scale(SHRINE_SPEED);
                }
            }
        }
        setDeltaMovement(velocity);
        // Yaw changes only while moving, so a resting wisp keeps its facing. An atan2 of a
        // near-zero vector would give a meaningless angle.
        if (velocity.lengthSqr() > 1.0E-6) {
            // Minecraft yaw 0 faces +Z: a velocity of (0, 0, 1) gives atan2(1, 0) = 90 degrees,
            // minus 90, which is 0.
            float yaw = (float) (Math.toDegrees(Math.atan2(velocity.z, velocity.x)) - 90.0);
            setYRot(yaw);
            this.yBodyRot = yaw;
            this.yHeadRot = yaw;
        }

        // Every 100 ticks, about every 5 seconds, the position is written into the lead's state.
        if (this.wispAge % POSITION_INTERVAL == 0) {
            savePosition(level);
        }
        // One particle on every 6th tick with a 1-in-3 chance, which averages about one every 18
        // ticks.
        if (this.wispAge % 6 == 0 && getRandom().nextInt(3) == 0) {
            level.sendParticles(ParticleTypes.END_ROD,
                    getX(), getY() + 0.5 * getBbHeight(), getZ(),
                    1, 0.25 * sizeFactor(), 0.5 * sizeFactor(), 0.25 * sizeFactor(), 0.0);
        }
        whisper(level);
    }

    /** The companion's tick: moves toward its anchor's target. */
    private void companionTick(ServerLevel level) {
        this.wispAge++;
        MinecraftServer server = level.getServer();
        // Re-check the binding and the companion claim on the first tick and
        // once a second.
        if (this.wispAge == 1 || this.wispAge % 20 == 0) {
            // Losing the WispCompanions claim discards the companion just as losing the binding
            // does.
            if (!isBound(server) || !WispCompanions.claim(server, this)) {
                discard();
                return;
            }
            refreshVisibility();
        }
        this.following = false;
        this.hovering = false;

        Vec3 velocity = Vec3.ZERO;
        if (this.anchor != null) {
            Optional<Vec3> target = WispCompanions.target(this, level, this.anchor, this.wispAge);
            if (target.isPresent()) {
                this.anchorLost = 0;
                Vec3 toTarget = target.get().subtract(position());
                double dist = toTarget.length();
                // Past 24 blocks the companion teleports onto the target and its velocity stays
                // zero for that tick.
                if (dist > 24.0) {
                    // Too far for flight to catch up: teleport.
                    setPos(target.get());
                } else if (dist > 0.05) {
                    // A carrier anchor is followed; any other is hovered at.
                    this.following = this.anchor.kind() == WispCompanions.Kind.CARRIER;
                    this.hovering = !this.following;
                    // The speed is proportional to distance and capped at 0.6 per tick. At 2
                    // blocks it is 0.24; at 10 blocks it would be 1.2, so it is capped to 0.6.
                    velocity = toTarget.scale(0.12);
                    if (velocity.length() > 0.6) {
                        velocity = velocity.normalize().scale(0.6);
                    }
                }
            } else if (++this.anchorLost >= ANCHOR_GRACE) {
                // The target stayed missing: let WispCompanions reassign the
                // companions, which may remove this one.
                this.anchorLost = 0;
                // The refresh runs on the second consecutive miss (ANCHOR_GRACE). It may discard
                // this wisp, so the tick ends if that happened.
                WispCompanions.refresh(server, characterId().orElseThrow());
                if (this.isRemoved()) {
                    return;
                }
            }
        }
        setDeltaMovement(velocity);
        // Only horizontal motion turns the companion; rising or sinking straight up or down keeps
        // its facing.
        if (velocity.horizontalDistanceSqr() > 1.0E-5) {
            float yaw = (float) (Math.toDegrees(Math.atan2(velocity.z, velocity.x)) - 90.0);
            setYRot(yaw);
            this.yBodyRot = yaw;
            this.yHeadRot = yaw;
        }
        if (this.wispAge % 6 == 0 && getRandom().nextInt(3) == 0) {
            level.sendParticles(ParticleTypes.END_ROD,
                    getX(), getY() + 0.5 * getBbHeight(), getZ(),
                    1, 0.25 * sizeFactor(), 0.5 * sizeFactor(), 0.25 * sizeFactor(), 0.0);
        }
        whisper(level);
    }

    /** The nearest player within {@link #LEAD_DISTANCE} holding a light item. */
    private Optional<Player> leader(ServerLevel level) {
        Player nearest = null;
        for (Player player : level.players()) {
            if (player.isSpectator() || !player.isAlive()) {
                continue;
            }
            // The comparison uses squared distances: 8 squared is 64.
            if (distanceToSqr(player) > LEAD_DISTANCE * LEAD_DISTANCE) {
                continue;
            }
            if (!holdsLight(player)) {
                continue;
            }
            // On equal distances the player found first stays the leader.
            if (nearest == null || distanceToSqr(player) < distanceToSqr(nearest)) {
                nearest = player;
            }
        }
        return Optional.ofNullable(nearest);
    }

    private static boolean holdsLight(Player player) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (!stack.isEmpty() && stack.is(StoryTags.WISP_LIGHTS)) {
                return true;
            }
        }
        return false;
    }

    private Vec3 followVelocity(Player lead) {
        // The follow point is 1.2 blocks above the leader's feet, scaled by size.
        Vec3 target = lead.position().add(0.0, 1.2 * sizeFactor(), 0.0);
        Vec3 toTarget = target.subtract(position());
        double distance = toTarget.length();
        if (distance > FOLLOW_MAX) {
            return toTarget.normalize().scale(FOLLOW_SPEED);
        }
        if (distance < FOLLOW_MIN) {
            // The wisp backs away at the slower drift speed (0.05), half the approach speed.
            return toTarget.normalize().scale(-SHRINE_SPEED);
        }
        return Vec3.ZERO;
    }

    /** Looks up the shrine altar nearest the wisp, at most every {@link #SHRINE_INTERVAL} ticks. */
    private void findShrine(ServerLevel level) {
        if (this.wispAge - this.shrineChecked < SHRINE_INTERVAL) {
            return;
        }
        this.shrineChecked = this.wispAge;
        Optional<NpcKey> character = character();
        if (character.isEmpty()) {
            return;
        }
        // If there is no definition, no downed data or no shrine, this clears the shrine, and the
        // next try comes after another interval.
        this.shrine = character.get().get(level)
                .flatMap(definition -> definition.downed())
                .flatMap(downed -> Shrines.nearestForWisp(level, blockPosition(), downed))
                .map(Shrines.Target::altar)
                .orElse(null);
    }

    private void savePosition(ServerLevel level) {
        character().ifPresent(key -> {
            NpcState state = key.state(level.getServer());
            // Only a still-bound wisp may record its position in the state.
            if (!isBound(level.getServer())) {
                return;
            }
            state.setForm(Optional.of(new NpcState.Form(
                    level.dimension(), blockPosition(), Optional.of(getUUID()))));
        });
    }

    private void whisper(ServerLevel level) {
        if (this.wispAge < this.nextWhisper) {
            return;
        }
        ServerPlayer nearest = null;
        for (ServerPlayer player : level.players()) {
            // Unlike a leader, a listener needs no light and need not be alive; any non-spectator
            // within 16 blocks counts.
            if (player.isSpectator() || distanceToSqr(player) > 16.0 * 16.0) {
                continue;
            }
            if (nearest == null || distanceToSqr(player) < distanceToSqr(nearest)) {
                nearest = player;
            }
        }
        // With nobody near, nextWhisper is left unchanged, so the wisp tries again on the next
        // tick.
        if (nearest == null) {
            return;
        }
        // The next wait is 300 to 599 ticks. It is rescheduled even when the wisp is already
        // speaking, so a busy wisp skips this whisper rather than queueing it.
        this.nextWhisper = this.wispAge + WHISPER_MIN
                + getRandom().nextInt(WHISPER_MIN);
        if (isSpeaking(level.getGameTime())) {
            return;
        }
        // The character's own "downed" reaction wins over the default lines.
        if (StorySpeech.react(this, "downed", nearest)) {
            return;
        }
        // A non-companion wisp without a shrine says it is lost; otherwise a
        // random line from the default pool.
        String key = (this.shrine == null && !this.companion)
                ? "wover.story.wisp.lost"
                : "wover.story.wisp.whisper." + getRandom().nextInt(DEFAULT_WHISPERS);
        // A wisp with no shrine still says the lost line if a shrine lookup has not run yet or has
        // failed.
        StorySpeech.say(this, Component.translatable(key), java.util.Optional.empty());
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("Generation", this.generation);
        output.putInt("Tint", tint());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // A missing generation reads as 0. The tint goes through setTint, so any alpha in saved
        // data is dropped.
        this.generation = input.getIntOr("Generation", 0);
        setTint(input.getIntOr("Tint", DEFAULT_TINT));
    }
}
