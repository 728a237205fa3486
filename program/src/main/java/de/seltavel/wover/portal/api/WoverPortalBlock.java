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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * A multi-axis portal block. Axis, travel trigger, look and particles are
 * given at construction:
 * <ul>
 *   <li>the {@code entityInside}/{@code stepOn}/{@code
 *       getPortalTransitionTime}/{@code getPortalDestination}/{@code
 *       getLocalTransition} hooks implement {@link Portal}'s contract;</li>
 *   <li>{@code updateShape} breaks the portal when its frame is broken,
 *       classifying neighbours plane-aware for whatever axis the portal
 *       stands on;</li>
 *   <li>{@code getShape} gives a thin panel shape oriented to the portal's
 *       axis.</li>
 * </ul>
 * <p>
 * {@link #rotate} swaps a portal between its two horizontal axes for
 * quarter-turn rotations.
 */

public class WoverPortalBlock extends Block implements Portal {
    /**
     * Panel shapes per axis index (X, Y, Z).
     */
    private static final VoxelShape[] SHAPES = {
            Block.box(0.0, 0.0, 6.0, 16.0, 16.0, 10.0),
            Block.box(0.0, 6.0, 0.0, 16.0, 10.0, 16.0),
            Block.box(6.0, 0.0, 0.0, 10.0, 16.0, 16.0)
    };

    /**
     * Hands the axes and look from the constructor to
     * {@link #createBlockStateDefinition}, which runs inside {@code super()}
     * before the fields are set.
     */
    private static final ThreadLocal<Setup> SETUP = new ThreadLocal<>();

    /**
     * The construction parameters the state definition needs while
     * {@code super()} creates it.
     */
    private record Setup(PortalAxes axes, PortalLook look) {
    }

    private final PortalAxes axes;
    private final PortalTrigger trigger;
    private final PortalLook look;
    private final PortalParticles particles;
    private final PortalParticles frameParticles;

    /**
     * The axis property inherited from the axis capability, or {@code null}
     * when the portal is locked to the Y axis.
     */
    @Nullable
    private final EnumProperty<Direction.Axis> axisProperty;

    /**
     * The portal's definitions, empty until set through
     * {@link #setDefinitions(PortalDefinition[])}.
     */
    private PortalDefinition[] definitions = new PortalDefinition[0];

    /**
     * The portal's frame blocks, for frame-collapse detection. Replaced
     * through {@link #setFrameBlocks(Set)}.
     */
    @Nullable
    private volatile Set<Block> frameBlocks;
    @Nullable
    private ParticleOptions ambientParticle;
    @Nullable
    private ParticleOptions frameParticle;

    public WoverPortalBlock(
            Properties properties,
            PortalAxes axes,
            PortalTrigger trigger,
            PortalLook look,
            PortalParticles particles,
            PortalParticles frameParticles
    ) {
        // prepare() runs as an argument expression, the only code that can run before super(). It
        // stores the setup that createBlockStateDefinition reads during super().
        super(prepare(properties, axes, look));
        // Cleared right after super() so that a later createBlockStateDefinition call not reached
        // through this constructor finds no setup and throws.
        SETUP.remove();
        this.axes = axes;
        this.trigger = trigger;
        this.look = look;
        this.particles = particles;
        this.frameParticles = frameParticles;
        this.axisProperty = axes.property();

        // The default state must carry the axis and every extra look property. Each was added to
        // the builder above, so setValue cannot fail here.
        BlockState state = stateDefinition.any();
        if (axisProperty != null) {
            state = state.setValue(axisProperty, axes.defaultAxis());
        }
        for (PortalLook.ExtraProperty<?> extra : look.properties()) {
            state = extra.apply(state);
        }
        registerDefaultState(state);
    }

    /**
     * Returns properties unchanged. Its only effect is filling SETUP for the current thread.
     */
    private static Properties prepare(Properties properties, PortalAxes axes, PortalLook look) {
        SETUP.set(new Setup(axes, look));
        return properties;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Null when the state definition is built without this class's constructor.
        Setup setup = SETUP.get();
        if (setup == null) {
            throw new IllegalStateException(
                    "A WoverPortalBlock needs its axes and look; call the constructor of WoverPortalBlock"
            );
        }
        if (setup.axes.property() != null) {
            builder.add(setup.axes.property());
        }
        for (PortalLook.ExtraProperty<?> extra : setup.look.properties()) {
            builder.add(extra.property());
        }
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

    /**
     * The axis property to read and write, or {@code null} for a Y-only
     * portal, which carries no axis blockstate at all.
     */
    @Nullable
    public EnumProperty<Direction.Axis> axisProperty() {
        return axisProperty;
    }

    /**
     * The plane this state's portal stands on.
     */
    public Direction.Axis axis(BlockState state) {
        if (axisProperty == null) {
            return Direction.Axis.Y;
        }
        return state.getValue(axisProperty);
    }

    /**
     * Returns {@code state} standing on {@code axis}. Fails for an axis this
     * portal's capability does not allow.
     */
    public BlockState withAxis(BlockState state, Direction.Axis axis) {
        // Checked even for a Y-only portal, whose state is returned unchanged. The capability, not
        // the property, decides what is legal.
        if (!axes.allows(axis)) {
            throw new IllegalArgumentException(
                    this + " cannot have the axis " + axis + ", only " + axes.axisValues()
            );
        }
        return axisProperty == null ? state : state.setValue(axisProperty, axis);
    }

    /**
     * The portal's definitions.
     */
    public PortalDefinition[] definitions() {
        return definitions;
    }

    /**
     * An internal detail of Wover, not part of the supported API surface.
     */
    @ApiStatus.Internal
    public void setDefinitions(PortalDefinition[] definitions) {
        this.definitions = definitions;
    }

    /**
     * An internal detail of Wover, not part of the supported API surface.
     */
    @ApiStatus.Internal
    public void setFrameBlocks(@Nullable Set<Block> frameBlocks) {
        this.frameBlocks = frameBlocks;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Indexed by Axis ordinal (X=0, Y=1, Z=2). An X portal gets a panel thin in z (6..10), a Y
        // portal a floor slab thin in y, and a Z portal a panel thin in x.
        return SHAPES[axis(state).ordinal()];
    }

    /**
     * Whether a neighbour counts as the portal's frame. With no frame blocks
     * known, every neighbour does.
     */
    protected boolean isFrameOrPortal(BlockState state) {
        // The volatile field is read once, so the null, empty and contains checks all see the same
        // set even if setFrameBlocks replaces it meanwhile.
        Set<Block> frame = frameBlocks;
        return frame == null || frame.isEmpty()
                || frame.contains(state.getBlock());
    }

    @Override
    protected BlockState updateShape(
            BlockState state,
            LevelReader level,
            ScheduledTickAccess ticks,
            BlockPos pos,
            Direction directionToNeighbour,
            BlockPos neighbourPos,
            BlockState neighbourState,
            RandomSource random
    ) {
        Direction.Axis axis = axis(state);
        // The normal is the axis the portal faces along. An X-axis panel faces along Z, and a Y
        // portal faces up.
        Direction.Axis normal = axis == Direction.Axis.X ? Direction.Axis.Z
                : axis == Direction.Axis.Z ? Direction.Axis.X
                : Direction.Axis.Y;
        // Only neighbours around the edges in the portal's plane can break it. A block placed in
        // front of or behind the panel never does.
        boolean inPlane = directionToNeighbour.getAxis() != normal;

        // A neighbour that is neither this portal nor frame removes the block. With no frame
        // blocks known, isFrameOrPortal is always true and nothing collapses here.
        if (inPlane && !neighbourState.is(this) && !isFrameOrPortal(neighbourState)) {
            // Collapse effects play only on a ServerLevel. Other LevelReaders just get the block
            // replaced.
            if (level instanceof ServerLevel serverLevel) {
                PortalEffectsPlayer.collapse(serverLevel, this, pos);
            }
            // The portal blocks next to this one then see air on that side and collapse in turn,
            // unless air is among the frame blocks.
            return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(
                state, level, ticks, pos, directionToNeighbour, neighbourPos, neighbourState, random
        );
    }

    @Override
    protected void entityInside(
            BlockState state,
            Level level,
            BlockPos pos,
            Entity entity,
            InsideBlockEffectApplier effectApplier,
            boolean isPrecise
    ) {
        // Only one of entityInside and stepOn registers travel, chosen by the trigger.
        if (trigger == PortalTrigger.INSIDE && entity.canUsePortal(false)) {
            entity.setAsInsidePortal(this, pos);
        }
    }

    @Override
    public void stepOn(Level level, BlockPos pos, BlockState onState, Entity entity) {
        if (trigger == PortalTrigger.STEP_ON && entity.canUsePortal(false)) {
            entity.setAsInsidePortal(this, pos);
        }
    }

    @Override
    public int getPortalTransitionTime(ServerLevel level, Entity entity) {
        // Players wait the nether-portal delay from the game rules, using the creative rule when
        // invulnerable. A negative rule value becomes 0. Every other entity travels at once.
        if (entity instanceof Player player) {
            return Math.max(
                    0,
                    level.getGameRules().get(
                            player.getAbilities().invulnerable
                                    ? GameRules.PLAYERS_NETHER_PORTAL_CREATIVE_DELAY
                                    : GameRules.PLAYERS_NETHER_PORTAL_DEFAULT_DELAY
                    )
            );
        }
        return 0;
    }

    @Override
    @Nullable
    public TeleportTransition getPortalDestination(ServerLevel currentLevel, Entity entity, BlockPos portalEntryPos) {
        return PortalTravel.destination(this, currentLevel, entity, portalEntryPos);
    }

    @Override
    public Portal.Transition getLocalTransition() {
        return Transition.CONFUSION;
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // The particles are built on the first animateTick and cached for the block's lifetime, so
        // a later tint change does not reach them. Without a tint the colour is opaque white,
        // 0xFFFFFFFF.
        if (ambientParticle == null) {
            int color = TintTrait.TYPE.get(this).map(TintTrait::color).orElse(0xFFFFFFFF);
            ambientParticle = particles.colored(color);
            frameParticle = frameParticles.colored(color);
        }
        // The plane directions are picked by Axis ordinal, the same indexing as SHAPES.
        PortalParticleSpawner.animate(
                this,
                state,
                level,
                pos,
                random,
                PLANE_DIRECTIONS[axis(state).ordinal()],
                ambientParticle,
                frameParticle
        );
    }

    @Override
    protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
        // Portal blocks cannot be picked.
        return ItemStack.EMPTY;
    }

    /**
     * Swaps portals between their two horizontal axes for quarter-turn
     * {@code Rotation}s - Y portals have no axis, so rotation leaves them
     * alone.
     */
    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // A half turn maps X to X and Z to Z, so only quarter turns change anything. Mirrors are
        // not handled here.
        if (axisProperty == null
                || (rotation != Rotation.CLOCKWISE_90 && rotation != Rotation.COUNTERCLOCKWISE_90)) {
            return state;
        }
        Direction.Axis axis = state.getValue(axisProperty);
        // The axis is swapped only when the capability allows the target. Otherwise, and for a Y
        // state in a multi-axis portal, the state stays as it was.
        if (axis == Direction.Axis.X && axes.allows(Direction.Axis.Z)) {
            return state.setValue(axisProperty, Direction.Axis.Z);
        }
        if (axis == Direction.Axis.Z && axes.allows(Direction.Axis.X)) {
            return state.setValue(axisProperty, Direction.Axis.X);
        }
        return state;
    }

    /**
     * The part a portal at {@code pos} plays, derived from the portal blocks
     * directly above and below it - no scan, even for a very tall portal.
     * A Y portal is always {@link PortalPart#MIDDLE}.
     */
    public static PortalPart partOf(BlockGetter level, BlockPos pos, BlockState state) {
        // The state must belong to a WoverPortalBlock, or the cast throws.
        if (((WoverPortalBlock) state.getBlock()).axis(state) == Direction.Axis.Y) {
            return PortalPart.MIDDLE;
        }
        // Only the same block counts as a neighbour. A different portal type stacked above or
        // below is treated like any other block.
        boolean below = level.getBlockState(pos.below()).is(state.getBlock());
        boolean above = level.getBlockState(pos.above()).is(state.getBlock());
        // below+above gives MIDDLE, below only gives TOP, above only gives BOTTOM, and neither
        // gives SINGLE.
        if (below) {
            return above ? PortalPart.MIDDLE : PortalPart.TOP;
        }
        return above ? PortalPart.BOTTOM : PortalPart.SINGLE;
    }

    /**
     * Recomputes the {@link PortalPart} of every portal block in
     * {@code positions} from its vertical neighbours, setting it only when it
     * changed.
     */
    public static void withPart(LevelAccessor level, Iterable<BlockPos> positions) {
        for (BlockPos pos : positions) {
            BlockState state = level.getBlockState(pos);
            // Positions that no longer hold a portal, or whose look has no part property, are
            // skipped.
            if (!state.hasProperty(PortalPart.PROPERTY) || !(state.getBlock() instanceof WoverPortalBlock)) {
                continue;
            }
            PortalPart part = partOf(level, pos, state);
            // Unchanged parts are not written, so recomputing the same positions twice costs only
            // reads.
            if (state.getValue(PortalPart.PROPERTY) != part) {
                // UPDATE_KNOWN_SHAPE keeps this write from sending shape updates to neighbours, so
                // changing the part cannot set off updateShape collapse checks. UPDATE_CLIENTS
                // still syncs it.
                level.setBlock(pos, state.setValue(PortalPart.PROPERTY, part), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
        }
    }

    /**
     * {@link #withPart(LevelAccessor, Iterable)} over a packed-position list,
     * reusing one mutable cursor for all positions.
     */
    public static void withPart(LevelAccessor level, LongList positions) {
        // One cursor is moved to each packed position in turn. partOf takes its above and below as
        // new positions, so mutating the cursor does not disturb them.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < positions.size(); i++) {
            pos.set(positions.getLong(i));
            BlockState state = level.getBlockState(pos);
            if (!state.hasProperty(PortalPart.PROPERTY) || !(state.getBlock() instanceof WoverPortalBlock)) {
                continue;
            }
            PortalPart part = partOf(level, pos, state);
            if (state.getValue(PortalPart.PROPERTY) != part) {
                level.setBlock(pos, state.setValue(PortalPart.PROPERTY, part), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
        }
    }

    /**
     * Portal plane directions per axis index (X, Y, Z) - what a portal's
     * particles fan around.
     */
    private static final Direction[][] PLANE_DIRECTIONS = {
            {Direction.EAST, Direction.WEST, Direction.UP, Direction.DOWN},
            {Direction.EAST, Direction.WEST, Direction.SOUTH, Direction.NORTH},
            {Direction.SOUTH, Direction.NORTH, Direction.UP, Direction.DOWN}
    };

}
