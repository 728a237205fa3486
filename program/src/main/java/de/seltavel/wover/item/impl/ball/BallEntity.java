package de.seltavel.wover.item.impl.ball;

import de.seltavel.wover.challenge.impl.ChallengeRuns;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.TargetBlock;
import net.minecraft.world.level.block.piston.PistonMovingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

/**
 * A ball in the world. Bounces off blocks, gets shoved around by anything
 * that walks into it, and can be kicked by a player.
 */
public class BallEntity extends Entity {
    /**
     * The item is synced so the client knows the ball's size and settings as well as the server.
     */
    private static final EntityDataAccessor<ItemStack> DATA_ITEM =
            SynchedEntityData.defineId(BallEntity.class, EntityDataSerializers.ITEM_STACK);

    /** How strongly a walking thing shoves the ball, before mass is weighed in. */
    private static final double PUSH_SCALE = 1.6;
    /** Nothing walking can shove the ball faster than this. */
    private static final double MAX_PUSH = 0.6;
    /** The slowest approach towards a mob that counts as a bounce. */
    private static final double MOB_BOUNCE_SPEED = 0.05;
    /** The steepest angle a kick can send the ball upward. */
    private static final double MAX_UP_ANGLE = Math.toRadians(75);
    /** The steepest angle a kick can send the ball downward. */
    private static final double MAX_DOWN_ANGLE = Math.toRadians(50);
    /** Upper limit for the speed of a kick or a piston launch. */
    private static final double MAX_KICK_SPEED = 2.5;
    /** How far above level a sideways piston push launches the ball. */
    private static final double PISTON_LIFT_ANGLE = Math.toRadians(40);
    /** The slowest impact that is checked against the block it hit. */
    private static final double TARGET_SPEED = 0.1;
    /** How many ticks a target block stays powered after a hit. */
    private static final int TARGET_TICKS = 8;
    /** The slowest bounce worth making a sound over. */
    private static final double SOUND_SPEED = 0.12;

    /**
     * Ticks left before another bounce sound may play. Set to 4 by impactSound.
     */
    private int soundCooldown;

    /** Who tossed it last. */
    @Nullable
    private UUID thrower;
    /** Position of the controller of the challenge this ball belongs to, if any. */
    @Nullable
    private BlockPos challenge;
    /** True once the current challenge counted this ball. */
    private boolean scored;

    /** Current and previous roll rotation of the ball, for rendering. */
    public final Quaternionf roll = new Quaternionf();
    public final Quaternionf rollO = new Quaternionf();

    public BallEntity(EntityType<? extends BallEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder entityData) {
        entityData.define(DATA_ITEM, ItemStack.EMPTY);
    }

    public ItemStack getItem() {
        return entityData.get(DATA_ITEM);
    }

    public void setItem(ItemStack stack) {
        // Holds exactly one ball whatever the count passed in. The size comes from the item's
        // settings, so the box is recomputed.
        entityData.set(DATA_ITEM, stack.copyWithCount(1));
        refreshDimensions();
    }

    @Nullable
    public UUID thrower() {
        return thrower;
    }

    public void setThrower(@Nullable Player by) {
        thrower = by == null ? null : by.getUUID();
    }

    @Nullable
    public BlockPos challenge() {
        return challenge;
    }

    public void setChallenge(@Nullable BlockPos controller) {
        challenge = controller;
        scored = false;
    }

    public BallSettings settings() {
        // An empty stack or any item that is not a ball uses the default settings.
        return getItem().getItem() instanceof BallItem ball ? ball.settings() : BallSettings.DEFAULT;
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        super.onSyncedDataUpdated(accessor);
        // The item can reach the client after spawn, so the box is resized once it arrives.
        if (DATA_ITEM.equals(accessor)) refreshDimensions();
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        float width = settings().width();
        return EntityDimensions.fixed(width, width);
    }

    @Override
    protected double getDefaultGravity() {
        return 0.04;
    }

    protected double getEntityBounciness() {
        return settings().bounciness();
    }

    /** A piston moving the ball launches it along the push, at least as fast as the settings allow. */
    @Override
    public void move(MoverType type, Vec3 delta) {
        super.move(type, delta);
        // Only piston moves launch the ball. Tiny deltas are skipped so normalize never sees a
        // near-zero vector.
        if (type != MoverType.PISTON || delta.lengthSqr() < 1.0E-8) return;

        Vec3 push = delta.normalize();
        BallSettings settings = settings();
        // For example, pistonPower 1.2 and mass 2 give 0.6. The result is capped at 2.5.
        double want = Math.min(MAX_KICK_SPEED, settings.pistonPower() / settings.mass());
        if (want <= 0.0) return;

        Vec3 way = pistonLaunchWay(push, offPusher(push), settings.pistonSpread());
        Vec3 speed = getDeltaMovement();
        // Only the part of the speed along the launch way is topped up. A ball already faster that
        // way keeps its speed, and its other motion stays.
        double along = speed.dot(way);
        if (along < want) {
            setDeltaMovement(speed.add(way.scale(want - along)));
            needsSync = true;
        }
    }

    /** How far the ball's centre sits off the nearest moving piston block, across the push. */
    private Vec3 offPusher(Vec3 push) {
        Vec3 centre = getBoundingBox().getCenter();
        @Nullable Vec3 best = null;
        // The box is shifted 0.3 back against the push so it reaches the moving piston block
        // behind the ball.
        for (BlockPos pos : BlockPos.betweenClosed(getBoundingBox().move(push.scale(-0.3)))) {
            if (!(level().getBlockEntity(pos) instanceof PistonMovingBlockEntity)) continue;
            Vec3 off = centre.subtract(Vec3.atCenterOf(pos));
            // Drops the part of the offset along the push, leaving it perpendicular to the push.
            Vec3 across = off.subtract(push.scale(off.dot(push)));
            if (best == null || across.lengthSqr() < best.lengthSqr()) best = across;
        }
        // With no moving piston found the offset is zero, so the launch goes straight along the
        // base way.
        return best == null ? Vec3.ZERO : best;
    }

    /**
     * The way a piston launches the ball: sideways pushes get lifted, and a ball
     * hit off its centre is turned aside, up to {@code spread} degrees.
     */
    public static Vec3 pistonLaunchWay(Vec3 push, Vec3 off, double spread) {
        // The push is a unit vector, so a horizontal push has y near 0 and an up or down push has
        // |y| near 1.
        boolean sideways = Math.abs(push.y) < 0.5;
        // Tilts a level push up by 40 degrees (cos 0.766, sin 0.643). It stays unit length.
        Vec3 base = sideways ? push.scale(Math.cos(PISTON_LIFT_ANGLE)).add(0.0, Math.sin(PISTON_LIFT_ANGLE), 0.0) : push;
        Vec3 across = sideways ? off.horizontal() : off;
        double out = across.length();
        if (out < 1.0 / 6.0 || spread <= 0.0) return base;
        double side = Math.toRadians(Mth.lerp(Mth.clamp((out - 1.0 / 6.0) * 3.0, 0.0, 1.0), spread * 0.25, spread));
        // The offset is perpendicular to the base way, so the result stays unit length. For
        // example, spread 20 and offset 1/3 give t = 0.5 and a turn of 12.5 degrees.
        return base.scale(Math.cos(side)).add(across.scale(Math.sin(side) / out));
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public @Nullable ItemStack getPickResult() {
        return getItem().copy();
    }

    @Override
    public void tick() {
        // An empty ball has no size or settings to act on, so it is removed before any ticking.
        if (getItem().isEmpty()) {
            discard();
            return;
        }
        super.tick();
        // super.tick can remove the ball, and then nothing below should run.
        if (isRemoved()) return;

        BallSettings settings = settings();
        // The old position is taken before this tick's own move, so turn() rolls by exactly this
        // tick's distance.
        xo = getX();
        yo = getY();
        zo = getZ();

        Vec3 before = getDeltaMovement();

        // Gravity, or drag and a slight upward drift in water.
        if (isInWater() && getFluidHeight(FluidTags.WATER) > 0.1) {
            // In water there is no gravity. A slow ball drifts up by 0.005 per tick until it rises
            // at 0.06.
            setDeltaMovement(
                    before.x * 0.95,
                    before.y + (before.y < 0.06 ? 0.005 : 0.0),
                    before.z * 0.95
            );
        } else {
            applyGravity();
        }

        // Taken before move, which cuts blocked components. Impact checks need the speed the ball
        // hit with.
        Vec3 moving = getDeltaMovement();
        Vec3 centreBefore = getBoundingBox().getCenter();

        move(MoverType.SELF, moving);

        applyEffectsFromBlocks();

        // A landing counts only above 0.12 per tick downward, so a ball resting or rolling on the
        // ground does not trigger every tick.
        if (horizontalCollision || (verticalCollisionBelow && -moving.y > 0.12)) {
            impactSound(settings, moving.length());
            if (level() instanceof ServerLevel server && moving.length() > 0.1) {
                hitBlock(server, settings, centreBefore, moving);
            }
        }

        // Rolling friction on the ground, scaled by how slippery the block is;
        // air drag otherwise.
        Vec3 after = getDeltaMovement();
        if (onGround()) {
            float blockFriction = level().getBlockState(getBlockPosBelowThatAffectsMyMovement()).getBlock().getFriction();
            // A default block (friction 0.6) gives slip 1 and ice (0.98) gives 0.05. For example,
            // friction 0.1 keeps 0.9 per tick on stone and 0.995 on ice.
            double slip = Mth.clamp((1.0 - blockFriction) / 0.4, 0.0, 2.5);
            // Clamped at 0 so high friction stops the ball instead of reversing it.
            double keep = Math.max(0.0, 1.0 - settings.friction() * slip);
            after = after.multiply(keep, 1.0, keep);
            // Below about 0.003 per tick the ball stops, so it does not creep forever.
            if (after.horizontalDistanceSqr() < 1.0E-5) {
                after = new Vec3(0.0, after.y, 0.0);
            }
        } else {
            after = after.scale(0.98);
        }
        setDeltaMovement(after);

        if (!(level() instanceof ServerLevel)) {
            // The client turns the ball by the distance it moved.
            turn(settings, new Vec3(getX() - xo, 0.0, getZ() - zo));
        } else {
            collideWithLiving(settings);

            // Tell the client about big changes in motion.
            if (getDeltaMovement().subtract(before).lengthSqr() > 0.01) needsSync = true;
        }

        needsSync |= updateFluidInteraction();

        if (soundCooldown > 0) soundCooldown--;
    }

    /** Powers a target block it just bounced off, and tells the running challenge. */
    private void hitBlock(ServerLevel level, BallSettings settings, Vec3 from, Vec3 moving) {
        // The ray runs from the old centre past the move by half a width plus 0.1. The centre
        // stops that far short of the surface the edge touched.
        Vec3 to = from.add(moving).add(moving.normalize().scale(settings.width() * 0.5 + 0.1));
        BlockHitResult hit = level.clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.getType() != HitResult.Type.BLOCK) return;

        BlockPos pos = hit.getBlockPos();
        BlockState state = level.getBlockState(pos);
        int power = 0;

        if (state.getBlock() instanceof TargetBlock) {
            // Full strength dead centre, weaker towards the edge.
            Vec3 at = hit.getLocation();
            // The larger distance from the face centre along the two in-face axes: 0 at the
            // centre, 0.5 at an edge.
            double off = switch (hit.getDirection().getAxis()) {
                case X -> Math.max(Math.abs(Mth.frac(at.y) - 0.5), Math.abs(Mth.frac(at.z) - 0.5));
                case Y -> Math.max(Math.abs(Mth.frac(at.x) - 0.5), Math.abs(Mth.frac(at.z) - 0.5));
                case Z -> Math.max(Math.abs(Mth.frac(at.x) - 0.5), Math.abs(Mth.frac(at.y) - 0.5));
            };
            // Off 0 gives 15, off 0.25 gives 8, and off 0.5 gives 0, raised to 1 so any hit powers
            // the block.
            power = Math.max(1, Mth.ceil(15 * Mth.clamp((0.5 - off) / 0.5, 0.0, 1.0)));

            // Only a fresh press sets the power; while the block is still powered,
            // further bounces leave it alone.
            if (!level.getBlockTicks().hasScheduledTick(pos, state.getBlock())) {
                level.setBlock(pos, state.setValue(BlockStateProperties.POWER, power), Block.UPDATE_ALL);
                level.scheduleTick(pos, state.getBlock(), TARGET_TICKS);
            }
        }

        // The score latches once true. Only setChallenge resets it. Power is 0 for any block that
        // is not a target.
        if (challenge != null && !scored) {
            scored = ChallengeRuns.hit(level, this, pos, state, power);
        }
    }

    /** Rolls the ball along the way it was moved, rotating around the perpendicular. */
    private void turn(BallSettings settings, Vec3 rolled) {
        rollO.set(roll);
        double distance = rolled.length();
        if (!onGround() || distance < 1.0E-4) return;
        // Angle is distance over radius. Width 0.5 moved 0.25 gives 1 radian.
        float angle = (float) (distance / (settings.width() * 0.5));
        // The axis (z, 0, -x) is level and perpendicular to the roll. premul rotates in world
        // space.
        roll.premul(new Quaternionf().rotateAxis(
                angle, (float) (rolled.z / distance), 0.0f, (float) (-rolled.x / distance)
        ));
    }

    /** Balls bounce off, and get pushed along by, living things touching them. */
    private void collideWithLiving(BallSettings settings) {
        // Inflated by 0.05 so things just touching count, not only overlapping ones.
        for (Entity other : level().getEntities(this, getBoundingBox().inflate(0.05), EntitySelector.NO_SPECTATORS)) {
            if (!(other instanceof LivingEntity living) || !other.isAlive()) continue;

            Vec3 away = position().subtract(other.position()).horizontal();
            // With centres on top of each other, a random level direction avoids normalizing zero.
            if (away.lengthSqr() < 1.0E-6) away = new Vec3(random.nextDouble() - 0.5, 0.0, random.nextDouble() - 0.5);
            away = away.normalize();

            Vec3 motion = getDeltaMovement();
            double into = -motion.horizontal().dot(away);
            if (into > 0.05) {
                // Bounce off the entity, and shove anything but players a bit the other way.
                motion = motion.add(away.scale(into * (1.0 + settings.bounciness())));
                // Mass counts at most 4 for shoving the entity.
                double shove = into * 0.3 * Math.min(settings.mass(), 4.0);
                if (!(living instanceof Player)) living.push(-away.x * shove, 0.0, -away.z * shove);
                impactSound(settings, into);
            }

            // Carry the ball along with the entity's walking speed, scaled down by
            // mass; a fast push on the ground also hops it a little.
            Vec3 walk = other instanceof Player player ? player.getKnownSpeed() : other.getDeltaMovement();
            // Clamped at 0 so walking away never pulls the ball. For example, 0.3 towards it at
            // mass 1 gives 0.48, and the cap is 0.6.
            double want = Mth.clamp(walk.horizontal().dot(away) * PUSH_SCALE / settings.mass(), 0.0, MAX_PUSH);
            double along = motion.horizontal().dot(away);
            if (want > along) {
                motion = motion.add(away.scale(want - along));
                if (onGround() && want > 0.2) {
                    motion = motion.add(0.0, 0.08 / settings.mass(), 0.0);
                }
                impactSound(settings, want);
            }

            // Set per entity, so several entities touching the ball act on it in turn.
            setDeltaMovement(motion);
        }
    }

    private void impactSound(BallSettings settings, double speed) {
        // Server only. Volume is speed times 2, clamped to 0.2..1, so speed 0.3 gives 0.6.
        if (speed < SOUND_SPEED || soundCooldown > 0 || level().isClientSide()) return;
        soundCooldown = 4;
        playSound(settings.bounce(), (float) Mth.clamp(speed * 2.0, 0.2, 1.0), 0.9f + random.nextFloat() * 0.3f);
    }

    /**
     * A kick from a player. Where on the ball the kick lands decides the way it goes:
     * kick the lower part for a lob, the upper part to drive it down, near the middle
     * it leaves almost level, and kicking a side sends it off the other way.
     */
    public void kick(Player player) {
        BallSettings settings = settings();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        Vec3 flat = look.horizontal();
        // Looking straight down uses the direction from the player to the ball. If the ball is
        // directly below, flat is zero and the kick is only up or down.
        if (flat.lengthSqr() < 1.0E-4) flat = position().subtract(player.position()).horizontal();
        flat = flat.lengthSqr() < 1.0E-4 ? Vec3.ZERO : flat.normalize();
        Vec3 right = new Vec3(-flat.z, 0.0, flat.x);

        // Where the crosshair crosses the ball, falling back to a slightly larger
        // box, and then to the centre.
        Vec3 centre = getBoundingBox().getCenter();
        double reach = eye.distanceTo(centre) + getBbWidth() * 2;
        Vec3 end = eye.add(look.scale(reach));
        Vec3 hit = getBoundingBox().clip(eye, end)
                .or(() -> getBoundingBox().inflate(0.05).clip(eye, end))
                .orElse(centre);

        double height = Mth.clamp((hit.y - getY()) / getBbHeight(), 0.0, 1.0);
        // 0.5 at the centre. A hit right of centre gives more than 0.5 and sends the ball left.
        double across = Mth.clamp(0.5 + hit.subtract(centre).dot(right) / getBbWidth(), 0.0, 1.0);

        // Looking up adds half the view angle on top, within the limits.
        double lookUp = Math.max(0.0, Math.asin(Mth.clamp(look.y, -1.0, 1.0)));
        // For example, a middle kick (8 degrees) looking up 30 degrees gives 23 degrees.
        double angle = Mth.clamp(launchAngle(height) + lookUp * 0.5, -MAX_DOWN_ANGLE, MAX_UP_ANGLE);
        double side = sideAngle(across);
        Vec3 way = flat.scale(Math.cos(side)).add(right.scale(Math.sin(side)));

        // A full swing gives 1 and a fresh swing gives 0.25. Sprinting lifts that to at most 1.4.
        float strength = 0.25f + 0.75f * player.getAttackStrengthScale(0.5f);
        if (player.isSprinting()) strength += 0.4f;
        // Strength 1.4, factor 1 and mass 1 give 0.84 per tick.
        double speed = Math.min(MAX_KICK_SPEED, 0.6 * strength * settings.strengthFactor(player) / settings.mass());
        double forward = Math.cos(angle) * speed;
        double up = Math.sin(angle) * speed;

        // Keeps a bit of its old motion, but none of any fall.
        Vec3 motion = getDeltaMovement().scale(0.3);
        setDeltaMovement(motion.x + way.x * forward, Math.max(motion.y, 0.0) + up, motion.z + way.z * forward);
        needsSync = true;
        playSound(settings.hit(), 0.8f, 0.9f + random.nextFloat() * 0.3f);
        gameEvent(GameEvent.ENTITY_ACTION, player);
    }

    /** Launch angle for where, from bottom (0) to top (1), the ball was kicked. */
    static double launchAngle(double height) {
        // Height 0 gives 70 degrees and just under 1/3 gives 30. Height 1 gives -40 and just over
        // 2/3 gives 0. The middle third is a flat 8.
        if (height < 1.0 / 3.0) return Math.toRadians(Mth.lerp((1.0 / 3.0 - height) * 3.0, 30.0, 70.0));
        if (height > 2.0 / 3.0) return Math.toRadians(Mth.lerp((height - 2.0 / 3.0) * 3.0, 0.0, -40.0));
        return Math.toRadians(8.0);
    }

    static double sideAngle(double across) {
        // 10 to 40 degrees in the outer thirds, turning away from the side that was hit, and 0 in
        // the middle.
        if (across < 1.0 / 3.0) return Math.toRadians(Mth.lerp((1.0 / 3.0 - across) * 3.0, 10.0, 40.0));
        if (across > 2.0 / 3.0) return -Math.toRadians(Mth.lerp((across - 2.0 / 3.0) * 3.0, 10.0, 40.0));
        return 0.0;
    }

    @Override
    public boolean skipAttackInteraction(Entity source) {
        // Returning true stops the usual attack handling, so a player hit always becomes a kick,
        // on the server.
        if (source instanceof Player player && level() instanceof ServerLevel) kick(player);
        return true;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        if (isRemoved() || isInvulnerableToBase(source) || !getItem().canBeHurtBy(source)) return false;

        // Fire destroys the ball with no drop. An explosion drops it as an item.
        if (source.is(DamageTypeTags.IS_FIRE)) {
            playSound(SoundEvents.GENERIC_BURN, 0.4f, 2.0f + random.nextFloat() * 0.4f);
            discard();
            return true;
        }
        if (source.is(DamageTypeTags.IS_EXPLOSION)) {
            spawnAtLocation(level, getItem().copy());
            discard();
            return true;
        }

        // Projectiles and other non-living things push the ball along the way they flew
        Entity direct = source.getDirectEntity();
        if (direct != null && !(direct instanceof LivingEntity)) {
            Vec3 push = direct.getDeltaMovement().horizontal();
            if (push.lengthSqr() > 1.0E-4) {
                // 0.3 along the flight and 0.15 up, divided by mass.
                addDeltaMovement(push.normalize().scale(0.3).add(0.0, 0.15, 0.0)
                        .scale(1.0 / settings().mass()));
                needsSync = true;
                playSound(settings().hit(), 0.6f, 1.0f);
                return true;
            }
        }
        return false;
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        // The client reports success right away. The pickup itself happens on the server.
        if (!(level() instanceof ServerLevel)) return InteractionResult.SUCCESS;

        ItemStack stack = getItem().copy();
        // A player with infinite materials who already has one gets no copy. Otherwise a full
        // inventory drops the ball at its spot.
        if (!player.hasInfiniteMaterials() || !player.getInventory().contains(stack)) {
            if (!player.getInventory().add(stack)) spawnAtLocation((ServerLevel) level(), stack);
        }
        playSound(SoundEvents.ITEM_PICKUP, 0.3f, 1.2f);
        gameEvent(GameEvent.ENTITY_INTERACT, player);
        discard();
        return InteractionResult.SUCCESS_SERVER;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // An empty item is not stored. It then loads as empty and tick removes the ball.
        if (!getItem().isEmpty()) output.store("item", ItemStack.CODEC, getItem());
        output.storeNullable("thrower", UUIDUtil.CODEC, thrower);
        output.storeNullable("challenge", BlockPos.CODEC, challenge);
        // Only true is written. A missing key reads as false.
        if (scored) output.putBoolean("scored", true);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // Loaded through setItem so the box matches the stored ball.
        setItem(input.read("item", ItemStack.CODEC).orElse(ItemStack.EMPTY));
        thrower = input.read("thrower", UUIDUtil.CODEC).orElse(null);
        challenge = input.read("challenge", BlockPos.CODEC).orElse(null);
        scored = input.getBooleanOr("scored", false);
    }
}
