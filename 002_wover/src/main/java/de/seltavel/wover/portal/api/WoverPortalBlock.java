/*
 * A portal interior block whose block states carry an optional axis property plus the extra
 * properties of its look, both chosen per instance. They reach the block state definition through
 * a thread-local that is filled while the superclass constructor's argument is evaluated, read
 * during that constructor and cleared right after. Entities are marked as inside the portal either
 * from inside the block or from stepping on it, depending on the trigger, and the destination is
 * delegated to PortalTravel. A neighbour change in the portal plane turns the block to air unless
 * that neighbour is this block or an allowed frame block. Static helpers recompute the PortalPart
 * of vertical columns, and definitions and frame blocks are injected after construction.
 */
package de.seltavel.wover.portal.api;

import de.seltavel.wover.block.impl.classify.TintTrait;
import de.seltavel.wover.portal.impl.PortalParticleSpawner;
import de.seltavel.wover.portal.impl.detect.PortalEffectsPlayer;
import de.seltavel.wover.portal.impl.travel.PortalTravel;

import it.unimi.dsi.fastutil.longs.LongList;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Portal;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * A portal block with a {@link PortalAxes}, {@link PortalTrigger} and {@link PortalLook}.
 */
public class WoverPortalBlock extends Block implements Portal {
    /**
     * Indexed by Direction.Axis ordinal in getShape, so the order must stay X, Y, Z; each shape is
     * a 4-pixel slab centred in the block.
     */
    private static final VoxelShape[] SHAPES = {
            Block.box(0, 0, 6, 16, 16, 10),//X, z is thin
            Block.box(0, 6, 0, 16, 10, 16), //Y, y is thin
            Block.box(6, 0, 0, 10, 16, 16) //Z, x is thin
    };
    /**
     * The directions within the portal plane for each axis (x, y, z)
     */
    private static final Direction[][] PLANE_DIRECTIONS = {
            {Direction.EAST, Direction.WEST, Direction.UP, Direction.DOWN},
            {Direction.EAST, Direction.WEST, Direction.SOUTH, Direction.NORTH},
            {Direction.SOUTH, Direction.NORTH, Direction.UP, Direction.DOWN}
    };

    /**
     * The block state definition is built within the super constructor, so the axes and look are handed
     * over through {@link #SETUP} before it runs.
     */
    private record Setup(PortalAxes axes, PortalLook look) {
    }

    /**
     * Being thread-local, blocks constructed on different threads at the same time cannot pick up
     * each other's axes and look.
     */
    private static final ThreadLocal<Setup> SETUP = new ThreadLocal<>();

    private final PortalAxes axes;
    private final PortalTrigger trigger;
    private final PortalLook look;
    private final PortalParticles particles;
    private final PortalParticles frameParticles;
    /**
     * Null when the block has no axis property; its axis is then {@link Direction.Axis#Y}
     */
    @Nullable
    private final EnumProperty<Direction.Axis> axisProperty;

    /**
     * The definitions of this portal
     */
    private PortalDefinition[] definitions = new PortalDefinition[0];
    /**
     * The frame check is disabled when null or empty
     */
    @Nullable
    private volatile Set<Block> frameBlocks;
    /**
     * Built lazily on the first animateTick and then reused for every later tick.
     */
    @Nullable
    private ParticleOptions ambientParticle;
    @Nullable
    private ParticleOptions frameParticle;

    public WoverPortalBlock(
            BlockBehaviour.Properties properties,
            PortalAxes axes,
            PortalTrigger trigger,
            PortalLook look,
            PortalParticles particles,
            PortalParticles frameParticles
    ) {
        // Java evaluates prepare before the superclass constructor runs, so SETUP is filled by the
        // time that constructor calls createBlockStateDefinition.
        super(prepare(properties, axes, look));
        // Clearing here means a later call on this thread without prepare finds null and throws,
        // instead of reusing this block's stale setup.
        SETUP.remove();

        this.axes = axes;
        this.trigger = trigger;
        this.look = look;
        this.particles = particles;
        this.frameParticles = frameParticles;

        axisProperty = axes.property();
        var state = stateDefinition.any();
        // Only properties added in createBlockStateDefinition can be set here; setValue throws for
        // a property the state does not have.
        if (axisProperty != null) state = state.setValue(axisProperty, axes.defaultAxis());
        // Extras are applied in order, so each one sees the state produced by the previous ones.
        for (var extra : look.properties()) state = extra.apply(state);

        registerDefaultState(state);
    }

    /**
     * Returns the properties unchanged; it exists only to store the setup as a side effect of
     * argument evaluation.
     */
    private static BlockBehaviour.Properties prepare(
            BlockBehaviour.Properties properties,
            PortalAxes axes,
            PortalLook look
    ) {
        SETUP.set(new Setup(axes, look));
        return properties;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Null means this was reached without the constructor's prepare step, for example from a
        // state definition built outside it.
        var setup = SETUP.get();
        if (setup == null) throw new IllegalStateException(
                "A WoverPortalBlock needs its axes and look; call the constructor of WoverPortalBlock"
        );

        // Must add exactly the properties the constructor later sets in the default state, or
        // registering that state fails.
        if (setup.axes.property() != null) builder.add(setup.axes.property());
        for (var extra : setup.look.properties()) builder.add(extra.property());
    }

    public PortalAxes axes() {
        return axes;
    }

    public PortalTrigger trigger() {
        return trigger;
    }

    public PortalLook look() {
        return look;
    }

    public PortalParticles particles() {
        return particles;
    }

    public PortalParticles frameParticles() {
        return frameParticles;
    }

    @Nullable
    public EnumProperty<Direction.Axis> axisProperty() {
        return axisProperty;
    }

    /**
     * The axis of the given state, or {@link Direction.Axis#Y} for portals without an axis property
     */
    public Direction.Axis axis(BlockState state) {
        // Blocks without an axis property are treated as horizontal, which also picks the Y shape
        // and plane directions.
        return axisProperty == null ? Direction.Axis.Y : state.getValue(axisProperty);
    }

    /**
     * The state with the given axis; throws for axes this portal does not allow
     */
    public BlockState withAxis(BlockState state, Direction.Axis axis) {
        // The allowed-axis check comes first, so a disallowed axis throws even on a block without
        // an axis property; an allowed one then leaves such a state unchanged.
        if (!axes.allows(axis)) throw new IllegalArgumentException(
                this + " cannot have the axis " + axis + ", only " + axes.axisValues()
        );

        return axisProperty == null ? state : state.setValue(axisProperty, axis);
    }

    /**
     * The definitions of this portal
     */
    public PortalDefinition[] definitions() {
        // Returns the stored array itself, so changes made by a caller are seen by every other
        // user of this block.
        return definitions;
    }

    @ApiStatus.Internal
    public void setDefinitions(PortalDefinition[] definitions) {
        this.definitions = definitions;
    }

    /**
     * The frame blocks that keep this portal alive, null/empty disables the check.
     */
    @ApiStatus.Internal
    public void setFrameBlocks(@Nullable Set<Block> frameBlocks) {
        this.frameBlocks = frameBlocks;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES[axis(state).ordinal()];
    }

    protected boolean isFrameOrPortal(BlockState state) {
        // Read once into a local so that a concurrent setFrameBlocks cannot swap the set between
        // the null check and contains.
        var frame = frameBlocks;
        // Null or empty means any block counts, so the collapse check in updateShape never fires.
        return frame == null || frame.isEmpty() || frame.contains(state.getBlock());
    }

    @Override
    protected BlockState updateShape(
            BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
            Direction directionToNeighbour, BlockPos neighbourPos, BlockState neighbourState, RandomSource random
    ) {
        // The neighbours within the portal plane have to be either portal blocks or frame blocks,
        // otherwise the portal block collapses.
        var axis = axis(state);
        // Maps the portal's axis to the axis it faces: X gives Z, Z gives X, Y stays Y. For an X
        // portal, north and south neighbours lie on the normal and are ignored.
        var portalNormal = axis == Direction.Axis.X ? Direction.Axis.Z : (
                axis == Direction.Axis.Z ? Direction.Axis.X : Direction.Axis.Y
        );
        var alongPortal = directionToNeighbour.getAxis() != portalNormal;

        // Same-block neighbours always pass, even when frameBlocks does not list the portal block
        // itself.
        if (alongPortal && !neighbourState.is(this) && !isFrameOrPortal(neighbourState)) {
            // Collapse effects are played only on a server level; elsewhere the block still
            // becomes air.
            var serverLevel = level instanceof ServerLevel server ? server : null;
            if (serverLevel != null) PortalEffectsPlayer.collapse(serverLevel, this, pos);
            return Blocks.AIR.defaultBlockState();
        }

        return super.updateShape(state, level, ticks, pos, directionToNeighbour, neighbourPos, neighbourState, random);
    }

    @Override
    protected void entityInside(
            BlockState state, Level level, BlockPos pos, Entity entity,
            InsideBlockEffectApplier effectApplier, boolean isPrecise
    ) {
        // INSIDE portals react only here and STEP_ON portals only in stepOn; both skip entities
        // that cannot use portals or are on portal cooldown.
        if (trigger == PortalTrigger.INSIDE && entity.canUsePortal(false) && !entity.isOnPortalCooldown()) {
            entity.setAsInsidePortal(this, pos);
        }
    }

    @Override
    public void stepOn(Level level, BlockPos pos, BlockState onState, Entity entity) {
        if (trigger == PortalTrigger.STEP_ON && entity.canUsePortal(false) && !entity.isOnPortalCooldown()) {
            entity.setAsInsidePortal(this, pos);
        }
    }

    @Override
    public int getPortalTransitionTime(ServerLevel level, Entity entity) {
        if (entity instanceof Player player) {
            // Invulnerable players use the creative delay rule; Math.max clamps a negative game
            // rule value to 0.
            return Math.max(0, level.getGameRules().get(
                    player.getAbilities().invulnerable
                    ? GameRules.PLAYERS_NETHER_PORTAL_CREATIVE_DELAY : GameRules.PLAYERS_NETHER_PORTAL_DEFAULT_DELAY
            ));
        }
        // Non-player entities get no waiting time.
        return 0;
    }

    @Override
    @Nullable
    public TeleportTransition getPortalDestination(ServerLevel currentLevel, Entity entity, BlockPos portalEntryPos) {
        // May return null, in which case no teleport transition is produced.
        return PortalTravel.destination(this, currentLevel, entity, portalEntryPos);
    }

    @Override
    public Portal.Transition getLocalTransition() {
        return Portal.Transition.CONFUSION;
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Null marks the first tick; both particle kinds are coloured with the block's TintTrait
        // colour, or -1 when it has none.
        if (ambientParticle == null) {
            var tint = TintTrait.TYPE.get(this).map(TintTrait::color).orElse(-1);
            ambientParticle = particles.colored(tint);
            frameParticle = frameParticles.colored(tint);
        }

        PortalParticleSpawner.animate(
                this, state, level, pos, random,
                PLANE_DIRECTIONS[axis(state).ordinal()], ambientParticle, frameParticle
        );
    }

    @Override
    protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
        return ItemStack.EMPTY;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Only quarter turns swap X and Z; half turns and Y portals keep their state, and a swap
        // to an axis the portal does not allow is skipped.
        if (axisProperty != null && (rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90)) {
            var axis = state.getValue(axisProperty);
            if (axis == Direction.Axis.X && axes.allows(Direction.Axis.Z))
                return state.setValue(axisProperty, Direction.Axis.Z);
            if (axis == Direction.Axis.Z && axes.allows(Direction.Axis.X))
                return state.setValue(axisProperty, Direction.Axis.X);
        }
        return state;
    }

    /**
     * Where the given portal block is in its column, derived from the portal blocks above and below it.
     * Horizontal portals are always {@link PortalPart#MIDDLE}.
     */
    public static PortalPart partOf(BlockGetter level, BlockPos pos, BlockState state) {
        // Casts without a check, so callers must pass a WoverPortalBlock state; withPart checks
        // this before calling.
        var axis = ((WoverPortalBlock) state.getBlock()).axis(state);
        if (axis == Direction.Axis.Y) return PortalPart.MIDDLE;

        var below = level.getBlockState(pos.below()).is(state.getBlock());
        var above = level.getBlockState(pos.above()).is(state.getBlock());
        // Below only gives TOP, above only gives BOTTOM, both give MIDDLE and neither gives
        // SINGLE.
        return below ? (above ? PortalPart.MIDDLE : PortalPart.TOP) : (above ? PortalPart.BOTTOM : PortalPart.SINGLE);
    }

    /**
     * Updates the {@link PortalPart} of the portal blocks at the given positions.
     */
    public static void withPart(LevelAccessor level, Iterable<BlockPos> positions) {
        for (var pos : positions) {
            var state = level.getBlockState(pos);
            // Skips positions that no longer hold a portal block with a part property.
            if (!state.hasProperty(PortalPart.PROPERTY) || !(state.getBlock() instanceof WoverPortalBlock)) continue;

            var part = partOf(level, pos, state);
            // Writes only when the part changed, so unchanged blocks cause no update.
            if (state.getValue(PortalPart.PROPERTY) != part) {
                // UPDATE_KNOWN_SHAPE skips neighbour shape updates, so rewriting parts does not
                // re-run the collapse check in updateShape.
                level.setBlock(pos, state.setValue(PortalPart.PROPERTY, part), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
        }
    }

    /**
     * Same as the Iterable variant for packed block positions, reusing one mutable position for
     * the lookups.
     */
    public static void withPart(LevelAccessor level, LongList positions) {
        var pos = new BlockPos.MutableBlockPos();
        for (var i = 0; i < positions.size(); i++) {
            pos.set(positions.getLong(i));
            var state = level.getBlockState(pos);
            if (!state.hasProperty(PortalPart.PROPERTY) || !(state.getBlock() instanceof WoverPortalBlock)) continue;

            var part = partOf(level, pos, state);
            if (state.getValue(PortalPart.PROPERTY) != part) {
                level.setBlock(pos, state.setValue(PortalPart.PROPERTY, part), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
        }
    }
}
