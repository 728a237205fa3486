package de.seltavel.wover.challenge.impl;

import com.mojang.serialization.Codec;

import de.seltavel.wover.challenge.api.ChallengeDefinition;
import de.seltavel.wover.challenge.api.ChallengeRegistry;
import de.seltavel.wover.entrypoint.LibWoverSets;
import de.seltavel.wover.item.impl.ball.BallEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BasePressurePlateBlock;
import net.minecraft.world.level.block.TargetBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Runs one challenge: finds a player starting it, hands out the balls, counts the hits and
 * pays out the reward items that the score reached.
 * <p>
 * Everything here runs on the server.
 */
public class ChallengeControllerBlockEntity extends BlockEntity {
    /// Checking for a starting player walks what is nearby, so this only runs on this cadence
    /// instead of once a tick.
    private static final int LOOK_EVERY = 4;
    /// A pause after a run before a new run can start.
    private static final int REST_TICKS = 20 * 3;
    /// When the challenge ends a run on leaving, the player may be off the platform this long.
    private static final int OFF_TICKS = 20;
    /// How far beyond the plate range the player may go before the run ends.
    private static final int LEAVE_RANGE = 64;
    /// The radius around the controller in which the balls of an ended run are removed.
    private static final int BALL_RANGE = 64;

    /// Stores the paid tiers as `player -> the tier points awarded`.
    private static final Codec<Map<UUID, List<Integer>>> REWARDED_CODEC = Codec.unboundedMap(
            UUIDUtil.STRING_CODEC, Codec.INT.listOf()
    );

    /// Challenge ids that were already reported as missing, so each one is logged only once.
    private static final Set<Identifier> REPORTED = new HashSet<>();

    /// The tier points already paid out to each player at this controller. Saved with the block entity.
    private final Map<UUID, Set<Integer>> rewarded = new HashMap<>();
    /// Players who stood on the platform at the last look; only a newly arriving player starts a run.
    private final Set<UUID> onPlate = new HashSet<>();
    @Nullable
    private Run run;
    /**
     * Ticks left of the pause after a run. It only counts down while no run is going, so the next
     * start waits REST_TICKS after the end.
     */
    private int rest;

    /// The running challenge. Not saved.
    private static final class Run {
        final UUID player;
        final ChallengeDefinition challenge;
        final int total;
        int ticksLeft;
        int score;
        int hits;
        /// Supplied balls that went into the inventory; they are taken back at the end.
        int supplied;
        /// How many ticks the player has been off the platform. Zero while they are on it.
        int off;
        @Nullable
        ServerBossEvent bar;

        Run(UUID player, ChallengeDefinition challenge) {
            this.player = player;
            this.challenge = challenge;
            // The duration is in seconds and is turned into ticks, e.g. 30 gives 600.
            this.total = challenge.duration() * 20;
            this.ticksLeft = total;
        }
    }

    public ChallengeControllerBlockEntity(BlockPos pos, BlockState state) {
        super(ChallengeBlocks.CONTROLLER_ENTITY, pos, state);
    }

    public boolean isRunning() {
        return run != null;
    }

    /// The score of the running challenge, or `0` when nothing is running.
    public int score() {
        return run == null ? 0 : run.score;
    }

    public int ticksLeft() {
        return run == null ? 0 : run.ticksLeft;
    }

    /// The tier points this player was already paid here.
    public Set<Integer> rewarded(Player player) {
        // A copy, so callers cannot change the saved tiers.
        return Set.copyOf(rewarded.getOrDefault(player.getUUID(), Set.of()));
    }

    /// The challenge the block runs, or nothing when the registry does not know it. The missing id
    /// is reported once.
    public Optional<ChallengeDefinition> challenge() {
        if (level == null || !(getBlockState().getBlock() instanceof ChallengeControllerBlock block)) {
            return Optional.empty();
        }

        Optional<ChallengeDefinition> found = ChallengeRegistry.get(level, block.challenge());

        // REPORTED is static and shared by all controllers, so each missing id is logged only
        // once, whichever controller finds it.
        if (found.isEmpty() && REPORTED.add(block.challenge())) {
            LibWoverSets.C.LOG.warn("The challenge " + block.challenge() + " of the controller "
                    + getBlockState().getBlock() + " is missing; the controller does nothing");
        }

        return found;
    }

    /// Called from the {@link ChallengeControllerBlock#getTicker ticker} on the server only.
    public void serverTick(ServerLevel level) {
        // While a run is going, nobody is looked for and the rest pause does not count down.
        if (run != null) {
            tickRun(level, run);
            return;
        }

        if (rest > 0) rest--;

        if (level.getGameTime() % LOOK_EVERY != 0) return;

        Optional<ChallengeDefinition> challenge = challenge();
        if (challenge.isEmpty()) return;

        //Everyone who is on the platform now; only a player who was not on it at the last look
        //starts a run.
        Set<UUID> now = new HashSet<>();
        Player starter = null;
        int range = challenge.get().plateRange();

        // The search box is at least one block, so a player standing on the controller is found
        // even with a plate range of 0.
        for (Player player : level.getEntitiesOfClass(Player.class, new AABB(worldPosition).inflate(Math.max(1, range)))) {
            if (player.isSpectator() || !stands(player, range)) continue;

            now.add(player.getUUID());
            // Only the first newly arriving player starts a run. Others who arrived at the same
            // look are now on the plate and must step off and back on.
            if (starter == null && !onPlate.contains(player.getUUID())) starter = player;
        }

        // This is updated during the rest pause too. A player who arrives while resting does not
        // start a run when the pause ends; they must step off and back on.
        onPlate.clear();
        onPlate.addAll(now);

        if (starter != null && rest <= 0) start(level, starter, challenge.get());
    }

    /// Whether the player stands directly on the controller, or on a pressure plate within the
    /// plate range around it.
    private boolean stands(Player player, int plateRange) {
        BlockPos feet = player.blockPosition();

        // Standing on the controller itself counts whatever the plate range is.
        if (feet.equals(worldPosition.above())) return true;

        // A plate range of 0 allows only the controller itself. Otherwise the feet block must be a
        // pressure plate and the player must be inside the range box.
        return plateRange > 0
                && player.level().getBlockState(feet).getBlock() instanceof BasePressurePlateBlock
                && new AABB(worldPosition).inflate(plateRange).contains(player.position());
    }

    /// Whether a ball tossed by this player counts for the running challenge.
    public boolean counts(Player player) {
        // Unless tossAnywhere is set, the thrower must be standing on the platform at the moment
        // of the toss.
        return run != null
                && run.player.equals(player.getUUID())
                && (run.challenge.tossAnywhere() || stands(player, run.challenge.plateRange()));
    }

    private void start(ServerLevel level, Player player, ChallengeDefinition challenge) {
        Run started = new Run(player.getUUID(), challenge);
        // The run is set before registering, so a toss handled by ChallengeRuns already sees it
        // through counts().
        run = started;
        //Register the run so that balls tossed by this player are tied to this controller.
        ChallengeRuns.started(started.player, this);

        challenge.supply().ifPresent(supply -> {
            ItemStack balls = new ItemStack(supply.item(), supply.count());
            player.getInventory().add(balls);
            // Only the part that fit into the inventory is counted, e.g. 16 supplied with 4 left
            // over gives 12. Only this count is taken back later.
            started.supplied = supply.count() - balls.getCount();
        });

        // The bar is only shown to a ServerPlayer. Other runs have no bar.
        if (player instanceof ServerPlayer serverPlayer) {
            started.bar = new ServerBossEvent(
                    UUID.randomUUID(),
                    barText(started),
                    BossEvent.BossBarColor.YELLOW,
                    BossEvent.BossBarOverlay.PROGRESS
            );
            started.bar.addPlayer(serverPlayer);
        }

        level.playSound(null, worldPosition, SoundEvents.TRIAL_SPAWNER_DETECT_PLAYER, SoundSource.BLOCKS, 1, 1);

        signalChanged(level);
    }

    private static Component barText(Run run) {
        // Seconds are rounded up, so 39 ticks show as 2.
        return Component.translatable("wover.challenge.bar", run.score, Mth.ceil(run.ticksLeft / 20.0));
    }

    private void tickRun(ServerLevel level, Run run) {
        // Decremented first, so a run lasts exactly total ticks.
        run.ticksLeft--;

        Player player = level.getPlayerByUUID(run.player);
        boolean gone = player == null
                || !player.isAlive()
                || player.distanceToSqr(Vec3.atCenterOf(worldPosition)) > Mth.square(run.challenge.plateRange() + LEAVE_RANGE);

        // Off keeps counting while the player is gone and resets to 0 on any tick they stand on
        // the platform.
        run.off = !gone && stands(player, run.challenge.plateRange()) ? 0 : run.off + 1;

        // A player who is gone is never paid. Running out of time or leaving the platform does
        // pay.
        if (run.ticksLeft <= 0 || gone || (run.challenge.leavingEndsRun() && run.off > OFF_TICKS)) {
            end(level, player, !gone);
            return;
        }

        if (run.bar != null) {
            run.bar.setProgress(run.ticksLeft / (float) run.total);
            // Progress updates every tick, but the text only once a second.
            if (run.ticksLeft % 20 == 0) run.bar.setName(barText(run));
        }
    }

    /// Scores a hit of the given ball when it was thrown by the running player; `true` when the hit
    /// counted.
    public boolean score(ServerLevel level, BallEntity ball, BlockPos pos, BlockState state, int power) {
        if (run == null || !run.player.equals(ball.thrower())) return false;

        int points = run.challenge.points().of(state);
        if (points <= 0) return false;

        if (run.challenge.scaleByAccuracy() && state.getBlock() instanceof TargetBlock && power > 0) {
            // A weak target hit scales the points by power/15 and never drops below 1, e.g. 10
            // points at power 7 give 5.
            points = Math.max(1, Mth.ceil(points * power / 15.0));
        }

        run.score += points;
        run.hits++;
        if (run.bar != null) run.bar.setName(barText(run));

        level.playSound(null, pos, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 0.8f, 0.9f + Math
                .min(points, 10) * 0.06f);
        level.sendParticles(
                ParticleTypes.HAPPY_VILLAGER,
                pos.getX() + 0.5,
                pos.getY() + 0.5,
                pos.getZ() + 0.5,
                8,
                0.4,
                0.4,
                0.4,
                0
        );

        return true;
    }

    /// Ends the run, takes back the supplied balls and, when `pay` is set, drops the rewards of the
    /// tiers the player reached for the first time here.
    private void end(ServerLevel level, @Nullable Player player, boolean pay) {
        Run ended = this.run;
        if (ended == null) return;

        // Cleared first, so a second call returns at the null check above.
        this.run = null;
        this.rest = REST_TICKS;

        ChallengeRuns.ended(ended.player, this);

        if (ended.bar != null) ended.bar.removeAllPlayers();

        //The balls still flying for this controller are removed.
        for (BallEntity ball : level.getEntitiesOfClass(BallEntity.class, new AABB(worldPosition).inflate(BALL_RANGE),
                b -> worldPosition.equals(b.challenge())
        )) {
            ball.discard();
        }

        // Takes back at most the supplied count of matching items, crafting grid included. It
        // takes fewer if the player no longer has them.
        if (player != null && ended.supplied > 0) {
            ended.challenge
                    .supply()
                    .ifPresent(supply -> player.getInventory().clearOrCountMatchingItems(
                            stack -> stack.is(supply.item()),
                            false,
                            ended.supplied,
                            player.inventoryMenu.getCraftSlots()
                    ));
        }

        List<ChallengeDefinition.Tier> paid = new ArrayList<>();
        if (pay && player != null) {
            Set<Integer> had = rewarded.computeIfAbsent(ended.player, id -> new HashSet<>());

            for (ChallengeDefinition.Tier tier : ended.challenge.reached(ended.score)) {
                // Tiers are paid once per player per controller and keyed by their points, so two
                // tiers with equal points pay only once.
                if (!had.add(tier.points())) continue;

                paid.add(tier);

                ItemEntity reward = new ItemEntity(
                        level,
                        worldPosition.getX() + 0.5,
                        worldPosition.getY() + 1.1,
                        worldPosition.getZ() + 0.5,
                        tier.stack()
                );
                Vec3 to = player.position().subtract(reward.position()).horizontal();
                // Pushes the reward 0.12 toward the player horizontally. When the player is right
                // above the drop, the zero vector is not normalized.
                Vec3 push = to.lengthSqr() < 1.0E-4 ? Vec3.ZERO : to.normalize().scale(0.12);
                reward.setDeltaMovement(push.x, 0.25, push.z);
                reward.setDefaultPickUpDelay();
                level.addFreshEntity(reward);
            }

            //Remember nothing that did not happen.
            if (had.isEmpty()) rewarded.remove(ended.player);

            player.sendOverlayMessage(Component.translatable(
                    paid.isEmpty() ? "wover.challenge.over" : "wover.challenge.won",
                    ended.score
            ));
        }

        level.playSound(
                null,
                worldPosition,
                paid.isEmpty() ? SoundEvents.VAULT_DEACTIVATE : SoundEvents.TRIAL_SPAWNER_EJECT_ITEM,
                SoundSource.BLOCKS,
                1,
                1
        );

        // Marks the block entity changed so the updated rewarded map is saved.
        setChanged();
        signalChanged(level);
    }

    private void signalChanged(ServerLevel level) {
        //Neighbours are updated so the redstone signal follows the run state.
        level.updateNeighborsAt(worldPosition, getBlockState().getBlock(), null);
    }

    @Override
    public void setRemoved() {
        //A running run is dropped without paying out.
        if (run != null) {
            // Without this, ChallengeRuns would keep pointing the player at this removed
            // controller.
            ChallengeRuns.ended(run.player, this);
            if (run.bar != null) run.bar.removeAllPlayers();
            run = null;
        }
        super.setRemoved();
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // An empty map writes no key. Loading clears first, so a missing key gives an empty map.
        if (rewarded.isEmpty()) return;

        Map<UUID, List<Integer>> out = new HashMap<>();
        // Sorted so the same tiers always save as the same list.
        rewarded.forEach((player, tiers) -> out.put(player, tiers.stream().sorted().toList()));
        output.store("rewarded", REWARDED_CODEC, out);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        rewarded.clear();
        input.read("rewarded", REWARDED_CODEC).ifPresent(in -> in.forEach((player, tiers) -> rewarded.put(
                player,
                new HashSet<>(tiers)
        )));
    }
}
