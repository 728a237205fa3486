package de.seltavel.wover.story.api;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.impl.Blame;
import de.seltavel.wover.story.impl.Conversations;
import de.seltavel.wover.story.impl.FeelingClock;
import de.seltavel.wover.story.impl.FeelingParticles;
import de.seltavel.wover.story.impl.FormLogic;
import de.seltavel.wover.story.impl.Gifts;
import de.seltavel.wover.story.impl.Gossip;
import de.seltavel.wover.story.impl.HomeLogic;
import de.seltavel.wover.story.impl.Invitations;
import de.seltavel.wover.story.impl.Meetings;
import de.seltavel.wover.story.impl.NpcLifecycle;
import de.seltavel.wover.story.impl.NpcWaypoints;
import de.seltavel.wover.story.impl.Offences;
import de.seltavel.wover.story.impl.RegenerationClock;
import de.seltavel.wover.story.impl.SpeechClock;
import de.seltavel.wover.story.impl.StoryDialogs;
import de.seltavel.wover.story.impl.StoryScreens;
import de.seltavel.wover.story.impl.StorySpeech;
import de.seltavel.wover.story.impl.Trading;
import de.seltavel.wover.story.impl.Travel;
import de.seltavel.wover.story.impl.Unseen;
import de.seltavel.wover.story.impl.Visits;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.AnimationState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The body of a story character in the world. The character's state binds one body ({@link #isBound});
 * any other body carrying the character's id is discarded. The body strolls around its home, sleeps in a
 * bed, walks up to players and talks, and goes down instead of dying unless it is killed for good.
 */
public class StoryNpc extends PathfinderMob {

    /** The default model. */
    public static final Identifier HUMANOID_MODEL = LibWoverStory.C.id("humanoid");

    private static final EntityDataAccessor<String> DATA_CHARACTER = SynchedEntityData.defineId(
            StoryNpc.class,
            EntityDataSerializers.STRING
    );
    private static final EntityDataAccessor<String> DATA_MODEL = SynchedEntityData.defineId(
            StoryNpc.class,
            EntityDataSerializers.STRING
    );
    private static final EntityDataAccessor<String> DATA_TEXTURE = SynchedEntityData.defineId(
            StoryNpc.class,
            EntityDataSerializers.STRING
    );
    private static final EntityDataAccessor<Integer> DATA_VISIBILITY = SynchedEntityData.defineId(
            StoryNpc.class,
            EntityDataSerializers.INT
    );
    private static final EntityDataAccessor<String> DATA_EMISSIVE = SynchedEntityData.defineId(
            StoryNpc.class,
            EntityDataSerializers.STRING
    );
    private static final EntityDataAccessor<Float> DATA_WIDTH = SynchedEntityData.defineId(StoryNpc.class,
            EntityDataSerializers.FLOAT
    );
    private static final EntityDataAccessor<Float> DATA_HEIGHT = SynchedEntityData.defineId(StoryNpc.class,
            EntityDataSerializers.FLOAT
    );
    private static final EntityDataAccessor<Float> DATA_EYE_HEIGHT = SynchedEntityData.defineId(
            StoryNpc.class,
            EntityDataSerializers.FLOAT
    );
    private static final EntityDataAccessor<Optional<Component>> DATA_SPEECH = SynchedEntityData.defineId(
            StoryNpc.class,
            EntityDataSerializers.OPTIONAL_COMPONENT
    );
    private static final EntityDataAccessor<Long> DATA_SPEECH_UNTIL = SynchedEntityData.defineId(
            StoryNpc.class,
            EntityDataSerializers.LONG
    );
    private static final EntityDataAccessor<Float> DATA_SPEECH_SCALE = SynchedEntityData.defineId(
            StoryNpc.class,
            EntityDataSerializers.FLOAT
    );
    /** Blocks searched below a hovering body for ground. */
    private static final int HOVER_SEARCH = 8;

    /** How often a live body checks it is still its character's body. */
    private static final int VERIFY_INTERVAL = 20;
    /** How often the body looks for nearby players to meet. */
    private static final int MEET_INTERVAL = 20;
    /** How often a bound body records where it was last seen. */
    private static final int LAST_SEEN_INTERVAL = 100;

    private final RegenerationClock regeneration = new RegenerationClock();
    private NpcDefinition.Regeneration regenerationSettings = NpcDefinition.Regeneration.DEFAULT;
    private final SpeechClock speechClock = new SpeechClock();
    private NpcDefinition.Movement movement = NpcDefinition.Movement.DEFAULT;
    private String lastTeleport = "";
    private final FeelingClock feelingClock = new FeelingClock();

    /** Farther than this from home, a return-home move teleports. */
    public static final int TELEPORT_HOME_DISTANCE = 64;
    /** Players closer than this watch the body; the move waits for them to leave. */
    public static final int TELEPORT_HOME_WATCH_DISTANCE = 48;
    /** Body ticks (30 s) of patience for a migration. */
    public static final int MIGRATE_PATIENCE = 600;

    /** Still ticks before the first rest break. */
    public static final int SIT_AFTER = 100;
    /** Rest break length, body ticks (25 s). */
    public static final int SIT_FOR = 500;
    /** Time on the feet between two rest breaks, body ticks (10 s). */
    public static final int STAND_FOR = 200;
    /** Sitting amount gained or lost per body tick (half a second to fold or unfold). */
    private static final float SIT_SPEED = 0.1F;

    /** Consecutive body ticks the body stood still. */
    private int stillTicks;
    /** Whether the body is sitting now. */
    private boolean sitting;
    /** Folding amount 0..1; sitAmountO is last tick's, for interpolation. */
    private float sitAmount;
    private float sitAmountO;

    /** Still ticks before the first croak. */
    public static final int CROAK_AFTER = 60;
    /** Croak once this often, body ticks (12 s). */
    public static final int CROAK_EVERY = 240;
    /** Croak length, body ticks. */
    public static final int CROAK_TICKS = 60;

    // Frog animations, driven by frogTick.
    public final AnimationState croakAnimationState = new AnimationState();
    public final AnimationState jumpAnimationState = new AnimationState();
    public final AnimationState swimIdleAnimationState = new AnimationState();

    /** Last tick's ground contact: leaving the ground is the jump start. */
    private boolean wasOnGround = true;
    /** Keep the body this high above ground, or 0 for normal physics. See [#applyHover]. */
    private float hover = 0;
    /** The body has been checked against its character's state since this spawn. */
    private boolean verifiedOnce;
    /** Teleport home as soon as the move is possible. */
    private boolean teleportHomePending;
    /** The pending move is a migration: any distance, waiting to be unseen. */
    private boolean teleportHomeAnyDistance;
    /** Body tick after which a migration stops waiting to be unseen. */
    private int teleportHomeDeadline;
    /** The safe spot found for the pending move, kept until the move happens. */
    private BlockPos teleportHomeSpot;
    /** Marks the body down exactly once, on whatever death event comes first. */
    private boolean deathRecorded;
    /** The next death kills the character for good (see {@link #killPermanently}). */
    private boolean permanentDeath;
    /** The home has been checked since this spawn. */
    private boolean homeChecked;
    /** Body tick at which sleeping is possible again after a hurt. */
    private int sleepBlockedUntil;
    /** Body ticks lived since this spawn. */
    private int homeAge;
    /** Cached {@link NpcDefinition#strollInterval()} of the current definition - 0 turns strolling off. */
    private int strollInterval = 60;
    /** Night has come but the body has no bed yet: it strolls close and rarely. */
    private boolean settlingDown;
    /** A player the body has been ordered to walk up to ({@link #walkUpTo}), or null. */
    private UUID walkUpTarget;
    /** Stop distance of {@link WalkUp}. */
    private double walkUpStop = 3;
    /** Body tick after which {@link #walkUpTo} stops applying. */
    private int walkUpUntil;
    /** Walking the body out of its home: {@link #departFrom} to get away from, or null. */
    private boolean departing;
    private UUID departFrom;
    /** An ordered visit is in progress: homeward trips wait it out (see {@link ReturnHome}). */
    private boolean visiting;
    /** Homeward trips wait until this body tick ({@link #blockReturnHome}). */
    private int returnHomeBlockedUntil;
    /** Where the body walks to sleep: a bed, else a spot, or null. */
    private BlockPos seekTarget;
    /** The seek target is a claimed bed. */
    private boolean seekToBed;
    /** Body tick after which the seek counts as timed out. */
    private int seekDeadline;
    /** Night searches that found nothing; seeking starts at {@link #SEEK_AFTER_FAILURES}. */
    private int seekFailures;
    /** Walk-offs done while seeking. */
    private int explorations;
    /** Body tick before which seeking stays off (see {@link #pauseSeeking}). */
    private int seekPausedUntil;
    /** Beds that denied the body a sleep; cleared when seeking pauses or resets. */
    private final Set<BlockPos> rejectedBeds = new HashSet<>();
    /** Shortest pause for a nearby player. */
    private static final int PAUSE_TICKS = 50;
    /** A player this close gets the pause. */
    private static final double PAUSE_DISTANCE = 6.0;
    /** Farthest stroll range. */
    private static final int STROLL_RANGE = 12;
    /** Stroll range while settling down. */
    private static final int SETTLED_RANGE = 3;
    /** Failed searches after which the body starts seeking. */
    public static final int SEEK_AFTER_FAILURES = 6;
    /** Most walk-offs while seeking. */
    public static final int MAX_EXPLORATIONS = 12;
    /** Body ticks (a day) seeking stays paused. */
    public static final int SEEK_PAUSE = 24_000;

    public StoryNpc(EntityType<? extends StoryNpc> type, Level level) {
        super(type, level);
        // Story bodies are kept when chunks unload and never pick up items.
        this.setPersistenceRequired();
        this.setCanPickUpLoot(false);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                  .add(Attributes.MAX_HEALTH, 20.0D)
                  .add(Attributes.MOVEMENT_SPEED, 0.25D)
                  .add(Attributes.FOLLOW_RANGE, 32.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder data) {
        super.defineSynchedData(data);
        data.define(DATA_CHARACTER, "");
        data.define(DATA_MODEL, "");
        data.define(DATA_TEXTURE, "");
        data.define(DATA_EMISSIVE, "");
        data.define(DATA_VISIBILITY, NpcVisibility.NONE.ordinal());
        data.define(DATA_WIDTH, 0.0F);
        data.define(DATA_HEIGHT, 0.0F);
        data.define(DATA_EYE_HEIGHT, 0.0F);
        data.define(DATA_SPEECH, Optional.empty());
        data.define(DATA_SPEECH_UNTIL, 0L);
        data.define(DATA_SPEECH_SCALE, 1.0F);
    }

    protected PathNavigation createNavigation(Level level) {
        GroundPathNavigation nav = new GroundPathNavigation(this, level) {
            @Override
            protected boolean canUpdatePath() {
                // A hovering body keeps updating its path even when the default ground checks
                // would not allow it.
                return StoryNpc.this.hover > 0 || super.canUpdatePath();
            }

            @Override
            public float getMaxVerticalDistanceToWaypoint() {
                // The path nodes lie on the ground while the body floats hover blocks above them,
                // so the vertical reach for a waypoint grows by that height.
                return super.getMaxVerticalDistanceToWaypoint() + StoryNpc.this.hover;
            }
        };
        nav.setCanOpenDoors(true);
        nav.setCanFloat(true);
        return nav;
    }

    /** Uses the definition's size when one is set, else the default. */
    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        float width = entityData.get(DATA_WIDTH);
        float height = entityData.get(DATA_HEIGHT);
        // Size 0, the synced default, means the definition sets no size and the entity type's size
        // is used.
        if (width <= 0 || height <= 0) return super.getDefaultDimensions(pose);

        EntityDimensions result = EntityDimensions.scalable(width, height);
        float eyes = entityData.get(DATA_EYE_HEIGHT);
        return eyes > 0 ? result.withEyeHeight(eyes) : result;
    }

    /** Size changes arrive as synced data: resize the existing body instead of requiring a respawn. */
    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // A size change resizes the existing body without a respawn.
        if (DATA_WIDTH.equals(key) || DATA_HEIGHT.equals(key) || DATA_EYE_HEIGHT.equals(key)) {
            refreshDimensions();
        }
    }

    /** A hovering body moves in the air. */
    @Override
    protected float getFlyingSpeed() {
        // Hovering is flight in the air. With the default speed of 0.25, the air speed is about
        // 0.065.
        return hover > 0 ? getSpeed() * 0.26F : super.getFlyingSpeed();
    }

    /** The height the body hovers above the ground, or 0. */
    public float hoverHeight() {
        return hover;
    }

    @Override
    protected void registerGoals() {
        // Lower numbers win. Converse at 2 takes MOVE and LOOK, so it preempts bed, walk-up,
        // departure, seeking and homeward walks while a conversation runs.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new PanicGoal(this, 1.4D));
        this.goalSelector.addGoal(2, new OpenDoorGoal(this, true));
        this.goalSelector.addGoal(2, new Converse(this));
        this.goalSelector.addGoal(3, new GoToBed(this));
        this.goalSelector.addGoal(4, new WalkUp(this));
        this.goalSelector.addGoal(4, new Depart(this));
        this.goalSelector.addGoal(4, new SeekHome(this));
        this.goalSelector.addGoal(4, new ReturnHome(this));
        this.goalSelector.addGoal(5, new PauseForPlayer(this));
        this.goalSelector.addGoal(6, new Wander(this, 0.6D));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
    }

    /**
     * Strolls around the home at the authored cadence ({@link NpcDefinition#strollInterval}), scaled to
     * the home radius. A body that is still settling down strolls less often and stays close
     * ({@link #settlingDown}). A home radius of 1 or less turns strolling off.
     */
    private static final class Wander extends WaterAvoidingRandomStrollGoal {
        private final StoryNpc npc;

        Wander(StoryNpc npc, double speed) {
            super(npc, speed);
            this.npc = npc;
        }

        @Override
        public boolean canUse() {
            // A home radius of 1 or less, sleeping, seeking or departing turns the stroll off,
            // leaving the other goals to move the body.
            if (npc.getHomeRadius() <= 1 || npc.isSleeping() || npc.isSeeking() || npc.departing) return false;
            int interval = npc.strollInterval();
            if (interval <= 0) return false; // an interval of 0 turns strolling off
            // Settling down strolls four times less often. An interval of 60 becomes 240.
            this.setInterval(npc.isSettlingDown() ? interval * 4 : interval);
            return super.canUse();
        }

        @Override
        protected Vec3 getPosition() {
            // The stroll range is the home radius clamped to 4..12, with a height of 7. Radius 20
            // gives 12, and radius 2 gives 4. Settling down always uses 3.
            int radius = npc.isSettlingDown()
                         ? SETTLED_RANGE
                         : Math.min(STROLL_RANGE, Math.max(4, npc.getHomeRadius()));
            return LandRandomPos.getPos(npc, radius, 7);
        }
    }

    /**
     * While the body is in a conversation: stand still, wake up if asleep, and look at the
     * conversation partner.
     */
    private static final class Converse extends Goal {
        private final StoryNpc npc;

        Converse(StoryNpc npc) {
            this.npc = npc;
            this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            return npc.isInConversation();
        }

        @Override
        public boolean canContinueToUse() {
            return npc.isInConversation();
        }

        @Override
        public void start() {
            npc.getNavigation().stop();
            if (npc.isSleeping()) npc.stopSleeping();
        }

        @Override
        public void tick() {
            // Keep standing still.
            npc.getNavigation().stop();
            // Navigation is stopped every tick, because lower goals or other code may start a path
            // while the conversation runs.
            npc.conversationPartner().ifPresent(next -> npc.getLookControl().setLookAt(next.getEyePosition()));
        }
    }

    /**
     * Now and then stands still for a short while when a player is close, looking at them.
     */
    private static final class PauseForPlayer extends Goal {
        private final StoryNpc npc;
        private Player player;
        private int ticks;

        PauseForPlayer(StoryNpc npc) {
            this.npc = npc;
            this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // Checked on two ticks out of every ten, and then only one time in six.
            if (npc.isSleeping() || !npc.onBeat(10, 5)) return false;
            if (npc.getRandom().nextInt(6) != 0) return false;
            this.player = npc.level().getNearestPlayer(npc, PAUSE_DISTANCE);
            return player != null && !player.isSpectator();
        }

        @Override
        public boolean canContinueToUse() {
            // 72 is about 8.5 blocks squared, beyond the 6-block pickup distance, so a small step
            // back by the player does not end the pause.
            return ticks > 0 && !npc.isSleeping() && player.isAlive() && npc.distanceToSqr(player) <= 72;
        }

        @Override
        public void start() {
            // A pause lasts 50 to 99 ticks.
            ticks = PAUSE_TICKS + npc.getRandom().nextInt(PAUSE_TICKS);
            npc.getNavigation().stop();
        }

        @Override
        public void stop() {
            this.player = null;
        }

        @Override
        public void tick() {
            ticks--;
            npc.getLookControl().setLookAt(player.getEyePosition());
        }
    }

    /**
     * Walks to the bed {@link HomeLogic#bedToSleepIn} picks and lies down in it. The walking itself is
     * {@link Travel}'s.
     */
    private static final class GoToBed extends Goal {
        private final StoryNpc npc;
        private final Travel travel;
        private BlockPos bed;
        private int repath;

        GoToBed(StoryNpc npc) {
            this.npc = npc;
            this.travel = new Travel(npc, "go to bed");
            this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        /** Starts when there is a bed to sleep in within 64 blocks. */
        @Override
        public boolean canUse() {
            // Bed lookups run on two ticks in every twenty.
            if (npc.isSleeping() || !npc.onBeat(20, 3)) return false;

            Optional<BlockPos> found = HomeLogic.bedToSleepIn(npc);
            // 64 * 64 is the squared distance limit; a bed farther away is left to other goals.
            if (found.isEmpty() || found.get().distSqr(npc.blockPosition()) > 64 * 64) return false;

            this.bed = found.get();
            return true;
        }

        /** Holds for as long as the bed is still the one to sleep in. */
        @Override
        public boolean canContinueToUse() {
            return !npc.isSleeping() && HomeLogic.bedToSleepIn(npc)
                                                 .filter(bed::equals)
                                                 .isPresent();
        }

        @Override
        public void start() {
            this.repath = 0;
            travel.start(bed, 0.6D);
        }

        @Override
        public void stop() {
            npc.getNavigation().stop();
            travel.stop();
        }

        @Override
        public void tick() {
            // While Travel.tick reports true, the arrival and stall checks below are skipped for
            // this tick.
            if (travel.tick()) return;

            double dx = npc.getX() - (bed.getX() + 0.5D);
            double dz = npc.getZ() - (bed.getZ() + 0.5D);
            // Arrival means within 2 blocks of the bed's center horizontally (squared distance 4)
            // and within 1.5 blocks in height.
            if (dx * dx + dz * dz <= 4 && Math.abs(npc.getY() - bed.getY()) <= 1.5D) {
                npc.getNavigation().stop();
                npc.startSleeping(bed);
            } else if (npc.getNavigation().isDone() && ++repath >= 10) {
                // The walk stalled: look for a path again instead of standing there.
                repath = 0;
                travel.repath();
            }
        }
    }

    /**
     * Walks the body back to its home when it has drifted past the home radius, unless it is seeking,
     * walking up to a player, departing, visiting or blocked from going home.
     */
    private static final class ReturnHome extends Goal {
        private static final int SLACK = 2;
        private final StoryNpc npc;
        private final Travel travel;
        private BlockPos home;
        private int repath;

        ReturnHome(StoryNpc npc) {
            this.npc = npc;
            this.travel = new Travel(npc, "walk home");
            this.setFlags(EnumSet.of(Goal.Flag.MOVE));
        }

        private boolean isAway() {
            if (!npc.hasHome() || npc.isSleeping()) return false;
            if (npc.isSeeking() || npc.walkUpTarget != null || npc.departing || npc.visiting) return false;
            // A block from blockReturnHome holds until homeAge reaches returnHomeBlockedUntil.
            if (npc.homeAge < npc.returnHomeBlockedUntil) return false;

            // SLACK keeps the body from turning back right at the edge. Radius 16 only counts as
            // away beyond 18 blocks. The long cast keeps the square from overflowing.
            int limit = npc.getHomeRadius() + SLACK;
            return npc.blockPosition().distSqr(npc.getHomePosition()) > (long) limit * limit;
        }

        @Override
        public boolean canUse() {
            if (!npc.onBeat(40, 11) || !isAway()) return false;
            this.home = npc.getHomePosition();
            return true;
        }

        @Override
        public boolean canContinueToUse() {
            return isAway() && !npc.isSleeping();
        }

        @Override
        public void start() {
            this.repath = 0;
            travel.start(home, 0.6D);
        }

        @Override
        public void stop() {
            npc.getNavigation().stop();
            travel.stop();
        }

        @Override
        public void tick() {
            if (travel.tick()) return;

            if (npc.getNavigation().isDone() && ++repath >= 10) {
                repath = 0;
                travel.repath();
            }
        }
    }

    /**
     * Walks the body up to the player it was ordered to ({@link #walkUpTo}) and stops as soon as it is
     * close enough; the order ends there or when it times out.
     */
    private static final class WalkUp extends Goal {
        private final StoryNpc npc;
        private final Travel travel;
        private ServerPlayer player;
        private int repath;

        WalkUp(StoryNpc npc) {
            this.npc = npc;
            this.travel = new Travel(npc, "walk up to a player")
                    .landingAt(() -> player == null || !(npc.level() instanceof ServerLevel level)
                                     ? Optional.empty()
                                     : Visits.findArrival(level, player));
            this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        private ServerPlayer target() {
            // The order lapses once homeAge passes walkUpUntil. While the body is asleep it is
            // ignored but not cleared.
            if (npc.walkUpTarget == null || npc.homeAge > npc.walkUpUntil || npc.isSleeping()) return null;
            if (!(npc.level() instanceof ServerLevel level)) return null;

            Player found = level.getPlayerByUUID(npc.walkUpTarget);
            return found instanceof ServerPlayer sp && sp.isAlive() ? sp : null;
        }

        @Override
        public boolean canUse() {
            if (npc.walkUpTarget == null) return false;
            this.player = target();
            if (player == null) {
                // Only an expired order is cleared here. A player who is offline or dead leaves
                // the order in place until it expires.
                if (npc.homeAge > npc.walkUpUntil) npc.walkUpTarget = null;
                return false;
            }
            if (npc.distanceTo(player) <= npc.walkUpStop) {
                npc.walkUpTarget = null; // already close enough: the order is done
                return false;
            }
            return true;
        }

        @Override
        public boolean canContinueToUse() {
            this.player = target();
            return player != null && npc.walkUpTarget != null;
        }

        @Override
        public void start() {
            this.repath = 0;
            // A player more than 24 blocks away is approached faster.
            travel.start(player.blockPosition(), npc.distanceTo(player) > 24 ? 0.85D : 0.7D);
        }

        @Override
        public void stop() {
            npc.getNavigation().stop();
            travel.stop();
            this.player = null;
        }

        @Override
        public void tick() {
            npc.getLookControl().setLookAt(player, 30.0F, 30.0F);
            if (npc.distanceTo(player) <= npc.walkUpStop) {
                npc.walkUpTarget = null;
                npc.getNavigation().stop();
            } else if ((npc.getNavigation().isDone() || ++repath >= 20) && npc.onBeat(10, 0)) {
                // A player on the move: walk to where they are standing now.
                repath = 0;
                travel.retarget(player.blockPosition());
                travel.repath();
            } else if (travel.tick()) {
                repath = 0;
            }
        }
    }

    /**
     * Walks the body out of its home on an ordered walk-off ({@link #depart}): a random spot
     * away from the player it departs from, then new ones for as long as it is departing.
     */
    private static final class Depart extends Goal {
        private final StoryNpc npc;
        private int repath;

        Depart(StoryNpc npc) {
            this.npc = npc;
            this.setFlags(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            return npc.departing && !npc.isSleeping();
        }

        @Override
        public boolean canContinueToUse() {
            return npc.departing && !npc.isSleeping();
        }

        @Override
        public void start() {
            this.repath = 0;
            pick();
        }

        @Override
        public void stop() {
            npc.getNavigation().stop();
        }

        private void pick() {
            Vec3 from = npc.position();
            if (npc.departFrom != null
                && npc.level() instanceof ServerLevel level
                && level.getPlayerByUUID(npc.departFrom) != null) {
                from = level.getPlayerByUUID(npc.departFrom).position();
            }
            // The body heads up to 24 blocks away from the player it departs from, or from its own
            // spot when that player is absent. When no spot is found, it tries any spot within 16.
            // If both fail, tick() retries after ten ticks of finished navigation.
            Vec3 target = LandRandomPos.getPosAway(npc, 24, 8, from);
            if (target == null) target = LandRandomPos.getPos(npc, 16, 7);
            if (target != null) npc.getNavigation().moveTo(target.x, target.y, target.z, 0.7D);
        }

        @Override
        public void tick() {
            if (npc.getNavigation().isDone() && ++repath >= 10) {
                repath = 0;
                pick();
            }
        }
    }

    /**
     * Walks the body to its {@link #seekTarget}: a bed through {@link Travel}, any other spot by
     * plain navigation. Runs while a target is set.
     */
    private static final class SeekHome extends Goal {
        private final StoryNpc npc;
        private final Travel travel;
        private BlockPos walkingTo;
        private int repath;

        SeekHome(StoryNpc npc) {
            this.npc = npc;
            this.travel = new Travel(npc, "walk to a bed");
            this.setFlags(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            return npc.seekTarget != null && !npc.isSleeping();
        }

        @Override
        public boolean canContinueToUse() {
            return npc.seekTarget != null && !npc.isSleeping();
        }

        @Override
        public void start() {
            walkingTo = null;
        }

        @Override
        public void stop() {
            walkingTo = null;
            npc.getNavigation().stop();
            travel.stop();
        }

        private void go() {
            BlockPos target = npc.seekTarget;
            this.walkingTo = target;
            this.repath = 0;
            if (target == null) return;

            if (npc.seekToBed) {
                travel.start(target, 0.6D);
            } else {
                // A spot, not a bed: plain walking.
                travel.stop();
                npc.getNavigation().moveTo(target.getX() + 0.5D, target.getY(), target.getZ() + 0.5D, 0.6D);
            }
        }

        @Override
        public void tick() {
            // Only a bed walk is driven by Travel. A plain spot falls through to the retarget and
            // stall checks below.
            if (npc.seekToBed && travel.tick()) return;

            // A changed target, or a stalled walk, starts over.
            boolean newTarget = !Objects.equals(walkingTo, npc.seekTarget);
            // && binds tighter than ||. A changed target restarts at once, while the stall counter
            // only counts ticks that find the navigation done on an unchanged target. Because
            // start() sets walkingTo to null, the first tick always calls go().
            if (newTarget || npc.getNavigation().isDone() && ++repath >= 10) {
                go();
            }
        }
    }

    /** Asks for (or cancels) a teleport to the state's home once the body is far away and unwatched. */
    public void returnHome(boolean teleport) {
        this.teleportHomePending = teleport;
        this.teleportHomeSpot = null;
    }

    /**
     * Asks for a move to the state's home at any distance, made unseen if possible or anyway once the
     * movement's unseen wait is over. Only for characters that teleport when stuck.
     */
    public void migrateHome() {
        if (!movement.teleportWhenStuck()) return;
        this.teleportHomePending = true;
        this.teleportHomeAnyDistance = true;
        this.teleportHomeSpot = null;
        this.teleportHomeDeadline = homeAge + movement.unseenWait();
    }

    /**
     * Carries out a pending move to the state's home. A return home only happens from more than
     * {@link #TELEPORT_HOME_DISTANCE} blocks away and while no player is within
     * {@link #TELEPORT_HOME_WATCH_DISTANCE}. A migration goes at any distance, waits to be unseen
     * ({@link Unseen#moveUnseen}) until its deadline, and then goes anyway. The target is a safe spot near
     * home ({@link Travel#safeSpot}), else the home point itself if the body fits there.
     */
    private void tryTeleportHome(ServerLevel level) {
        Optional<NpcState.Home> home = character()
                .flatMap(key -> key.state(level.getServer()).home());
        if (home.isEmpty()) {
            this.teleportHomePending = false;
            return;
        }

        boolean sameLevel = home.get().dimension().equals(level.dimension());
        // A plain return within 64 blocks (distSqr ≤ 4096) in the same dimension is dropped. A
        // return to another dimension always goes ahead, at any distance.
        if (!this.teleportHomeAnyDistance
            && sameLevel
            && blockPosition().distSqr(home.get().pos())
               <= (double) TELEPORT_HOME_DISTANCE * TELEPORT_HOME_DISTANCE) {
            this.teleportHomePending = false;
            return;
        }

        // The home may sit in another dimension. The teleport then crosses levels through
        // travelTeleport.
        ServerLevel targetLevel = level.getServer().getLevel(home.get().dimension());
        if (targetLevel == null) {
            // The home's dimension is not loaded on this server: give the move up.
            this.teleportHomePending = false;
            this.teleportHomeAnyDistance = false;
            return;
        }

        boolean patienceOver = this.teleportHomeAnyDistance && homeAge >= teleportHomeDeadline;
        if (!patienceOver && !this.teleportHomeAnyDistance) {
            for (ServerPlayer player : level.players()) {
                if (!player.isSpectator() && distanceToSqr(player) <= 48 * 48) return;
            }
        }

        // The safe spot is searched once and cached across attempts, which run every 20 body
        // ticks. returnHome and migrateHome clear it so a new request searches again. It is also
        // cleared after a move.
        if (teleportHomeSpot == null) {
            teleportHomeSpot = Travel.safeSpot(targetLevel, home.get().pos()).orElse(null);
        }
        BlockPos spot = teleportHomeSpot;

        // A migration waits until it can move unseen, unless its patience is over.
        if (!patienceOver && this.teleportHomeAnyDistance && spot != null
            && !Unseen.moveUnseen(this, targetLevel, spot)) {
            return;
        }

        boolean migration = this.teleportHomeAnyDistance;
        // The fallback target is the raw home point, used only when fits() finds two free blocks
        // and no fluid there.
        BlockPos at = spot != null ? spot : (fits(targetLevel, home.get().pos()) ? home.get().pos() : null);
        // When there is nowhere to stand, a return gives up at once. A migration keeps its pending
        // flags and retries on the next 20-tick slot until its deadline passes.
        if (at == null) {
            // Nowhere to stand: a migration keeps trying until its patience is over, a return gives up.
            if (patienceOver || !migration) {
                this.teleportHomePending = false;
                this.teleportHomeAnyDistance = false;
            }
            return;
        }

        this.teleportHomePending = false;
        this.teleportHomeAnyDistance = false;
        this.teleportHomeSpot = null;
        // A return home always moves without the puff. A migration puffs when either end is in
        // view.
        boolean seen = migration
                       ? Unseen.bodySeen(this) || Unseen.spotSeen(targetLevel, at)
                       : false;

        travelTeleport(
                targetLevel,
                at,
                migration ? "move to a new home" : "return home",
                migration ? Travel.Reason.MIGRATION.text() : "revived far from home",
                seen
        );
    }

    /** Whether the body can stand at {@code pos}: the chunk is loaded, two blocks are free and there is no fluid. */
    private static boolean fits(ServerLevel level, BlockPos pos) {
        // Only loaded chunks are inspected.
        if (!level.hasChunkAt(pos)) return false;
        return level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
               && level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty()
               && level.getFluidState(pos).isEmpty();
    }

    /**
     * Carries the body to a pre-checked standing spot, across dimensions if needed, with a puff at both
     * ends when {@code seen}. Leaves a note ({@link #lastTeleport}). Returns false when the body is
     * already removed.
     */
    @org.jetbrains.annotations.ApiStatus.Internal
    public boolean travelTeleport(ServerLevel target, BlockPos spot, String goal, String why, boolean seen) {
        // Nothing is moved for a removed body, and the caller learns this from the false result.
        if (isRemoved()) return false;
        // The first puff is made before the move, at the old position in the old level.
        if (seen && level() instanceof ServerLevel from) {
            puff(from, position());
        }

        // The body leaves the bed before it is moved.
        if (isSleeping()) stopSleeping();
        getNavigation().stop();

        String was = blockPosition().toShortString();
        boolean sameLevel = level() == target;
        StoryNpc body = this;
        if (sameLevel) {
            // Within one level the body lands on the block center; across levels it arrives with
            // zero velocity and keeps its rotation.
            teleportTo(spot.getX() + 0.5D, spot.getY(), spot.getZ() + 0.5D);
        } else {
            Entity moved = teleport(new TeleportTransition(
                    target,
                    Vec3.atBottomCenterOf(spot),
                    Vec3.ZERO,
                    getYRot(),
                    getXRot(),
                    TeleportTransition.DO_NOTHING
            ));
            if (moved instanceof StoryNpc copy) body = copy;
        }
        if (seen) puff(target, Vec3.atBottomCenterOf(spot));
        // Example note: "return home: revived far from home; from 10, 64, -3 to 0, 70, 0, unseen,
        // at body tick 1200". The dimension appears only for a move across levels.
        body.lastTeleport = goal + ": " + why
                            + "; from " + was + " to "
                            + (sameLevel ? "" : target.dimension().identifier() + " ")
                            + spot.toShortString() + ", "
                            + (seen ? "seen" : "unseen") + ", at body tick " + homeAge;
        return true;
    }

    /** Poof particles and the teleport sound at {@code at}. */
    private static void puff(ServerLevel level, Vec3 at) {
        level.sendParticles(ParticleTypes.POOF, at.x, at.y + 0.5D, at.z, 8, 0.25D, 0.4D, 0.25D, 0.02D);
        level.playSound(
                null,
                at.x,
                at.y,
                at.z,
                SoundEvents.ENDERMAN_TELEPORT,
                SoundSource.NEUTRAL,
                0.3F,
                1.4F
        );
    }

    /** Where and why the body was last teleported, or empty. */
    public Optional<String> lastTeleport() {
        return lastTeleport.isEmpty() ? Optional.empty() : Optional.of(lastTeleport);
    }

    /** The character's resolved movement behavior. */
    public NpcDefinition.Movement movement() {
        return movement;
    }

    /** A running conversation has claimed this body ({@link Conversations}). */
    public boolean isInConversation() {
        return Conversations.partner(this).isPresent();
    }

    /** The player this body is talking to, if that player is online and in this body's level. */
    public Optional<ServerPlayer> conversationPartner() {
        if (!(level() instanceof ServerLevel level)) return Optional.empty();

        return Conversations.partner(this)
                            .map(id -> level.getServer().getPlayerList().getPlayer(id))
                            .filter(next -> next.level() == level);
    }

    /**
     * Whether a task due every {@code interval} body ticks, shifted by {@code offset}, falls due now.
     * The window is two ticks wide.
     */
    private boolean onBeat(int interval, int offset) {
        // floorMod keeps early ticks correct: with homeAge 3 and offset 5, floorMod(-2, 10) is 8,
        // so the task is not due. A two-tick window means a check polled every other tick still
        // hits it. For interval 10 and offset 5, the due ticks are 5, 6, 15, 16 and so on.
        return Math.floorMod(homeAge - offset, interval) < 2;
    }

    /** Whether sleeping may start now: recent damage blocks it. */
    public boolean canSleepNow() {
        return homeAge >= sleepBlockedUntil;
    }

    /** Body ticks lived since this spawn; the body's tasks are timed by it. */
    @org.jetbrains.annotations.ApiStatus.Internal
    public int homeAge() {
        return homeAge;
    }

    @Override
    protected boolean isImmobile() {
        return super.isImmobile() || isSleeping();
    }

    public Optional<Identifier> characterId() {
        return parse(entityData.get(DATA_CHARACTER));
    }

    public Optional<NpcKey> character() {
        return characterId().map(NpcKeys::npc);
    }

    public Identifier modelId() {
        // Without a model in the data, the humanoid model is used.
        return parse(entityData.get(DATA_MODEL)).orElse(HUMANOID_MODEL);
    }

    public Optional<Identifier> textureId() {
        return parse(entityData.get(DATA_TEXTURE));
    }

    public NpcVisibility visibility() {
        return NpcVisibility.byId(entityData.get(DATA_VISIBILITY));
    }

    /**
     * Re-reads the character's visibility from its state and applies it. Server-side only; nothing to do
     * otherwise.
     */
    public void refreshVisibility() {
        if (!(level() instanceof ServerLevel level)) return;

        Optional<NpcKey> npc = character();
        if (npc.isEmpty()) return;

        applyVisibility(npc.get().state(level.getServer()).visibility(npc.get().get(level).orElse(null)));
    }

    /**
     * Applies the resolved visibility: the synced value for the renderer, the waypoint transmit range for
     * the locator bar, and the waypoint icon style.
     */
    private void applyVisibility(NpcVisibility visibility) {
        // The value is written only on change. The synced value is an ordinal, read back through
        // NpcVisibility.byId.
        if (entityData.get(DATA_VISIBILITY) != visibility.ordinal()) {
            entityData.set(DATA_VISIBILITY, visibility.ordinal());
        }

        // Wisps never show on the locator bar.
        double range = visibility.showsOnBar() && !(this instanceof StoryWisp)
                       ? 6.0E7D
                       : 0.0D;
        AttributeInstance attribute = getAttribute(Attributes.WAYPOINT_TRANSMIT_RANGE);
        // The attribute may be absent, and it is written only when the range differs.
        if (attribute != null && attribute.getBaseValue() != range) {
            attribute.setBaseValue(range);
        }

        characterId().ifPresent(id -> waypointIcon().style = NpcWaypoints.styleOf(id));
    }

    public Optional<Identifier> emissiveId() {
        return parse(entityData.get(DATA_EMISSIVE));
    }

    /**
     * The bubble line while shown at {@code gameTime}, else empty: an expired line stays in the data until the
     * next one, so the renderer gates on this time rather than on data changes.
     */
    public Optional<Component> speech(long gameTime) {
        // An expired line stays in the data until the next one, so callers pass the current game
        // time.
        return isSpeaking(gameTime) ? entityData.get(DATA_SPEECH) : Optional.empty();
    }

    public boolean isSpeaking(long gameTime) {
        return entityData.get(DATA_SPEECH_UNTIL) > gameTime && entityData.get(DATA_SPEECH).isPresent();
    }

    /** Hide time of the current speech line, 0 when cleared. */
    public long speechUntil() {
        return entityData.get(DATA_SPEECH_UNTIL);
    }

    /** Puts a bubble line into the synced speech data, shown until {@code until}. */
    public void setSpeech(Component text, long until) {
        entityData.set(DATA_SPEECH, Optional.of(text));
        entityData.set(DATA_SPEECH_UNTIL, until);
    }

    /** How large the bubble text is drawn (from the definition, 1 by default). */
    public float speechScale() {
        return entityData.get(DATA_SPEECH_SCALE);
    }

    /** Takes any bubble line off the data. */
    public void clearSpeech() {
        entityData.set(DATA_SPEECH, Optional.empty());
        entityData.set(DATA_SPEECH_UNTIL, 0L);
    }

    @org.jetbrains.annotations.ApiStatus.Internal
    public SpeechClock speechClock() {
        return speechClock;
    }

    @org.jetbrains.annotations.ApiStatus.Internal
    public FeelingClock feelingClock() {
        return feelingClock;
    }

    /**
     * Identifier.tryParse may return null for text it cannot parse, which then reads as empty as
     * well.
     */
    private static Optional<Identifier> parse(String raw) {
        return raw.isEmpty() ? Optional.empty() : Optional.ofNullable(Identifier.tryParse(raw));
    }

    /** Ties this body to its character and applies the character's definition. */
    public void setCharacter(NpcKey npc) {
        entityData.set(DATA_CHARACTER, npc.key().identifier().toString());
        applyDefinition();
    }

    /**
     * Copies the character's name, health, regeneration, speech scale, appearance, hover, visibility and home
     * radius onto the body. Server-side only; called when the body is bound and after loading.
     */
    public void applyDefinition() {
        Optional<NpcKey> npc = character();
        if (npc.isEmpty() || !(level() instanceof ServerLevel level)) return;
        setCustomName(npc.get().name());
        npc.get().get(level).ifPresent(definition -> {
            AttributeInstance maxHealth = getAttribute(Attributes.MAX_HEALTH);
            if (maxHealth != null) {
                maxHealth.setBaseValue(definition.health());
            }
            // A lower maximum must clamp the current health; a higher one leaves it as it is.
            if (getHealth() > getMaxHealth()) setHealth(getMaxHealth());
            this.regenerationSettings = definition.regeneration();
            entityData.set(DATA_SPEECH_SCALE, definition.speech().scale());

            entityData.set(DATA_MODEL, definition.appearance().model().toString());
            entityData.set(DATA_TEXTURE, definition.appearance().texture().toString());
            entityData.set(DATA_EMISSIVE, definition.appearance()
                                                    .emissive()
                                                    .map(Identifier::toString)
                                                    .orElse(""));
            Optional<NpcDefinition.Size> size = definition.appearance().size();
            entityData.set(DATA_WIDTH, size.map(NpcDefinition.Size::width).orElse(0.0F));
            entityData.set(DATA_HEIGHT, size.map(NpcDefinition.Size::height).orElse(0.0F));
            entityData.set(DATA_EYE_HEIGHT, size.flatMap(NpcDefinition.Size::eyeHeight).orElse(0.0F));
            applyHover(definition.appearance().hover().orElse(0.0F));
            // character() is known to be present here, because the early return above has already
            // checked it.
            applyVisibility(character().get().state(level.getServer()).visibility(definition));

            // The state's home in this dimension wins; otherwise the current home keeps its place
            // and takes the definition's radius.
            BlockPos stateHome = character()
                    .flatMap(key -> key.state(level.getServer()).home())
                    .filter(home -> home.dimension().equals(level.dimension()))
                    .map(NpcState.Home::pos)
                    .orElse(null);
            // The state's home applies only in the body's current dimension. A body with no home,
            // whose state home lies in another dimension, stays without one.
            if (stateHome != null) setHomeTo(stateHome, homeRadiusOf(definition));
            else if (hasHome()) setHomeTo(getHomePosition(), homeRadiusOf(definition));
        });
    }

    /**
     * Hovers the body {@code height} blocks above the ground without gravity, or gives gravity back when the
     * height drops to 0. Applied with the definition.
     */
    private void applyHover(float height) {
        // Gravity is given back only when the body was hovering before, so a body whose hover
        // stays 0 keeps whatever no-gravity setting it already has.
        boolean wasHovering = this.hover > 0;
        this.hover = height;
        if (height > 0) setNoGravity(true);
        else if (wasHovering) setNoGravity(false);
    }

    /**
     * Steers a hovering body toward its hover height above the surface below it, or above the higher surface
     * just ahead when it is moving, with a slight bob. Water counts as surface.
     */
    private void hoverTick(ServerLevel level) {
        if (hover <= 0) return;

        Vec3 v = getDeltaMovement();
        double speed = Math.hypot(v.x, v.z);
        double surface = surfaceBelow(level, getX(), getZ());

        // Look ahead so rising ground is cleared in time.
        if (speed > 0.01D) {
            // The look-ahead point is 0.8 blocks along the horizontal motion, and the higher of
            // the two surfaces wins, so the body rises before it reaches a step.
            double ahead = surfaceBelow(level, getX() + v.x / speed * 0.8D, getZ() + v.z / speed * 0.8D);
            if (!Double.isNaN(ahead) && (Double.isNaN(surface) || ahead > surface)) surface = ahead;
        }

        if (Double.isNaN(surface)) {
            // Only the vertical speed is zeroed; horizontal motion goes on.
            setDeltaMovement(v.x, 0.0D, v.z); // no surface in reach: hold the height
            return;
        }
        // The vertical speed is a fifth of the gap, clamped to ±0.25 per tick. Example: surface
        // 64, hover 2, body at 67 gives a target near 66, and (66 - 67) * 0.2 = -0.2. The bob adds
        // ±0.05 over roughly 42 ticks.
        double target = surface + hover + 0.05D * Math.sin(tickCount * 0.15D);
        setDeltaMovement(v.x, Mth.clamp((target - getY()) * 0.2D, -0.25D, 0.25D), v.z);
    }

    /** Top surface under the column at (x,z), searching a few blocks down from the body - NaN if there is none. */
    private double surfaceBelow(ServerLevel level, double x, double z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // The search starts at the block holding Y + 0.5 and goes at most 8 blocks down, stopping
        // at the level's minimum Y. A body at Y 70.3 checks 70 down to 63, so a hover height much
        // above 8 blocks finds no surface here.
        int top = Mth.floor(getY() + 0.5D);
        for (int y = top; y > top - HOVER_SEARCH && y >= level.getMinY(); y--) {
            pos.set(Mth.floor(x), y, Mth.floor(z));
            BlockState state = level.getBlockState(pos);
            VoxelShape shape = state.getCollisionShape(level, pos);
            // A collision shape is checked before fluid, so a waterlogged block reports its solid
            // top.
            if (!shape.isEmpty()) return y + shape.max(Direction.Axis.Y);
            if (!state.getFluidState().isEmpty()) return y + state.getFluidState().getHeight(level, pos);
        }
        return Double.NaN;
    }

    /** Sets the body's home with the definition's radius, 16 without a definition. */
    public void setHome(BlockPos pos) {
        int radius = character()
                .flatMap(key -> key.get(level()))
                .map(StoryNpc::homeRadiusOf)
                .orElse(16);
        setHomeTo(pos, radius);
    }

    /** The definition's home radius, at least 1; a nomad's ([NpcDefinition#isNomad]) at most 6. */
    private static int homeRadiusOf(NpcDefinition def) {
        // Example: a nomad radius of 10 becomes 6, and a radius of 0 becomes 1 for anyone.
        return def.isNomad() ? Math.min(Math.max(1, def.homeRadius()), 6) : Math.max(1, def.homeRadius());
    }

    /** Re-reads the stroll cadence and movement from the definition, and whether the body is settling down. */
    private void refreshStroll(ServerLevel level) {
        Optional<NpcDefinition> def = character().flatMap(key -> key.get(level));
        this.strollInterval = def.map(NpcDefinition::strollInterval).orElse(60);
        this.movement = Travel.movementOf(def);
        // Settling down: at night, a body that sleeps at home but has no bed in its state yet.
        this.settlingDown = def.isPresent()
                            && def.get().sleepsAtHome()
                            && HomeLogic.isNight(level)
                            && character().map(key -> key.state(level.getServer())
                                                          .bed()
                                                          .isEmpty()).orElse(false);
    }

    /**
     * What the body is doing this moment: "sleeping", else the names of its running goals, or "standing"
     * when none runs.
     */
    public String activity() {
        if (isSleeping()) return "sleeping";

        List<String> running = new ArrayList<>();
        for (WrappedGoal goal : goalSelector.getAvailableGoals()) {
            if (goal.isRunning()) running.add(goal.getGoal().getClass().getSimpleName());
        }
        return running.isEmpty() ? "standing" : String.join(", ", running);
    }

    public int strollInterval() {
        return strollInterval;
    }

    public boolean isSettlingDown() {
        return settlingDown;
    }

    /**
     * Walks the body up to a player, stopping {@code stop} blocks from them ({@link WalkUp}); the order
     * lapses after {@code timeoutTicks} body ticks.
     */
    @org.jetbrains.annotations.ApiStatus.Internal
    public void walkUpTo(UUID player, double stop, int timeoutTicks) {
        this.walkUpTarget = player;
        this.walkUpStop = stop;
        this.walkUpUntil = homeAge + timeoutTicks;
    }

    @org.jetbrains.annotations.ApiStatus.Internal
    public Optional<UUID> walkUpTarget() {
        return Optional.ofNullable(walkUpTarget);
    }

    @org.jetbrains.annotations.ApiStatus.Internal
    public void stopWalkingUp() {
        this.walkUpTarget = null;
    }

    /** Keeps the body from walking home for {@code ticks} body ticks. */
    @org.jetbrains.annotations.ApiStatus.Internal
    public void blockReturnHome(int ticks) {
        this.returnHomeBlockedUntil = homeAge + ticks;
    }

    @org.jetbrains.annotations.ApiStatus.Internal
    public void setVisiting(boolean visiting) {
        this.visiting = visiting;
    }

    /**
     * Orders the body to leave its home and walk away from the player {@code from}, or anywhere when null.
     * The first order clears the home and any walk-up.
     */
    @org.jetbrains.annotations.ApiStatus.Internal
    public void depart(@Nullable UUID from) {
        // Only the first order clears the home and any walk-up. Later orders just change whom to
        // walk away from. Nothing in this class clears departing.
        if (!this.departing) {
            clearHome();
            this.walkUpTarget = null;
        }
        this.departing = true;
        this.departFrom = from;
    }

    @org.jetbrains.annotations.ApiStatus.Internal
    public boolean isDeparting() {
        return departing;
    }

    /** Sets the body's home to {@code pos} with the given radius. */
    @org.jetbrains.annotations.ApiStatus.Internal
    public void anchorTo(BlockPos pos, int radius) {
        setHomeTo(pos, radius);
    }

    /** Whether the body is seeking a place to sleep: enough failed searches, and seeking not paused. */
    @org.jetbrains.annotations.ApiStatus.Internal
    public boolean isSeeking() {
        return seekFailures >= SEEK_AFTER_FAILURES && homeAge >= seekPausedUntil;
    }

    @org.jetbrains.annotations.ApiStatus.Internal
    public void noteFailedSearch() {
        // The counter stops at 2^30 - 1, so it cannot overflow.
        if (seekFailures < 1073741823) seekFailures++;
    }

    @org.jetbrains.annotations.ApiStatus.Internal
    public int seekFailures() {
        return seekFailures;
    }

    /** Walk-offs done while seeking. */
    @org.jetbrains.annotations.ApiStatus.Internal
    public int explorations() {
        return explorations;
    }

    /** The spot the body walks to sleep at ({@link SeekHome}), or empty. */
    @org.jetbrains.annotations.ApiStatus.Internal
    public Optional<BlockPos> seekTarget() {
        return Optional.ofNullable(seekTarget);
    }

    /** Whether the seek target is a claimed bed rather than a plain spot. */
    @org.jetbrains.annotations.ApiStatus.Internal
    public boolean seekTargetIsBed() {
        return seekToBed;
    }

    /** Whether seeking is paused ({@link #pauseSeeking}). */
    @org.jetbrains.annotations.ApiStatus.Internal
    public boolean seekPaused() {
        return homeAge < seekPausedUntil;
    }

    /**
     * Sets the spot the body walks to, or clears it (null), and gives it 1200 body ticks (a minute) to get
     * there. Clearing it stops the navigation.
     */
    @org.jetbrains.annotations.ApiStatus.Internal
    public void setSeekTarget(@Nullable BlockPos target, boolean bed) {
        // A copy is kept, so a mutable position passed in cannot move the target later.
        this.seekTarget = target != null ? target.immutable() : null;
        this.seekToBed = target != null && bed;
        // The deadline is reset even when clearing, so seekTimedOut is measured from the last
        // change.
        this.seekDeadline = homeAge + 1200;
        if (target == null) getNavigation().stop();
    }

    /** Whether the current seek blew its time budget and should be given up. */
    @org.jetbrains.annotations.ApiStatus.Internal
    public boolean seekTimedOut() {
        return homeAge > seekDeadline;
    }

    /** Counts one walk-off. */
    @org.jetbrains.annotations.ApiStatus.Internal
    public void noteExploration() {
        explorations++;
    }

    /** Remembers a bed that denied the body a sleep, until seeking pauses or resets. */
    @org.jetbrains.annotations.ApiStatus.Internal
    public void rejectBed(BlockPos bed) {
        // Stored as an immutable copy, so the set's hash keys stay stable.
        rejectedBeds.add(bed.immutable());
    }

    /** Whether a bed already denied this body (see {@link #rejectedBeds}). */
    @org.jetbrains.annotations.ApiStatus.Internal
    public boolean isRejected(BlockPos bed) {
        return rejectedBeds.contains(bed);
    }

    /** Shuts seeking off for a day's worth of ticks and clears the seeking state. */
    @org.jetbrains.annotations.ApiStatus.Internal
    public void pauseSeeking() {
        this.seekPausedUntil = homeAge + SEEK_PAUSE;
        this.seekFailures = 0;
        this.explorations = 0;
        this.rejectedBeds.clear();
        setSeekTarget(null, false);
    }

    /** Clears all seeking state, including a pause. */
    @org.jetbrains.annotations.ApiStatus.Internal
    public void resetSeeking() {
        this.seekFailures = 0;
        this.explorations = 0;
        this.seekPausedUntil = 0;
        this.rejectedBeds.clear();
        // The guard keeps a body that is not seeking from having its navigation stopped by
        // setSeekTarget.
        if (seekTarget != null) setSeekTarget(null, false);
    }

    /**
     * Whether this body is *the body* of its character: the character is alive and its state binds this
     * body's UUID (see {@link NpcState#entity}). Every other body carrying the character's id is unbound;
     * anonymous bodies never are bound.
     */
    public boolean isBound(MinecraftServer server) {
        Optional<NpcKey> npc = character();
        if (npc.isEmpty()) return false;

        NpcState state = npc.get().state(server);
        // A dead or downed character binds no body, so every one of its bodies is discarded by
        // serverTick.
        return state.status() == NpcStatus.ALIVE
               && state.entity().filter(getUUID()::equals).isPresent();
    }

    @Override
    public void tick() {
        super.tick();
        restTick();
        if (level() instanceof ServerLevel level) {
            serverTick(level);
        }
    }

    /**
     * Sitting rhythm, on server and client alike: a body standing still long enough sits down for
     * {@link #SIT_FOR} ticks, then stands for {@link #STAND_FOR}, and so on while it stays still.
     */
    private void restTick() {
        this.sitAmountO = this.sitAmount;

        double dx = getX() - this.xo;
        double dy = getY() - this.yo;
        double dz = getZ() - this.zo;
        // The movement threshold squared is 1e-5, about 0.003 blocks per tick. Sleeping, riding or
        // dying bodies never count as still, so their still count resets.
        boolean still = dx * dx + dy * dy + dz * dz < 1.0E-5D && !isSleeping() && !isPassenger() && !isDeadOrDying();
        this.stillTicks = still ? this.stillTicks + 1 : 0;

        // Offset by entity id so nearby bodies do not sit down in unison.
        int start = SIT_AFTER + getId() % 40;
        // A cycle is 700 ticks: 500 sitting, then 200 standing. With entity id 7, start is 107, so
        // the body sits for ticks 107 to 606, stands for 607 to 806, and sits again from 807.
        this.sitting = this.stillTicks >= start
                       && (this.stillTicks - start) % (SIT_FOR + STAND_FOR) < SIT_FOR;
        // At 0.1 per tick, folding or unfolding takes 10 ticks. sitAmountO keeps the previous
        // value for sitAmount(partialTick).
        this.sitAmount = Mth.clamp(this.sitAmount + (this.sitting ? SIT_SPEED : -SIT_SPEED), 0.0F, 1.0F);

        frogTick(still);
    }

    /**
     * Frog calls: ticks into the current croak, else -1. Staggered by entity id so nearby frogs do not
     * croak in unison.
     */
    public static int croakTicks(int stillTicks, int entityId) {
        // Example: entity id 45 gives start 60 + 5 = 65. Still ticks 65 to 124 return 0 to 59,
        // then -1 until 305, where the next croak begins. floorMod keeps the stagger within 0 to
        // 39 for any id.
        int start = CROAK_AFTER + Math.floorMod(entityId, 40);
        if (stillTicks < start) return -1;

        int since = (stillTicks - start) % CROAK_EVERY;
        return since < CROAK_TICKS ? since : -1;
    }

    /** Plays the frog animations: croaking while still, jumping on leaving the ground, idling in water. */
    private void frogTick(boolean still) {
        int croak = still && !isInWater() ? croakTicks(this.stillTicks, getId()) : -1;
        // Only the first croak tick (0) starts the animation. Later ticks leave it running, and -1
        // stops it.
        if (croak == 0) this.croakAnimationState.start(this.tickCount);
        else if (croak < 0) this.croakAnimationState.stop();

        // Leaving the ground upward starts the jump; landing, water or riding ends it.
        boolean ground = onGround();
        // A jump is counted only when the body leaves the ground with upward speed above 0.1.
        // Walking off an edge does not start it.
        if (this.wasOnGround && !ground && !isInWater() && !isPassenger() && getDeltaMovement().y > 0.1D) {
            this.jumpAnimationState.start(this.tickCount);
        } else if (ground || isInWater() || isPassenger()) {
            this.jumpAnimationState.stop();
        }
        this.wasOnGround = ground;

        this.swimIdleAnimationState.animateWhen(isInWater() && !this.walkAnimation.isMoving(), this.tickCount);
    }

    /** Whether the body is sitting now. */
    public boolean isSitting() {
        return sitting;
    }

    /** The folding amount at {@code partialTick}, 0 standing to 1 seated, for the gradual lowering. */
    public float sitAmount(float partialTick) {
        return Mth.lerp(partialTick, this.sitAmountO, this.sitAmount);
    }

    /**
     * Server-side work of every tick: binding checks, home logic, teleports home, regeneration, meetings,
     * idle speech, feelings and gossip. Protected so subclasses can extend it.
     */
    protected void serverTick(ServerLevel level) {
        if (isDeadOrDying() || isRemoved()) return;

        // homeAge only counts server ticks of a living body, and every timer on the body
        // (deadlines, beats, pauses) is measured in it. tickCount is the entity's own counter and
        // paces the verify, last-seen and meeting checks.
        this.homeAge++;
        // The body never counts as idle.
        this.setNoActionTime(0);
        hoverTick(level);
        MinecraftServer server = level.getServer();

        // A body its character's state does not bind (see #isBound) is discarded: checked on the first
        // tick, then every VERIFY_INTERVAL ticks.
        if (!this.verifiedOnce || tickCount % VERIFY_INTERVAL == 0) {
            this.verifiedOnce = true;
            if (!isBound(server)) {
                LibWoverStory.C.LOG.debug(
                        "{} at {} is not the body of {}, discarding it",
                        getUUID(),
                        blockPosition(),
                        characterId().map(Identifier::toString).orElse("any character")
                );
                // The return skips all home, teleport and meeting work for a discarded body.
                discard();
                return;
            }
        }

        // Done once per spawn, on the first bound tick, because the character's state and
        // definition need the server. The order matters: the home is ensured before the definition
        // reads it for the radius.
        if (!homeChecked) {
            homeChecked = true;
            character().ifPresent(npc -> HomeLogic.ensureHome(this, level, npc, npc.state(server)));
            applyDefinition();
            refreshStroll(level);
        }

        character().ifPresent(npc -> HomeLogic.tick(this, level, npc, npc.state(server)));
        if (homeAge % 20 == 0) {
            refreshStroll(level);
            refreshVisibility();
        }

        // Teleports home wait while a conversation runs. The pending flag stays set, so the move
        // is tried again afterwards.
        if (isInConversation()) {
            // A conversation keeps the body awake.
            if (isSleeping()) stopSleeping();
        } else if (this.teleportHomePending && homeAge % 20 == 7) {
            // The offset of 7 keeps the teleport attempt off the tick where stroll and visibility
            // are refreshed.
            tryTeleportHome(level);
        }
        float heal = this.regeneration.tick(this.regenerationSettings, getHealth() < getMaxHealth());
        if (heal > 0) heal(heal);
        // Only a bound body records; see recordLastSeen.
        if (this.tickCount % LAST_SEEN_INTERVAL == 0) recordLastSeen(server);

        if (this.tickCount % MEET_INTERVAL == 0) {
            Meetings.meetNearby(this, level.players());
            StorySpeech.idle(this, level.players());
            FeelingParticles.tick(this, level.players());
            Gossip.exchangeNearby(this, level);
        }
    }

    /** Records the body's position as its character's last seen spot, if the body is bound. */
    protected void recordLastSeen(MinecraftServer server) {
        if (!isBound(server) || !(level() instanceof ServerLevel level)) return;

        character().ifPresent(npc -> npc.state(server).setLastSeen(level.dimension(), blockPosition()));
    }

    /** Records the last seen position when the body unloads with its chunk or player. */
    @Override
    public void onRemoval(Entity.RemovalReason reason) {
        // The spot is recorded only when the body unloads while alive. Deaths and downings record
        // their own spot. It is recorded before super.onRemoval.
        if ((reason == Entity.RemovalReason.UNLOADED_TO_CHUNK
             || reason == Entity.RemovalReason.UNLOADED_WITH_PLAYER)
            && !isDeadOrDying() && level() instanceof ServerLevel level) {
            recordLastSeen(level.getServer());
        }
        super.onRemoval(reason);
    }

    /**
     * A hurt blocks sleeping for 600 body ticks, restarts regeneration and makes the body speak; an
     * attributed player is charged with it while the body is bound.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        boolean hurt = super.hurtServer(level, source, amount);
        if (hurt) {
            // Recent damage blocks sleeping for 600 body ticks (30 s); see canSleepNow.
            this.sleepBlockedUntil = homeAge + 600;
            this.regeneration.damaged();
            ServerPlayer attacker = Offences.attributedPlayer(source);
            StorySpeech.hurt(this, attacker);

            // Only the character's bound body charges the attacker.
            if (attacker != null && !this.deathRecorded) {
                MinecraftServer server = level.getServer();
                Optional<NpcKey> npc = character();
                if (npc.isPresent() && isBound(server)) {
                    Offences.hurt(server, npc.get(), attacker);
                }
            }
        }
        return hurt;
    }

    /** Kills the body and, with it, the character for good (see {@link #die}). */
    public void killPermanently(ServerLevel level) {
        // The flag must be set before kill(), because die() reads it to choose permanent death
        // over a downing.
        this.permanentDeath = true;
        kill(level);
    }

    /**
     * A bound body's death: after {@link #killPermanently} the character dies for good and the death is
     * blamed; otherwise the body goes down ({@link #goDown}) instead of dying. Unbound bodies just die.
     */
    @Override
    public void die(DamageSource source) {
        // deathRecorded makes this run at most once per body, whether goDown, onBelowWorld or a
        // permanent kill came first. Unbound bodies skip all bookkeeping and die normally.
        if (!this.deathRecorded && level() instanceof ServerLevel level) {
            MinecraftServer server = level.getServer();
            // A twin's death must not be recorded: it is not the character's death.
            if (isBound(server)) {
                ServerPlayer cause = Blame.culprit(source, this);
                // "Unknown" means no culprit player, no causing entity, and not the generic kill
                // damage type. Only such deaths raise a suspicion of a hostile cause.
                boolean unknown = cause == null && source.getEntity() == null && !source.is(DamageTypes.GENERIC_KILL);
                if (this.permanentDeath) {
                    this.deathRecorded = true;
                    character().ifPresent(npc -> {
                        NpcState state = npc.state(server);
                        state.die(new NpcState.Death(
                                level.getGameTime(),
                                level.dimension(),
                                blockPosition(),
                                source.getMsgId()
                        ));
                        Blame.recordDowned(state, level.getGameTime());
                        if (cause != null) {
                            Offences.downed(server, npc, cause);
                        } else if (unknown) {
                            Blame.suspectDowned(server, state, level.dimension(), blockPosition());
                        }
                    });
                } else if (goDown(level, source.getMsgId(), cause, unknown)) {
                    // Returning before super.die means the body never runs the normal death path
                    // or drops loot. goDown has already discarded it.
                    return; // discarded: no death, no loot
                }
            }
        }
        // Reached for unbound bodies, permanent deaths, and when goDown declines (already
        // recorded, no character or not bound).
        super.die(source);
    }

    /** Falling out of the world downs a bound body instead of killing it, unless it is to die for good. */
    @Override
    protected void onBelowWorld() {
        // A body marked for permanent death falls through to the normal out-of-world handling. The
        // downing is charged to the last attacker, and with none it counts as suspected hostile.
        if (!this.permanentDeath
            && level() instanceof ServerLevel level
            && isBound(level.getServer())
            && goDown(level, "outOfWorld", Blame.lastHurtBy(this), true)) {
            return;
        }
        super.onBelowWorld();
    }

    /**
     * The body goes out without dying: the character records a downing ({@link NpcState#down}), the body is
     * discarded, the form logic and blame run, and the downing is announced. Returns false when there is
     * nothing to down (already recorded, no character, or not bound).
     */
    private boolean goDown(
            ServerLevel level,
            String cause,
            @Nullable ServerPlayer player,
            boolean suspectedHostile
    ) {
        MinecraftServer server = level.getServer();
        Optional<NpcKey> npc = character();
        if (this.deathRecorded || npc.isEmpty() || !isBound(server)) return false;

        // The flag is set before any other work, so a die or onBelowWorld triggered during the
        // steps below returns false instead of recording twice.
        this.deathRecorded = true;
        // Below the world's floor, the spot is recorded at the floor.
        BlockPos pos = new BlockPos(getBlockX(), Math.max(level.getMinY(), getBlockY()), getBlockZ());
        StoryFingerprints.touch(level);
        // The downing goes into the state before the body is discarded, so the form logic and
        // announcement after discard() see the character as down.
        npc.get().state(server).down(new NpcState.Death(level.getGameTime(), level.dimension(), pos, cause));
        Blame.recordDowned(npc.get().state(server), level.getGameTime());
        if (isSleeping()) stopSleeping();
        discard();
        FormLogic.onDowned(level, npc.get(), npc.get().state(server), pos);
        if (player != null) Offences.downed(server, npc.get(), player);
        else if (suspectedHostile) Blame.suspectDowned(server, npc.get().state(server), level.dimension(), pos);
        NpcLifecycle.announce(server, npc.get(), NpcLifecycle.Event.DOWNED, player);
        return true;
    }

    /**
     * Right-clicking a bound body: a busy note when it talks to somebody else, else a held invitation handed
     * over, or meeting, interaction events, a gift offer, the definition's dialog, its trades, or a line
     * saying it has nothing to say.
     */
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Only the main hand is handled, so one click is answered once.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (!(player instanceof ServerPlayer serverPlayer) || !(level() instanceof ServerLevel level)) {
            // The client cannot know the server's outcome: any body with a character id claims the
            // click, and others pass.
            return characterId().isPresent() ? InteractionResult.SUCCESS : InteractionResult.PASS;
        }

        MinecraftServer server = level.getServer();
        Optional<NpcKey> found = character();
        if (found.isEmpty() || !isBound(server)) return InteractionResult.PASS;
        NpcKey npc = found.get();

        // One conversation at a time: tell the player who the body is talking to.
        Optional<UUID> talking = Conversations.partner(npc.key().identifier());
        // The busy check goes by the character's id, so it covers a conversation held through any
        // of its bodies.
        if (talking.isPresent() && !talking.get().equals(serverPlayer.getUUID())) {
            ServerPlayer other = server.getPlayerList().getPlayer(talking.get());
            serverPlayer.sendOverlayMessage(Component.translatable(
                    "wover.story.npc.busy",
                    npc.name(),
                    other == null ? Component.empty() : other.getDisplayName()
            ));
            return InteractionResult.SUCCESS_SERVER;
        }

        // A held invitation is handed over to the character.
        ItemStack held = serverPlayer.getItemInHand(hand);
        if (Invitations.isInvitation(held)) {
            Invitations.invite(this, npc, serverPlayer, held);
            return InteractionResult.SUCCESS_SERVER;
        }

        // Meeting first, then the interaction events, then gifts, the dialog, trades and the fallback line.
        boolean answered = false;
        boolean meeting = Meetings.meet(serverPlayer, npc.key());
        if (meeting) answered = true;
        if (StoryTriggerEvents.npcInteract(serverPlayer, npc) > 0) answered = true;
        Optional<NpcDefinition> def = npc.get(level);
        // A gift offer comes before dialogs, but not on a meeting or during a dialog session.
        if (!meeting && def.isPresent()
            && !def.get().gifts().isEmpty()
            && StoryDialogs.session(serverPlayer.getUUID()).isEmpty()
            && Gifts.offer(this, serverPlayer, Optional.empty())) {
            return InteractionResult.SUCCESS_SERVER;
        }
        // The definition's own introduction.
        boolean dialog = false;
        if (def.isPresent()
            && def.get().introduction().isPresent()
            && StoryScreens.start(serverPlayer, List.of(), Optional.of(npc.key())).isPresent()) {
            answered = true;
            dialog = true;
        }
        // Trades open on a plain click when neither a dialog nor a meeting answered it.
        if (!dialog && !meeting
            && def.isPresent()
            && def.get().tradeOptions().openWhenIdle()
            && !def.get().trades().isEmpty()
            && StoryDialogs.session(serverPlayer.getUUID()).isEmpty()
            && Trading.open(serverPlayer, this, false) == Trading.Result.OPENED) return InteractionResult.SUCCESS_SERVER;

        // The fallback line is skipped when the definition's dialog opened.
        if (!dialog && StorySpeech.nothingToSay(this, serverPlayer)) answered = true;
        return answered ? InteractionResult.SUCCESS_SERVER : InteractionResult.PASS;
    }

    /** A story character never despawns. */
    public boolean removeWhenFarAway(double distanceSqr) {
        return false;
    }

    @Override
    public boolean isPersistenceRequired() {
        return true;
    }

    public boolean canBeLeashed() {
        return false;
    }

    protected boolean canRide(Entity vehicle) {
        return false;
    }

    public boolean wantsToPickUp(ServerLevel level, ItemStack itemStack) {
        return false;
    }

    /** Plays the player's hurt and death sounds. */
    @Nullable
    @Override
    protected SoundEvent getHurtSound(DamageSource damageSource) {
        return SoundEvents.PLAYER_HURT;
    }

    @Nullable
    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.PLAYER_DEATH;
    }

    // -- state -----------------------------------------------------------------------------------------------

    @Override
    protected void addAdditionalSaveData(ValueOutput tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("Character", entityData.get(DATA_CHARACTER));
        tag.putString("Model", entityData.get(DATA_MODEL));
        tag.putString("Texture", entityData.get(DATA_TEXTURE));
        tag.putString("Emissive", entityData.get(DATA_EMISSIVE));
        tag.putInt("SinceDamage", regeneration.sinceDamage());
        // Only the plain return request is saved. Migration flags, the deadline and the cached
        // spot start fresh after loading.
        if (teleportHomePending) tag.putBoolean("TeleportHome", true);
        if (!lastTeleport.isEmpty()) tag.putString("LastTeleport", lastTeleport);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput tag) {
        super.readAdditionalSaveData(tag);
        entityData.set(DATA_CHARACTER, tag.getStringOr("Character", ""));
        entityData.set(DATA_MODEL, tag.getStringOr("Model", ""));
        entityData.set(DATA_TEXTURE, tag.getStringOr("Texture", ""));
        entityData.set(DATA_EMISSIVE, tag.getStringOr("Emissive", ""));
        // Without a saved value, sinceDamage starts at 2^30 - 1, the same cap used for the failure
        // counter.
        this.regeneration.setSinceDamage(tag.getIntOr("SinceDamage", 1073741823));
        this.teleportHomePending = tag.getBooleanOr("TeleportHome", false);
        this.lastTeleport = tag.getStringOr("LastTeleport", "");
        // applyDefinition does nothing unless the level is a server level. serverTick applies the
        // definition again on its first bound tick.
        applyDefinition();
    }
}
