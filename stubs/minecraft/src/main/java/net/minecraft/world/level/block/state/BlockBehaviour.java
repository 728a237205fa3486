// Stand-in for Minecraft (not served from Maven Central): a block's settings and overridable hooks, and the state base that calls them.
package net.minecraft.world.level.block.state;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The state queries read the owner block's hooks and properties on every call; Minecraft's states
 * cache many such results, such as light emission, solidity and collision shapes, when they are
 * built.
 */
public abstract class BlockBehaviour {
    protected final Properties properties;
    protected final boolean hasCollision;
    protected final float explosionResistance;
    protected final boolean isRandomlyTicking;
    protected final SoundType soundType;
    protected final float friction;
    private Optional<ResourceKey<LootTable>> drops;
    private String descriptionId;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
        this.hasCollision = properties.hasCollision;
        this.explosionResistance = properties.explosionResistance;
        this.isRandomlyTicking = properties.isRandomlyTicking;
        this.soundType = properties.soundType;
        this.friction = properties.friction;
        this.drops = properties.drops;
        this.descriptionId = properties.descriptionId;
    }

    /** The key this block was made for: the one in its properties, else the one it was registered under. */
    protected abstract ResourceKey<net.minecraft.world.level.block.Block> blockKey();

    public Optional<ResourceKey<LootTable>> getLootTable() {
        if (drops == null) {
            ResourceKey<Block> key = blockKey();
            drops = key == null ? Optional.empty()
                    : Optional.of(ResourceKey.create(Registries.LOOT_TABLE, key.identifier().withPrefix("blocks/")));
        }
        return drops;
    }

    public String getDescriptionId() {
        if (descriptionId == null) {
            // A missing key gives block.unregistered here, and no drops in getLootTable;
            // Minecraft's block constructor throws when no id was set in its properties.
            ResourceKey<Block> key = blockKey();
            descriptionId = key == null ? "block.unregistered" : "block." + key.identifier().getNamespace() + "." + key.identifier().getPath().replace('/', '.');
        }
        return descriptionId;
    }

    public float getExplosionResistance() {
        return explosionResistance;
    }

    public float defaultDestroyTime() {
        return properties.destroyTime;
    }

    public MapColor defaultMapColor() {
        return properties.mapColor.apply(asBlock().defaultBlockState());
    }

    public float getFriction() {
        return friction;
    }

    protected boolean isRandomlyTicking(BlockState state) {
        return isRandomlyTicking;
    }

    protected abstract Block asBlock();

    // ---- hooks a block overrides; the state calls them ----

    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction direction,
                                     BlockPos neighborPos, BlockState neighborState, RandomSource random) {
        return state;
    }

    /** A full cube; air has no shape. */
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return properties.isAir ? Shapes.empty() : Shapes.block();
    }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return hasCollision ? state.getShape(level, pos, context) : Shapes.empty();
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                          InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        return switch (type) {
            case LAND -> !state.isCollisionShapeFullBlock(net.minecraft.world.level.EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
            case WATER -> state.getFluidState().is(net.minecraft.tags.FluidTags.WATER);
            case AIR -> !state.isCollisionShapeFullBlock(net.minecraft.world.level.EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        };
    }

    protected boolean isSignalSource(BlockState state) {
        return false;
    }

    protected int ownSignal(BlockState state, BlockGetter level, BlockPos pos) {
        return 0;
    }

    protected boolean propagatesSkylightDown(BlockState state) {
        return !Block.isShapeFullBlock(state.getShape(net.minecraft.world.level.EmptyBlockGetter.INSTANCE, BlockPos.ZERO)) && state.getFluidState().isEmpty();
    }

    protected boolean skipRendering(BlockState state, BlockState adjacentState, Direction direction) {
        return false;
    }

    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        return state.isCollisionShapeFullBlock(level, pos) ? 0.2F : 1.0F;
    }

    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
    }

    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier effectApplier, boolean isPrecise) {
    }

    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, Orientation orientation, boolean movedByPiston) {
    }

    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
    }

    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        tick(state, level, pos, random);
    }

    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state;
    }

    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state;
    }

    protected FluidState getFluidState(BlockState state) {
        return Fluids.EMPTY.defaultFluidState();
    }

    protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
        return new ItemStack(asBlock());
    }

    protected boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
        // Ignores the held item; Minecraft also refuses when the player holds this block's own
        // item.
        return state.canBeReplaced();
    }

    protected boolean canBeReplaced(BlockState state, Fluid fluid) {
        return state.canBeReplaced() || !state.isSolid();
    }

    /** An explosion that destroys blocks drops this one's item and removes it. */
    protected void onExplosionHit(BlockState state, ServerLevel level, BlockPos pos, net.minecraft.world.level.Explosion explosion,
                                  java.util.function.BiConsumer<ItemStack, BlockPos> onHit) {
        var interaction = explosion.getBlockInteraction();
        if (state.isAir() || interaction == net.minecraft.world.level.Explosion.BlockInteraction.KEEP
                || interaction == net.minecraft.world.level.Explosion.BlockInteraction.TRIGGER_BLOCK) return;
        // Drops one stack of the block's own item when any loot table is named; Minecraft rolls
        // that loot table instead, with explosion decay, and afterwards tells the block it was
        // exploded.
        if (getLootTable().isPresent() && asBlock().asItem() != net.minecraft.world.item.Items.AIR) onHit.accept(new ItemStack(asBlock()), pos);
        level.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    public enum OffsetType {
        NONE, XZ, XYZ
    }

    @FunctionalInterface
    public interface StatePredicate {
        boolean test(BlockState state, BlockGetter level, BlockPos pos);
    }

    @FunctionalInterface
    public interface StateArgumentPredicate<A> {
        boolean test(BlockState state, BlockGetter level, BlockPos pos, A argument);
    }

    public static class Properties {
        Function<BlockState, MapColor> mapColor = s -> MapColor.NONE;
        boolean hasCollision = true;
        SoundType soundType = SoundType.STONE;
        ToIntFunction<BlockState> lightEmission = s -> 0;
        float explosionResistance;
        float destroyTime;
        boolean requiresCorrectToolForDrops;
        boolean isRandomlyTicking;
        float friction = 0.6F;
        float speedFactor = 1.0F;
        float jumpFactor = 1.0F;
        Optional<ResourceKey<LootTable>> drops;
        String descriptionId;
        ResourceKey<Block> id;
        boolean canOcclude = true;
        boolean isAir;
        boolean ignitedByLava;
        boolean liquid;
        boolean forceSolidOff;
        boolean forceSolidOn;
        PushReaction pushReaction = PushReaction.PUSH_PULL;
        boolean spawnTerrainParticles = true;
        NoteBlockInstrument instrument = NoteBlockInstrument.HARP;
        boolean replaceable;
        StateArgumentPredicate<EntityType<?>> isValidSpawn = (s, l, p, t) -> s.isFaceSturdy(l, p, Direction.UP) && s.getLightEmission() < 14;
        StatePredicate isRedstoneConductor = (s, l, p) -> s.isCollisionShapeFullBlock(l, p);
        StatePredicate isSuffocating = (s, l, p) -> s.blocksMotion() && s.isCollisionShapeFullBlock(l, p);
        StateArgumentPredicate<AABB> isViewBlocking = (s, l, p, box) -> s.blocksMotion() && s.isCollisionShapeFullBlock(l, p);
        StatePredicate emissiveRendering = (s, l, p) -> false;
        boolean dynamicShape;
        OffsetType offsetType = OffsetType.NONE;

        private Properties() {
        }

        public static Properties of() {
            return new Properties();
        }

        public Properties setId(ResourceKey<Block> id) {
            this.id = id;
            return this;
        }

        public ResourceKey<Block> id() {
            return id;
        }

        public Properties mapColor(MapColor color) {
            this.mapColor = s -> color;
            return this;
        }

        public Properties noCollision() {
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }

        public Properties noOcclusion() {
            this.canOcclude = false;
            return this;
        }

        public Properties friction(float friction) {
            this.friction = friction;
            return this;
        }

        public Properties sound(SoundType soundType) {
            this.soundType = soundType;
            return this;
        }

        public Properties lightLevel(ToIntFunction<BlockState> lightEmission) {
            this.lightEmission = lightEmission;
            return this;
        }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }

        public Properties strength(float strength) {
            return strength(strength, strength);
        }

        public Properties instabreak() {
            return strength(0.0F);
        }

        public Properties randomTicks() {
            this.isRandomlyTicking = true;
            return this;
        }

        public Properties dynamicShape() {
            this.dynamicShape = true;
            return this;
        }

        public Properties noLootTable() {
            this.drops = Optional.empty();
            return this;
        }

        public Properties overrideLootTable(Optional<ResourceKey<LootTable>> drops) {
            this.drops = drops;
            return this;
        }

        public Properties overrideDescription(String descriptionId) {
            this.descriptionId = descriptionId;
            return this;
        }

        public Properties ignitedByLava() {
            this.ignitedByLava = true;
            return this;
        }

        public Properties liquid() {
            this.liquid = true;
            return this;
        }

        public Properties forceSolidOn() {
            this.forceSolidOn = true;
            return this;
        }

        public Properties forceSolidOff() {
            this.forceSolidOff = true;
            return this;
        }

        public Properties pushReaction(PushReaction pushReaction) {
            this.pushReaction = pushReaction;
            return this;
        }

        public Properties air() {
            this.isAir = true;
            return this;
        }

        public Properties isValidSpawn(StateArgumentPredicate<EntityType<?>> predicate) {
            this.isValidSpawn = predicate;
            return this;
        }

        public Properties isRedstoneConductor(StatePredicate predicate) {
            this.isRedstoneConductor = predicate;
            return this;
        }

        public Properties isSuffocating(StatePredicate predicate) {
            this.isSuffocating = predicate;
            return this;
        }

        public Properties isViewBlocking(StateArgumentPredicate<AABB> predicate) {
            this.isViewBlocking = predicate;
            return this;
        }

        public Properties requiresCorrectToolForDrops() {
            this.requiresCorrectToolForDrops = true;
            return this;
        }

        public Properties noTerrainParticles() {
            this.spawnTerrainParticles = false;
            return this;
        }

        public Properties instrument(NoteBlockInstrument instrument) {
            this.instrument = instrument;
            return this;
        }

        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        public Properties offsetType(OffsetType offsetType) {
            this.offsetType = offsetType;
            return this;
        }
    }

    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) {
            super(owner, values);
        }

        protected abstract BlockState asState();

        public Block getBlock() {
            return owner;
        }

        public Holder<Block> typeHolder() {
            return owner.builtInRegistryHolder();
        }

        public boolean is(Block block) {
            return owner == block;
        }

        public boolean is(TagKey<Block> tag) {
            return owner.builtInRegistryHolder().is(tag);
        }

        public boolean is(TagKey<Block> tag, java.util.function.Predicate<BlockStateBase> predicate) {
            return is(tag) && predicate.test(this);
        }

        public boolean is(HolderSet<Block> blocks) {
            return blocks.contains(owner.builtInRegistryHolder());
        }

        public boolean is(Holder<Block> block) {
            return block.value() == owner;
        }

        public boolean is(ResourceKey<Block> key) {
            return owner.builtInRegistryHolder().is(key);
        }

        public Stream<TagKey<Block>> tags() {
            return owner.builtInRegistryHolder().tags();
        }

        public boolean isAir() {
            return owner.properties.isAir;
        }

        public boolean liquid() {
            return owner.properties.liquid;
        }

        public boolean canBeReplaced() {
            return owner.properties.replaceable;
        }

        public boolean canBeReplaced(BlockPlaceContext context) {
            return owner.canBeReplaced(asState(), context);
        }

        public boolean canBeReplaced(Fluid fluid) {
            return owner.canBeReplaced(asState(), fluid);
        }

        public boolean canOcclude() {
            return owner.properties.canOcclude;
        }

        public boolean isSolidRender() {
            return canOcclude() && Block.isShapeFullBlock(getShape(net.minecraft.world.level.EmptyBlockGetter.INSTANCE, BlockPos.ZERO));
        }

        /** Solid: forced on, or (not forced off) a shape at least as big as most of a block. */
        public boolean isSolid() {
            if (owner.properties.forceSolidOn) return true;
            if (owner.properties.forceSolidOff) return false;
            VoxelShape shape = getCollisionShape(net.minecraft.world.level.EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
            if (shape.isEmpty()) return false;
            AABB b = shape.bounds();
            // Compares volume here, where Minecraft compares the mean edge length of the bounds; a
            // bottom slab 1 by 0.5 by 1 has volume 0.5 and height 0.5, so it is not solid here,
            // but its mean edge (1 + 0.5 + 1) / 3 = 0.833 makes it solid in Minecraft.
            return b.getXsize() * b.getYsize() * b.getZsize() >= 0.7291666666666666 || b.getYsize() >= 1.0;
        }

        public boolean blocksMotion() {
            return !isAir() && owner.hasCollision && !getCollisionShape(net.minecraft.world.level.EmptyBlockGetter.INSTANCE, BlockPos.ZERO).isEmpty();
        }

        public boolean hasBlockEntity() {
            return owner instanceof EntityBlock;
        }

        public int getLightEmission() {
            return owner.properties.lightEmission.applyAsInt(asState());
        }

        public boolean emissiveRendering() {
            return owner.properties.emissiveRendering.test(asState(), net.minecraft.world.level.EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        }

        public boolean propagatesSkylightDown() {
            return owner.propagatesSkylightDown(asState());
        }

        public float getDestroySpeed(BlockGetter level, BlockPos pos) {
            return owner.properties.destroyTime;
        }

        public boolean requiresCorrectToolForDrops() {
            return owner.properties.requiresCorrectToolForDrops;
        }

        public SoundType getSoundType() {
            return owner.soundType;
        }

        public NoteBlockInstrument instrument() {
            return owner.properties.instrument;
        }

        public MapColor getMapColor(BlockGetter level, BlockPos pos) {
            return owner.properties.mapColor.apply(asState());
        }

        public FluidState getFluidState() {
            return owner.getFluidState(asState());
        }

        public VoxelShape getShape(BlockGetter level, BlockPos pos) {
            return getShape(level, pos, CollisionContext.empty());
        }

        public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
            return owner.getShape(asState(), level, pos, context);
        }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
            return getCollisionShape(level, pos, CollisionContext.empty());
        }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
            return owner.getCollisionShape(asState(), level, pos, context);
        }

        public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
            return Block.isShapeFullBlock(getCollisionShape(level, pos));
        }

        /** Sturdy: the shape covers the whole face. */
        public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction direction) {
            VoxelShape shape = getCollisionShape(level, pos);
            if (shape.isEmpty()) return false;
            VoxelShape face = switch (direction) {
                case DOWN -> Shapes.box(0, 0, 0, 1, 0.0625, 1);
                case UP -> Shapes.box(0, 0.9375, 0, 1, 1, 1);
                case NORTH -> Shapes.box(0, 0, 0, 1, 1, 0.0625);
                case SOUTH -> Shapes.box(0, 0, 0.9375, 1, 1, 1);
                case WEST -> Shapes.box(0, 0, 0, 0.0625, 1, 1);
                case EAST -> Shapes.box(0.9375, 0, 0, 1, 1, 1);
            };
            // Needs the shape to fill a 1/16-thick layer at the face, while Minecraft checks only
            // the shape's outline on the face plane; a full-width plate from y 0.95 to 1 leaves
            // 0.9375 to 0.95 uncovered, so UP is not sturdy here but is in Minecraft.
            return !Shapes.joinIsNotEmpty(face, shape, net.minecraft.world.phys.shapes.BooleanOp.ONLY_FIRST);
        }

        public boolean canSurvive(LevelReader level, BlockPos pos) {
            return owner.canSurvive(asState(), level, pos);
        }

        public boolean isSignalSource() {
            return owner.isSignalSource(asState());
        }

        public int getSignal(BlockGetter level, BlockPos pos, Direction direction) {
            // direction is ignored, so a block gives one strength to every side; Minecraft passes
            // it to the block's own signal method.
            return owner.ownSignal(asState(), level, pos);
        }

        public BlockState rotate(Rotation rotation) {
            return owner.rotate(asState(), rotation);
        }

        public BlockState mirror(Mirror mirror) {
            return owner.mirror(asState(), mirror);
        }

        public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
            owner.onPlace(asState(), level, pos, oldState, movedByPiston);
        }

        public void affectNeighborsAfterRemoval(ServerLevel level, BlockPos pos, boolean movedByPiston) {
            owner.affectNeighborsAfterRemoval(asState(), level, pos, movedByPiston);
        }

        public BlockState updateShape(LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction direction, BlockPos neighborPos,
                                      BlockState neighborState, RandomSource random) {
            return owner.updateShape(asState(), level, ticks, pos, direction, neighborPos, neighborState, random);
        }

        public void handleNeighborChanged(Level level, BlockPos pos, Block neighborBlock, Orientation orientation, boolean movedByPiston) {
            owner.neighborChanged(asState(), level, pos, neighborBlock, orientation, movedByPiston);
        }

        public void tick(ServerLevel level, BlockPos pos, RandomSource random) {
            owner.tick(asState(), level, pos, random);
        }

        public boolean isRandomlyTicking() {
            return owner.isRandomlyTicking(asState());
        }

        public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) {
            owner.randomTick(asState(), level, pos, random);
        }

        public void entityInside(Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier effectApplier, boolean isPrecise) {
            owner.entityInside(asState(), level, pos, entity, effectApplier, isPrecise);
        }

        public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
            return owner.useWithoutItem(asState(), level, hit.getBlockPos(), player, hit);
        }

        public InteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
            return owner.useItemOn(stack, asState(), level, hit.getBlockPos(), player, hand, hit);
        }

        public void onExplosionHit(ServerLevel level, BlockPos pos, net.minecraft.world.level.Explosion explosion,
                                   java.util.function.BiConsumer<ItemStack, BlockPos> onHit) {
            owner.onExplosionHit(asState(), level, pos, explosion, onHit);
        }
    }
}
