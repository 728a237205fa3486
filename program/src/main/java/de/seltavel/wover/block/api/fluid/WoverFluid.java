/*
 * Implements a flowing fluid whose numbers and water-like effects come from FluidSettings. create
 * builds a source and a flowing instance sharing one Parts object, so the block bound later and
 * the id and bucket given at registration are seen by both. The block must be bound before
 * createLegacyBlock is used, and bind and registered each succeed once for the pair. Source
 * reports amount 8, Flowing the value of its LEVEL property.
 */
package de.seltavel.wover.block.api.fluid;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.InsideBlockEffectType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A fluid whose behaviour is declared by {@link FluidSettings}.
 * <p>
 * The source and flowing state share their block, bucket and id.
 */
public abstract class WoverFluid extends FlowingFluid {
    private final FluidSettings settings;
    /**
     * Shared with the sibling state, so a field set through one state changes both.
     */
    private final Parts parts;

    private WoverFluid(FluidSettings settings, Parts parts) {
        this.settings = settings;
        this.parts = parts;
    }

    /**
     * Creates the source and the flowing state of a new fluid.
     *
     * @return the source state
     */
    public static Source create(FluidSettings settings) {
        Parts parts = new Parts();
        // Both states exist before either is returned, so getSource and getFlowing never return
        // null afterwards.
        parts.source = new Source(settings, parts);
        parts.flowing = new Flowing(settings, parts);
        return parts.source;
    }

    public FluidSettings settings() {
        return settings;
    }

    public @Nullable Identifier id() {
        return parts.id;
    }

    public @Nullable LiquidBlock block() {
        return parts.block;
    }

    void bind(LiquidBlock block) {
        // Because Parts is shared, a second bind throws even when it comes through the sibling
        // state.
        if (parts.block != null) {
            throw new IllegalStateException("The fluid already has its block " + parts.block);
        }
        parts.block = block;
    }

    public void registered(Identifier id, @Nullable Item bucket) {
        // The id is shared, so a second call through either state throws.
        if (parts.id != null) {
            throw new IllegalStateException("The fluid " + parts.id + " is already registered");
        }
        parts.id = id;
        parts.bucket = bucket;
    }

    @Override
    public Fluid getFlowing() {
        return parts.flowing;
    }

    @Override
    public Fluid getSource() {
        return parts.source;
    }

    @Override
    public Item getBucket() {
        // Without a bucket item the fluid reports air.
        return parts.bucket == null ? Items.AIR : parts.bucket;
    }

    @Override
    public boolean isSame(Fluid other) {
        // Identity against the shared pair makes source and flowing the same fluid, but not any
        // other fluid, even one with equal settings.
        return other == parts.source || other == parts.flowing;
    }

    @Override
    protected boolean canConvertToSource(ServerLevel level) {
        // Both the infinite setting and the water source conversion game rule must be on for
        // sources to form new sources.
        return settings.infinite() && level.getGameRules().get(GameRules.WATER_SOURCE_CONVERSION);
    }

    @Override
    protected void beforeDestroyingBlock(LevelAccessor level, BlockPos pos, BlockState state) {
        // The washed-away block drops its items, together with its block entity's contents when it
        // has one.
        BlockEntity blockEntity = state.hasBlockEntity() ? level.getBlockEntity(pos) : null;
        Block.dropResources(state, level, pos, blockEntity);
    }

    @Override
    protected int getSlopeFindDistance(LevelReader level) {
        return settings.spread();
    }

    @Override
    protected int getDropOff(LevelReader level) {
        return settings.dropOff();
    }

    @Override
    public int getTickDelay(LevelReader level) {
        return settings.tickRate();
    }

    @Override
    protected boolean canBeReplacedWith(
            FluidState state,
            BlockGetter level,
            BlockPos pos,
            Fluid other,
            Direction direction
    ) {
        // Only fluid flowing down into this one may replace it; a water-like fluid yields to
        // anything outside the water tag, any other fluid to anything that is not itself.
        return direction == Direction.DOWN
                && (settings.waterLike() ? !other.is(FluidTags.WATER) : !isSame(other));
    }

    @Override
    protected float getExplosionResistance() {
        return 100F;
    }

    @Override
    protected BlockState createLegacyBlock(FluidState state) {
        if (parts.block == null) {
            throw new IllegalStateException("The fluid " + parts.id + " has no block");
        }
        // The block gets the legacy level of the fluid state, so the placed block matches it.
        return parts.block.defaultBlockState().setValue(LiquidBlock.LEVEL, getLegacyLevel(state));
    }

    @Override
    public Optional<SoundEvent> getPickupSound() {
        return Optional.of(SoundEvents.BUCKET_FILL);
    }

    @Override
    protected @Nullable ParticleOptions getDripParticle() {
        return settings.waterLike() ? ParticleTypes.DRIPPING_WATER : null;
    }

    @Override
    protected void animateTick(
            Level level,
            BlockPos pos,
            FluidState state,
            RandomSource random
    ) {
        if (!settings.waterLike()) return;
        // Flowing, non-falling states play the ambient water sound about once in 64 calls; sources
        // and falling states instead spawn an underwater particle about once in 10.
        if (!state.isSource() && !state.getValue(FALLING)) {
            if (random.nextInt(64) == 0) {
                level.playLocalSound(
                        pos.getX() + 0.5d,
                        pos.getY() + 0.5d,
                        pos.getZ() + 0.5d,
                        SoundEvents.WATER_AMBIENT,
                        SoundSource.AMBIENT,
                        random.nextFloat() * 0.25f + 0.75f,
                        random.nextFloat() + 0.5f,
                        false
                );
            }
        } else if (random.nextInt(10) == 0) {
            level.addParticle(
                    ParticleTypes.UNDERWATER,
                    pos.getX() + random.nextDouble(),
                    pos.getY() + random.nextDouble(),
                    pos.getZ() + random.nextDouble(),
                    0d,
                    0d,
                    0d
            );
        }
    }

    @Override
    protected void entityInside(Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier effectApplier) {
        if (settings.waterLike()) {
            effectApplier.apply(InsideBlockEffectType.EXTINGUISH);
        }
        // A viscosity of 0.25 keeps 0.75 of the entity's motion on each axis; 0 skips the
        // slowdown.
        if (settings.viscosity() > 0f) {
            // slow entities down equally in every direction
            double keep = 1d - settings.viscosity();
            // createLegacyBlock throws here if no block has been bound.
            entity.makeStuckInBlock(createLegacyBlock(entity.level().getFluidState(pos)), new Vec3(keep, keep, keep));
        }
    }

    /**
     * Filled after construction: source and flowing by create, block by bind, id and bucket by
     * registered.
     */
    private static final class Parts {
        private Source source;
        private Flowing flowing;
        @Nullable
        private LiquidBlock block;
        @Nullable
        private Item bucket;
        @Nullable
        private Identifier id;
    }

    public static final class Source extends WoverFluid {
        private Source(FluidSettings settings, Parts parts) {
            super(settings, parts);
        }

        @Override
        public int getAmount(FluidState state) {
            // A source is always full.
            return 8;
        }

        @Override
        public boolean isSource(FluidState state) {
            return true;
        }
    }

    public static final class Flowing extends WoverFluid {
        private Flowing(FluidSettings settings, Parts parts) {
            super(settings, parts);
        }

        @Override
        protected void createFluidStateDefinition(StateDefinition.Builder<Fluid, FluidState> builder) {
            super.createFluidStateDefinition(builder);
            // Only the flowing state carries LEVEL, so only its amount can range from 1 to 8.
            builder.add(LEVEL);
        }

        @Override
        public int getAmount(FluidState state) {
            return state.getValue(LEVEL);
        }

        @Override
        public boolean isSource(FluidState state) {
            return false;
        }
    }
}
