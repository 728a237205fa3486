// Stand-in for Minecraft (not served from Maven Central): an entity as plain state (position, motion, rotation, level, tags); its own
// moves stop at the blocks' collision shapes (no stepping up, no collision with other entities); no other physics.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Portal;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity implements SyncedDataHolder, net.fabricmc.fabric.api.attachment.v1.AttachmentTarget {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private Level level;
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    public double xo;
    public double yo;
    public double zo;
    public int tickCount;
    public boolean noPhysics;
    public boolean horizontalCollision;
    public boolean verticalCollisionBelow;
    public boolean needsSync;
    private boolean onGround;
    private boolean noGravity;
    private boolean invulnerable;
    private boolean permanentlyInvulnerable;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean invisible;
    private Component customName;
    private Pose pose = Pose.STANDING;
    private EntityDimensions dimensions;
    private AABB bb;
    private RemovalReason removalReason;
    private final Set<String> tags = new HashSet<>();
    private int portalCooldown;
    private Entity vehicle;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(Vec3.ZERO);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(ValueInput input);

    protected abstract void addAdditionalSaveData(ValueOutput output);

    public abstract boolean hurtServer(ServerLevel level, DamageSource source, float amount);

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
    }

    // ---- identity ----

    public EntityType<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public MinecraftServer getServer() {
        return level instanceof ServerLevel server ? server.getServer() : null;
    }

    public RandomSource getRandom() {
        return random;
    }

    public Set<String> entityTags() {
        return tags;
    }

    public boolean addTag(String tag) {
        return tags.size() < 1024 && tags.add(tag);
    }

    public Component getName() {
        return customName != null ? customName : getTypeName();
    }

    protected Component getTypeName() {
        return type.getDescription();
    }

    public Component getDisplayName() {
        // Minecraft decorates this name with the entity's team formatting and a hover event that
        // shows the entity; this stub returns the bare name.
        return getName();
    }

    public String getPlainTextName() {
        return getName().getString();
    }

    public Component getCustomName() {
        return customName;
    }

    public void setCustomName(Component name) {
        this.customName = name;
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    // ---- position and motion ----

    public Vec3 position() {
        return position;
    }

    public BlockPos blockPosition() {
        return blockPosition;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public int getBlockX() {
        return blockPosition.getX();
    }

    public int getBlockY() {
        return blockPosition.getY();
    }

    public int getBlockZ() {
        return blockPosition.getZ();
    }

    public double getEyeY() {
        return position.y + dimensions.eyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(position.x, getEyeY(), position.z);
    }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (position.x - xo) * partialTick, yo + (position.y - yo) * partialTick, zo + (position.z - zo) * partialTick);
    }

    public void setPos(double x, double y, double z) {
        setPosRaw(x, y, z);
        this.bb = dimensions.makeBoundingBox(position);
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void setPosRaw(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        this.blockPosition = BlockPos.containing(x, y, z);
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.xo = x;
        this.yo = y;
        this.zo = z;
        setYRot(yRot);
        setXRot(xRot);
    }

    public void teleportTo(double x, double y, double z) {
        snapTo(x, y, z, yRot, xRot);
    }

    /**
     * Moves the entity to the transition's level and place; the stand-in keeps the same entity object. Each relative
     * part (position, yaw, pitch, motion) adds to the entity's own; the motion is not turned (ROTATE_DELTA).
     */
    public Entity teleport(TeleportTransition transition) {
        if (isRemoved()) return null;
        Level to = transition.newLevel();
        if (to != level && level instanceof ServerLevel from && to instanceof ServerLevel target) {
            from.removeEntityFromList(this);
            this.level = target;
            target.addFreshEntity(this);
        }
        Set<Relative> rel = transition.relatives();
        Vec3 p = transition.position();
        snapTo(p.x + (rel.contains(Relative.X) ? position.x : 0), p.y + (rel.contains(Relative.Y) ? position.y : 0),
                p.z + (rel.contains(Relative.Z) ? position.z : 0), transition.yRot() + (rel.contains(Relative.Y_ROT) ? yRot : 0),
                transition.xRot() + (rel.contains(Relative.X_ROT) ? xRot : 0));
        setDeltaMovement(transition.deltaMovement().add(rel.contains(Relative.DELTA_X) ? deltaMovement.x : 0,
                rel.contains(Relative.DELTA_Y) ? deltaMovement.y : 0, rel.contains(Relative.DELTA_Z) ? deltaMovement.z : 0));
        if (transition.postTeleportTransition() != null) transition.postTeleportTransition().onTransition(this);
        return this;
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public void addDeltaMovement(Vec3 motion) {
        setDeltaMovement(deltaMovement.add(motion));
    }

    public Vec3 getKnownMovement() {
        return deltaMovement;
    }

    public Vec3 getKnownSpeed() {
        return deltaMovement;
    }

    /**
     * Moves by the delta as far as the blocks' collision shapes let the box go: up or down first, then along the longer
     * horizontal axis, then the other. A blocked axis sets the collision flags and stops the motion along it.
     */
    public void move(MoverType type, Vec3 delta) {
        if (noPhysics) {
            setPos(position.add(delta));
            return;
        }
        AABB reach = bb.expandTowards(delta);
        java.util.List<AABB> blocks = new java.util.ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(reach.minX, reach.minY, reach.minZ), BlockPos.containing(reach.maxX, reach.maxY, reach.maxZ))) {
            for (AABB shape : level.getBlockState(pos).getCollisionShape(level, pos, net.minecraft.world.phys.shapes.CollisionContext.of(this)).toAabbs()) {
                blocks.add(shape.move(pos));
            }
        }
        double y = collideAlong(Direction.Axis.Y, blocks, bb, delta.y);
        AABB box = bb.move(0.0, y, 0.0);
        boolean zFirst = Math.abs(delta.x) < Math.abs(delta.z);
        double z = zFirst ? collideAlong(Direction.Axis.Z, blocks, box, delta.z) : 0.0;
        double x = collideAlong(Direction.Axis.X, blocks, box.move(0.0, 0.0, z), delta.x);
        if (!zFirst) z = collideAlong(Direction.Axis.Z, blocks, box.move(x, 0.0, 0.0), delta.z);
        setPos(position.add(x, y, z));
        horizontalCollision = x != delta.x || z != delta.z;
        verticalCollisionBelow = y != delta.y && delta.y < 0.0;
        onGround = verticalCollisionBelow;
        setDeltaMovement(x != delta.x ? 0.0 : deltaMovement.x, y != delta.y ? 0.0 : deltaMovement.y, z != delta.z ? 0.0 : deltaMovement.z);
    }

    /** How far the box goes along the axis, at most the distance, before it meets a block box beside it on the other two axes. */
    private static double collideAlong(Direction.Axis axis, java.util.List<AABB> blocks, AABB box, double distance) {
        double e = 1.0E-7;
        for (AABB b : blocks) {
            if (axis != Direction.Axis.X && (b.maxX <= box.minX + e || b.minX >= box.maxX - e)) continue;
            if (axis != Direction.Axis.Y && (b.maxY <= box.minY + e || b.minY >= box.maxY - e)) continue;
            if (axis != Direction.Axis.Z && (b.maxZ <= box.minZ + e || b.minZ >= box.maxZ - e)) continue;
            double from = axis.choose(box.minX, box.minY, box.minZ), to = axis.choose(box.maxX, box.maxY, box.maxZ);
            double start = axis.choose(b.minX, b.minY, b.minZ), end = axis.choose(b.maxX, b.maxY, b.maxZ);
            if (distance > 0.0 && start >= to - e) distance = Math.min(distance, start - to);
            else if (distance < 0.0 && end <= from + e) distance = Math.max(distance, end - from);
        }
        return distance;
    }

    public void push(double x, double y, double z) {
        addDeltaMovement(new Vec3(x, y, z));
    }

    protected double getDefaultGravity() {
        return 0.0;
    }

    public double getGravity() {
        return noGravity ? 0.0 : getDefaultGravity();
    }

    protected void applyGravity() {
        double g = getGravity();
        if (g != 0.0) setDeltaMovement(deltaMovement.add(0.0, -g, 0.0));
    }

    /** Tells each block the entity's box is in that the entity is inside it, and the block under an entity on the ground that it steps on it. */
    protected void applyEffectsFromBlocks() {
        if (!(level instanceof ServerLevel)) return;
        for (BlockPos p : BlockPos.betweenClosed(bb.deflate(1.0E-7))) {
            BlockPos at = p.immutable();
            level.getBlockState(at).entityInside(level, at, this, InsideBlockEffectApplier.NOOP, true);
        }
        if (onGround()) {
            BlockPos below = getBlockPosBelowThatAffectsMyMovement();
            BlockState state = level.getBlockState(below);
            state.getBlock().stepOn(level, below, state, this);
        }
    }

    protected BlockPos getBlockPosBelowThatAffectsMyMovement() {
        return BlockPos.containing(position.x, bb.minY - 0.5000001, position.z);
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public boolean onGround() {
        return onGround;
    }

    public float getYRot() {
        return yRot;
    }

    public float getYRot(float partialTick) {
        // The partial tick is ignored here; Minecraft interpolates between the previous tick's yaw
        // and the current one.
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public Direction getDirection() {
        return Direction.fromYRot(yRot);
    }

    public Vec3 getViewVector(float partialTick) {
        // The partial tick is ignored here; Minecraft builds the vector from the interpolated
        // pitch and yaw.
        return Vec3.directionFromRotation(xRot, yRot);
    }

    public Vec3 getLookAngle() {
        return getViewVector(1.0F);
    }

    public double distanceToSqr(double x, double y, double z) {
        return position.distanceToSqr(x, y, z);
    }

    public double distanceToSqr(Vec3 pos) {
        return position.distanceToSqr(pos);
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    // ---- size ----

    public AABB getBoundingBox() {
        return bb;
    }

    public EntityDimensions getDimensions(Pose pose) {
        return type.getDimensions();
    }

    public EntityAttachments getAttachments() {
        return new EntityAttachments(dimensions.height());
    }

    public void refreshDimensions() {
        this.dimensions = getDimensions(pose);
        this.bb = dimensions.makeBoundingBox(position);
    }

    public float getBbWidth() {
        return dimensions.width();
    }

    public float getBbHeight() {
        return dimensions.height();
    }

    public Pose getPose() {
        return pose;
    }

    public void setPose(Pose pose) {
        this.pose = pose;
        refreshDimensions();
    }

    // ---- state flags ----

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        this.shiftKeyDown = down;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public boolean isSpectator() {
        return false;
    }

    public float getPickRadius() {
        return 0.0F;
    }

    public boolean isPushable() {
        return false;
    }

    /**
     * Minecraft pushes the two entities apart here; this stub's body does nothing.
     */
    public void push(Entity other) {
    }

    public boolean canBeCollidedWith(Entity other) {
        return false;
    }

    public boolean isPickable() {
        return false;
    }

    public boolean isAttackable() {
        return true;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public boolean isInvulnerableToBase(DamageSource source) {
        // Minecraft also lets damage tagged as bypassing invulnerability through, and makes
        // fire-immune entities immune to fire damage; this stub checks none of these tags.
        return isRemoved() || permanentlyInvulnerable || invulnerable && !source.isCreativePlayer();
    }

    public boolean isPermanentlyInvulnerable() {
        return permanentlyInvulnerable;
    }

    public void setPermanentlyInvulnerable(boolean invulnerable) {
        this.permanentlyInvulnerable = invulnerable;
    }

    public boolean skipAttackInteraction(Entity attacker) {
        return false;
    }

    public boolean isInWater() {
        // Minecraft returns a flag set during the tick's fluid update, counting any water the
        // bounding box touches; this stub, like getFluidHeight below, looks only at the fluid in
        // the block position at the time of the call.
        return level.getFluidState(blockPosition).is(FluidTags.WATER);
    }

    public double getFluidHeight(TagKey<Fluid> tag) {
        var fluid = level.getFluidState(blockPosition);
        return fluid.is(tag) ? blockPosition.getY() + fluid.getHeight(level, blockPosition) - position.y : 0.0;
    }

    /** Whether the fluid state around the entity changed; the stand-in tracks none. */
    protected boolean updateFluidInteraction() {
        return false;
    }

    public void makeStuckInBlock(BlockState state, Vec3 speedMultiplier) {
        // Minecraft stores the multiplier and applies it on the next move, which then clears the
        // motion; this stub scales the current motion at once and keeps nothing for later.
        setDeltaMovement(deltaMovement.multiply(speedMultiplier));
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    // ---- life ----

    public void tick() {
        xo = position.x;
        yo = position.y;
        zo = position.z;
        if (portalCooldown > 0) portalCooldown--;
        tickCount++;
        applyEffectsFromBlocks();
        handlePortal();
    }

    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        return InteractionResult.PASS;
    }

    public ItemStack getPickResult() {
        return null;
    }

    public boolean shouldBeSaved() {
        return removalReason == null || removalReason.shouldSave();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void kill(ServerLevel level) {
        // Minecraft's kill also sends an entity-die game event; this stub only removes the entity.
        remove(RemovalReason.KILLED);
    }

    /** Marks the entity removed and takes it out of its level's list. */
    public void setRemoved(RemovalReason reason) {
        if (removalReason != null) return;
        this.removalReason = reason;
        if (level instanceof ServerLevel server) server.removeEntityFromList(this);
        onRemoval(reason);
    }

    public void onRemoval(RemovalReason reason) {
    }

    public void playSound(SoundEvent sound, float volume, float pitch) {
        // Always the neutral sound source here, even for a silent entity; Minecraft skips silent
        // entities and uses the entity's own sound source.
        if (level != null) level.playSound(null, position.x, position.y, position.z, sound, net.minecraft.sounds.SoundSource.NEUTRAL, volume, pitch);
    }

    public void gameEvent(Holder<GameEvent> event, Entity source) {
        if (level != null) level.gameEvent(source, event, position);
    }

    public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack) {
        return spawnAtLocation(level, stack, 0.0F);
    }

    public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack, float yOffset) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level, position.x, position.y + yOffset, position.z, stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        return item;
    }

    // ---- portals ----

    public boolean canUsePortal(boolean allowPassengers) {
        return !isRemoved() && (allowPassengers || !isPassenger());
    }

    /** Remembers the portal the entity is in this tick; {@link #handlePortal} counts its transition time. */
    public void setAsInsidePortal(Portal portal, BlockPos pos) {
        // Minecraft restarts the full cooldown when an entity still on cooldown enters a portal;
        // in this stub the cooldown keeps counting down while the entity stands inside.
        if (portal != insidePortal) portalTime = 0;
        this.insidePortal = portal;
        this.insidePortalPos = pos.immutable();
        this.insidePortalThisTick = true;
    }

    private int portalTime;
    private boolean insidePortalThisTick;

    /**
     * Counts the ticks spent in a portal (a tick outside forgets it). Once the portal's transition time is reached and the
     * entity is off cooldown, it starts its cooldown and travels to the portal's destination, if there is one.
     */
    protected void handlePortal() {
        if (insidePortal == null || !(level instanceof ServerLevel server)) return;
        Portal portal = insidePortal;
        if (!insidePortalThisTick) {
            insidePortal = null;
            // Minecraft instead lowers the count step by step on ticks outside the portal and
            // drops the portal only once the count reaches zero.
            portalTime = 0;
            return;
        }
        insidePortalThisTick = false;
        if (isOnPortalCooldown() || portalTime++ < portal.getPortalTransitionTime(server, this)) return;
        insidePortal = null;
        portalTime = 0;
        setPortalCooldown();
        TeleportTransition transition = portal.getPortalDestination(server, this, insidePortalPos);
        if (transition != null) teleport(transition);
    }

    protected Portal insidePortal;
    protected BlockPos insidePortalPos;

    public boolean isOnPortalCooldown() {
        return portalCooldown > 0;
    }

    public void setPortalCooldown() {
        this.portalCooldown = getDimensionChangingDelay();
    }

    public void setPortalCooldown(int ticks) {
        this.portalCooldown = ticks;
    }

    public int getDimensionChangingDelay() {
        return 300;
    }

    // ---- saving ----

    /** Writes the entity's own data (and the shared fields) as the save output. */
    public void saveWithoutId(ValueOutput output) {
        output.store("Pos", Vec3.CODEC, position);
        output.store("Motion", Vec3.CODEC, deltaMovement);
        // Minecraft saves both angles together as a Rotation list, saves the UUID as four ints,
        // and writes more fields such as fire, air, fall distance, custom name and portal
        // cooldown; this stub's layout is its own and drops the custom name.
        output.putFloat("Yaw", yRot);
        output.putFloat("Pitch", xRot);
        output.putString("UUID", uuid.toString());
        if (!tags.isEmpty()) output.store("Tags", com.mojang.serialization.Codec.STRING.listOf(), java.util.List.copyOf(tags));
        addAdditionalSaveData(output);
    }

    public void load(ValueInput input) {
        // setPos leaves xo, yo and zo at their old values, while Minecraft's load also sets the
        // previous position to the loaded one.
        input.read("Pos", Vec3.CODEC).ifPresent(this::setPos);
        input.read("Motion", Vec3.CODEC).ifPresent(this::setDeltaMovement);
        setYRot(input.getFloatOr("Yaw", 0.0F));
        setXRot(input.getFloatOr("Pitch", 0.0F));
        input.getString("UUID").ifPresent(s -> this.uuid = UUID.fromString(s));
        input.read("Tags", com.mojang.serialization.Codec.STRING.listOf()).ifPresent(tags::addAll);
        readAdditionalSaveData(input);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getPlainTextName() + "'/" + id + ", l='" + (level == null ? "~NULL~" : level.dimension().identifier()) + "', x="
                + String.format(java.util.Locale.ROOT, "%.2f, y=%.2f, z=%.2f", position.x, position.y, position.z) + "]";
    }

    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() {
            return destroy;
        }

        public boolean shouldSave() {
            return save;
        }
    }
}
