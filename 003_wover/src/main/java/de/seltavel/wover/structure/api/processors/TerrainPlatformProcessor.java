package de.seltavel.wover.structure.api.processors;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.structure.api.markers.TerrainMarkerBlock;
import de.seltavel.wover.structure.impl.processors.StructureProcessorManagerImpl;
import de.seltavel.wover.structure.impl.processors.TerrainPlatformShape;
import de.seltavel.wover.structure.impl.processors.TerrainPlatformShape.Zone;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectRBTreeMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fits the terrain around a structure piece, using marker blocks authored into
 * the piece.
 *
 * <p>Markers:
 * <ul>
 *   <li>{@link TerrainMarkerBlock#PLATFORM} (or the configured {@link Anchor} block) — per-column
 *       reference level</li>
 *   <li>{@link TerrainMarkerBlock#EDGE} — a column levelled at the marker height</li>
 *   <li>two or more {@link TerrainMarkerBlock#BOUNDS} markers — clamp the shaped zone to their
 *       XZ rectangle</li>
 * </ul>
 *
 * <p>Columns are filled up or carved down to the reference level; around the markers the
 * terrain is optionally sloped ({@link Slope}) or carved ({@link Carve}) toward it within the
 * zone described by {@link Reach} and {@link Rim}.
 */
public class TerrainPlatformProcessor implements StructureProcessor {
    public static final int SUPPORT_CRUST = 4;

    public record Anchor(@NotNull BlockState marker) {
        public static final Anchor DEFAULT = new Anchor(TerrainMarkerBlock.PLATFORM);
        public static final Codec<Anchor> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                STATE_CODEC.optionalFieldOf("marker", TerrainMarkerBlock.PLATFORM).forGetter(Anchor::marker)
        ).apply(instance, Anchor::new));
    }

    public record FillBlocks(@NotNull BlockState top, @NotNull BlockState under) {
        public static final FillBlocks GRASS = new FillBlocks(Blocks.GRASS_BLOCK.defaultBlockState(), Blocks.DIRT.defaultBlockState());
        public static final Codec<FillBlocks> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                STATE_CODEC.fieldOf("top").forGetter(FillBlocks::top),
                STATE_CODEC.fieldOf("under").forGetter(FillBlocks::under)
        ).apply(instance, FillBlocks::new));
    }

    public enum MaterialSource implements StringRepresentable {
        SAMPLE("sample"),
        SELF("self");

        public static final Codec<MaterialSource> CODEC = StringRepresentable.fromEnum(MaterialSource::values);

        private final String name;

        MaterialSource(String name) {this.name = name;}

        @Override
        public @NotNull String getSerializedName() {return this.name;}
    }

    /**
     * Width of the margin ring around the building where terrain may be shaped.
     */
    public record Reach(double min, double max, double scale, double bias) {
        public static final Reach DEFAULT = new Reach(2.0, 4.0, 6.0, 0.3);

        public static final Codec<Reach> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.doubleRange(0.0, 32.0).optionalFieldOf("min", DEFAULT.min).forGetter(Reach::min),
                Codec.doubleRange(0.0, 32.0).optionalFieldOf("max", DEFAULT.max).forGetter(Reach::max),
                Codec.doubleRange(1.0, 256.0).optionalFieldOf("scale", DEFAULT.scale).forGetter(Reach::scale),
                Codec.doubleRange(0.0, 1.0).optionalFieldOf("bias", DEFAULT.bias).forGetter(Reach::bias)
        ).apply(instance, Reach::new)).validate(r -> r.min <= r.max
                ? DataResult.success(r)
                : DataResult.error(() -> "reach.min (" + r.min + ") is larger than reach.max (" + r.max + ")"));
    }

    /**
     * Organic boundary around the terrain zone.
     */
    public record Rim(double noise, double scale) {
        public static final Rim DEFAULT = new Rim(1.0, 5.0);

        public static final Codec<Rim> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.doubleRange(0.0, 16.0).optionalFieldOf("noise", DEFAULT.noise).forGetter(Rim::noise),
                Codec.doubleRange(1.0, 256.0).optionalFieldOf("scale", DEFAULT.scale).forGetter(Rim::scale)
        ).apply(instance, Rim::new));
    }

    /**
     * Falloff used where the terrain lies below the platform: the filled surface
     * drops away from the platform level toward the original ground.
     */
    public record Slope(double spread, double roughness, double scale) {
        public static final Slope DEFAULT = new Slope(1.5, 1.0, 4.0);

        public static final Codec<Slope> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.doubleRange(0.1, 16.0).optionalFieldOf("spread", DEFAULT.spread).forGetter(Slope::spread),
                Codec.doubleRange(0.0, 8.0).optionalFieldOf("roughness", DEFAULT.roughness).forGetter(Slope::roughness),
                Codec.doubleRange(1.0, 256.0).optionalFieldOf("scale", DEFAULT.scale).forGetter(Slope::scale)
        ).apply(instance, Slope::new));
    }

    /**
     * Removal of terrain that stands higher than the platform level.
     *
     * @param spread     rise per block walked away from the platform
     * @param maxHeight  how far above the platform level the column is scanned and cleared
     * @param clearTrees also clear logs and leaves above the new surface
     */
    public record Carve(double spread, int maxHeight, boolean clearTrees) {
        public static final Carve DEFAULT = new Carve(1.0, 6, false);

        public static final Codec<Carve> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.doubleRange(0.1, 16.0).optionalFieldOf("spread", DEFAULT.spread).forGetter(Carve::spread),
                Codec.intRange(1, 64).optionalFieldOf("max_height", DEFAULT.maxHeight).forGetter(Carve::maxHeight),
                Codec.BOOL.optionalFieldOf("clear_trees", DEFAULT.clearTrees).forGetter(Carve::clearTrees)
        ).apply(instance, Carve::new));
    }

    // Accepts the command-syntax string form ("block[key=value,...]") first and falls back to the
    // standard block state codec.
    private static final Codec<BlockState> STATE_CODEC = Codec.withAlternative(
            Codec.STRING.comapFlatMap(TerrainPlatformProcessor::parseState, BlockStateParser::serialize),
            BlockState.CODEC);

    private static DataResult<BlockState> parseState(String value) {
        try {
            return DataResult.success(BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK, value, false).blockState());
        } catch (CommandSyntaxException e) {
            return DataResult.error(() -> "Invalid block state '" + value + "': " + e.getMessage());
        }
    }

    /**
     * Either a string ("sample" or "self") or an object with top and under.
     */
    private static final Codec<Either<MaterialSource, FillBlocks>> MATERIAL_CODEC = Codec.either(
            MaterialSource.CODEC, FillBlocks.CODEC);

    public static final MapCodec<TerrainPlatformProcessor> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Anchor.CODEC.optionalFieldOf("anchor", Anchor.DEFAULT).forGetter(p -> p.anchor),
            Codec.intRange(1, 64).optionalFieldOf("max_depth", 16).forGetter(p -> p.maxDepth),
            MATERIAL_CODEC.optionalFieldOf("material", Either.left(MaterialSource.SAMPLE)).forGetter(p -> p.material),
            FillBlocks.CODEC.optionalFieldOf("fallback", FillBlocks.GRASS).forGetter(p -> p.fallback),
            Codec.BOOL.optionalFieldOf("fill_fluids", false).forGetter(p -> p.fillFluids),
            Codec.intRange(0, 16).optionalFieldOf("fluid_depth", 2).forGetter(p -> p.fluidDepth),
            Codec.BOOL.optionalFieldOf("keep_cover", true).forGetter(p -> p.keepCover),
            Codec.BOOL.optionalFieldOf("support", false).forGetter(p -> p.support),
            Reach.CODEC.optionalFieldOf("reach", Reach.DEFAULT).forGetter(p -> p.reach),
            Rim.CODEC.optionalFieldOf("rim", Rim.DEFAULT).forGetter(p -> p.rim),
            Slope.CODEC.optionalFieldOf("slope").forGetter(p -> p.slope),
            Carve.CODEC.optionalFieldOf("carve").forGetter(p -> p.carve)
    ).apply(instance, TerrainPlatformProcessor::new));

    private final Anchor anchor;
    private final int maxDepth;
    private final Either<MaterialSource, FillBlocks> material;
    private final FillBlocks fallback;
    private final boolean fillFluids;
    private final int fluidDepth;
    private final boolean keepCover;
    /**
     * Foundation completion: hollows under the shaped surface are filled, solid template
     * blocks on the top platform layer add edge columns, and roofs above carved columns
     * are opened.
     */
    private final boolean support;
    private final Reach reach;
    private final Rim rim;
    private final Optional<Slope> slope;
    private final Optional<Carve> carve;

    public TerrainPlatformProcessor(
            @NotNull Anchor anchor,
            int maxDepth,
            @NotNull Either<MaterialSource, FillBlocks> material,
            @NotNull FillBlocks fallback,
            boolean fillFluids,
            int fluidDepth,
            boolean keepCover,
            boolean support,
            @NotNull Reach reach,
            @NotNull Rim rim,
            @NotNull Optional<Slope> slope,
            @NotNull Optional<Carve> carve
    ) {
        this.anchor = anchor;
        this.maxDepth = maxDepth;
        this.material = material;
        this.fallback = fallback;
        this.fillFluids = fillFluids;
        this.fluidDepth = fluidDepth;
        this.keepCover = keepCover;
        this.support = support;
        this.reach = reach;
        this.rim = rim;
        this.slope = slope;
        this.carve = carve;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Reach reach() {return reach;}

    public Rim rim() {return rim;}

    public Optional<Slope> slope() {return slope;}

    public Optional<Carve> carve() {return carve;}

    public Anchor anchor() {return anchor;}

    @Override
    public @NotNull MapCodec<? extends StructureProcessor> codec() {
        return StructureProcessorManagerImpl.TERRAIN_PLATFORM;
    }

    @Override
    public boolean evaluatesEntirePieceState() {
        return true;
    }

    private enum Mark {PLATFORM, EDGE, BOUNDS}

    private @Nullable Mark markOf(BlockState state) {
        TerrainMarkerBlock.Kind kind = TerrainMarkerBlock.kindOf(state);
        if (kind != null) {
            return switch (kind) {
                case PLATFORM -> Mark.PLATFORM;
                case EDGE -> Mark.EDGE;
                case BOUNDS -> Mark.BOUNDS;
            };
        }
        // Otherwise the configured anchor block marks a platform column.
        return state.is(anchor.marker().getBlock()) ? Mark.PLATFORM : null;
    }

    /**
     * y is fixed at 0 so every block of an x/z column maps to the same key.
     */
    private static long column(int x, int z) {
        return BlockPos.asLong(x, 0, z);
    }

    @Override
    public @NotNull List<StructureBlockInfo> finalizeProcessing(
            @NotNull ServerLevelAccessor level,
            @NotNull BlockPos position,
            @NotNull BlockPos referencePos,
            @NotNull List<StructureBlockInfo> originalBlockInfoList,
            @NotNull List<StructureBlockInfo> processedBlockInfoList,
            @NotNull StructurePlaceSettings settings) {
        // The extra 256 slots leave room for the terrain writes added by flush.
        List<StructureBlockInfo> out = new ArrayList<>(processedBlockInfoList.size() + 256);

        // Index the processed blocks once so the per-column queries below are map lookups.
        Long2ObjectOpenHashMap<BlockState> placed = new Long2ObjectOpenHashMap<>();
        // Authored air is only tracked with support on. Without it, after() reads the world block
        // at those positions.
        LongOpenHashSet templateAir = new LongOpenHashSet();
        Long2ObjectOpenHashMap<IntArrayList> loose = new Long2ObjectOpenHashMap<>();
        Long2IntOpenHashMap platform = new Long2IntOpenHashMap();
        Long2IntOpenHashMap edge = new Long2IntOpenHashMap();
        // Integer.MIN_VALUE marks an empty column, so the first marker in a column always replaces
        // it.
        platform.defaultReturnValue(Integer.MIN_VALUE);
        edge.defaultReturnValue(Integer.MIN_VALUE);

        int bMinX = Integer.MAX_VALUE;
        int bMinZ = Integer.MAX_VALUE;
        int bMaxX = Integer.MIN_VALUE;
        int bMaxZ = Integer.MIN_VALUE;
        int boundsCount = 0;

        for (StructureBlockInfo info : processedBlockInfoList) {
            Mark mark = markOf(info.state());
            BlockPos p = info.pos();
            if (mark == null) {
                // The stored index is this block's slot in out, taken before the add. That holds
                // only because out is never reordered or shrunk until the final removeIf; dropped
                // entries are set to null instead.
                if (isLoose(info)) loose.computeIfAbsent(column(p.getX(), p.getZ()), c -> new IntArrayList()).add(out.size());
                out.add(info);
                // Remember the template's own non-air blocks by position.
                if (!info.state().isAir()) placed.put(p.asLong(), info.state());
                // With support on, authored air is remembered so it reads as air instead of the world's block.
                else if (support) templateAir.add(p.asLong());
                continue;
            }
            long col = column(p.getX(), p.getZ());
            switch (mark) {
                // A column with several markers of one kind keeps the highest one.
                case PLATFORM -> {if (p.getY() > platform.get(col)) platform.put(col, p.getY());}
                case EDGE -> {if (p.getY() > edge.get(col)) edge.put(col, p.getY());}
                case BOUNDS -> {
                    boundsCount++;
                    bMinX = Math.min(bMinX, p.getX());
                    bMinZ = Math.min(bMinZ, p.getZ());
                    bMaxX = Math.max(bMaxX, p.getX());
                    bMaxZ = Math.max(bMaxZ, p.getZ());
                }
                default -> {}
            }
        }

        // No platform or edge markers: nothing to shape.
        if (platform.isEmpty() && edge.isEmpty()) return out;

        // PLATFORM wins over EDGE in the same column
        for (long col : platform.keySet()) edge.remove(col);

        // With support on, solid or fluid template blocks on the highest platform layer add
        // edge columns one block below that layer.
        if (support && !platform.isEmpty()) {
            // layer is the highest platform marker over all columns, not per column.
            int layer = Integer.MIN_VALUE;
            for (int y : platform.values()) layer = Math.max(layer, y);
            for (StructureBlockInfo info : processedBlockInfoList) {
                BlockPos p = info.pos();
                // Markers and loose blocks never create edge columns.
                if (p.getY() != layer || markOf(info.state()) != null || isLoose(info)) continue;
                // Only blocks with fluid or a non-empty collision shape are used as edge columns.
                if (info.state().getFluidState().isEmpty()
                        && info.state().getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).isEmpty()) continue;
                long col = column(p.getX(), p.getZ());
                if (platform.containsKey(col) || edge.containsKey(col)) continue;
                // These columns are levelled one block below the top platform layer.
                edge.put(col, layer - 1);
            }
        }

        // Platform markers become the shape's sites: x, z and marker height.
        int[][] sites = new int[platform.size()][];
        int i = 0;
        for (Long2IntMap.Entry e : platform.long2IntEntrySet()) sites[i++] = new int[]{BlockPos.getX(e.getLongKey()), BlockPos.getZ(e.getLongKey()), e.getIntValue()};
        // Levels that are not a WorldGenLevel use seed 0, so the shape noise is the same for every
        // world there.
        long seed = level instanceof WorldGenLevel wgl ? wgl.getSeed() : 0L;
        // A single BOUNDS marker gives no rectangle and is ignored.
        TerrainPlatformShape shape = new TerrainPlatformShape(seed, position.getX(), position.getZ(), reach, rim, slope, sites, boundsCount >= 2 ? new int[]{bMinX, bMinZ, bMaxX, bMaxZ} : null);
        int x0 = shape.minX();
        int z0 = shape.minZ();
        int x1 = shape.maxX();
        int z1 = shape.maxZ();
        // Widens the area so edge columns outside the shape's extent are still visited.
        for (long col : edge.keySet()) {
            x0 = Math.min(x0, BlockPos.getX(col));
            z0 = Math.min(z0, BlockPos.getZ(col));
            x1 = Math.max(x1, BlockPos.getX(col));
            z1 = Math.max(z1, BlockPos.getZ(col));
        }
        // Clamp the fitted zone to the BOUNDS footprint.
        if (boundsCount >= 2) {
            x0 = Math.max(x0, bMinX);
            z0 = Math.max(z0, bMinZ);
            x1 = Math.min(x1, bMaxX);
            z1 = Math.min(z1, bMaxZ);
        }

        // Keeps every written column inside the box the placement was given.
        BoundingBox box = settings.getBoundingBox();
        if (box != null) {
            x0 = Math.max(x0, box.minX());
            z0 = Math.max(z0, box.minZ());
            x1 = Math.min(x1, box.maxX());
            z1 = Math.min(z1, box.maxZ());
        }

        boolean rimEnabled = slope.isPresent() || carve.isPresent();
        // One Column is reused for every position; scan() resets its state per column.
        Column column = new Column(level, placed, templateAir, loose, out);
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                long col = column(x, z);
                // Integer.MIN_VALUE from either map means the column has no marker.
                int own = platform.containsKey(col) ? platform.get(col) : edge.get(col);
                if (own != Integer.MIN_VALUE) {
                    // Reference level: fill up or carve down
                    platformColumn(column, x, z, own, selfOf(placed, x, own, z));
                    continue;
                }

                // Outside the marker columns: shoulder columns are levelled like the platform,
                // rim columns are sloped or carved toward the nearest site's level.
                boolean inside = shape.inside(x, z);
                Zone zone = inside ? shape.zone(x, z) : Zone.OUTSIDE;
                if (rimEnabled && zone != Zone.OUTSIDE) {
                    int[] site = shape.nearestSite(x, z);
                    // Columns with no nearest site are left untouched.
                    if (site == null) continue;
                    BlockState self = selfOf(placed, site[0], site[1], site[2]);
                    if (zone == Zone.SHOULDER) platformColumn(column, x, z, site[1], self);
                    else rimColumn(column, shape, x, z, site[1], self);
                }
                // Without slope or carve, supported pieces still get foundations inside the bounds.
                else if (support && boundsCount >= 2 && inside) {
                    int[] site = shape.nearestSite(x, z);
                    if (site == null) continue;
                    supportColumn(column, x, z, site[1], selfOf(placed, site[0], site[1], site[2]));
                }
            }
        }

        // Loose decorations dropped during shaping were left as null slots; remove them in one pass.
        out.removeIf(Objects::isNull);
        return out;
    }

    /** A template block without block entity data and without collision, such as a plant. */
    private static boolean isLoose(StructureBlockInfo info) {
        return info.nbt() == null && !info.state().isAir()
                && info.state().getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).isEmpty();
    }

    private static @Nullable BlockState selfOf(Long2ObjectOpenHashMap<BlockState> placed, int x, int markerY, int z) {
        // The block one above the marker, used by the SELF material.
        return placed.get(BlockPos.asLong(x, markerY + 1, z));
    }

    private final class Column {
        private final ServerLevelAccessor level;
        private final Long2ObjectOpenHashMap<BlockState> placed;
        private final LongOpenHashSet templateAir;
        private final Long2ObjectOpenHashMap<IntArrayList> loose;
        private final List<StructureBlockInfo> out;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        /**
         * A sorted map, so flush emits each column's writes from the lowest y upward.
         */
        private final Int2ObjectRBTreeMap<BlockState> writes = new Int2ObjectRBTreeMap<>();
        private final List<Integer> trees = new ArrayList<>();

        int x;
        int z;
        int ground;
        BlockState groundState;
        int top;
        boolean buried;
        boolean deepFluid;
        boolean snow;
        boolean ownGround;
        int p;

        Column(ServerLevelAccessor level,
               Long2ObjectOpenHashMap<BlockState> placed,
               LongOpenHashSet templateAir,
               Long2ObjectOpenHashMap<IntArrayList> loose,
               List<StructureBlockInfo> out) {
            this.level = level;
            this.placed = placed;
            this.templateAir = templateAir;
            this.loose = loose;
            this.out = out;
        }

        private boolean clearsTrees() {
            return carve.isPresent() && carve.get().clearTrees();
        }

        /**
         * Scans the column downward from the carve height to find the ground, noting snow,
         * deep fluid and trees on the way.
         */
        void scan(int x, int z, int p) {
            this.x = x;
            this.z = z;
            this.writes.clear();
            this.trees.clear();
            this.ground = Integer.MIN_VALUE;
            this.groundState = null;
            this.buried = false;
            this.deepFluid = false;
            this.snow = false;
            this.ownGround = false;
            this.p = p;
            // Without carve, the scan starts at the platform level.
            this.top = p + carve.map(Carve::maxHeight).orElse(0);
            // Scan depth covers maxDepth plus room to measure fluid. With p = 64, maxDepth 16 and
            // fluidDepth 2, bottom is 45, and top is 70 with the default carve height of 6 (64
            // without carve).
            int bottom = Math.max(level.getMinY(), p - maxDepth - fluidDepth - 1);
            if (level.isOutsideBuildHeight(top)) top = level.getMaxY();
            // The raise applies only with both support and carve. With solid blocks at top..top+2
            // and air at top+3, top moves up by 2. If solid reaches top+5, the loop stops at t =
            // top+4, and top stays where it was.
            if (support && carve.isPresent() && solidWorld(top)) {
                // If the scan would start inside solid terrain, raise it through up to four more
                // solid blocks; if the terrain goes on beyond that, keep the original top.
                int t = top;
                while (t - top < 4 && solidWorld(t + 1)) t++;
                if (!solidWorld(t + 1)) top = t;
            }
            for (int y = top; y >= bottom; y--) {
                // Template blocks at or below the platform level count as ground, unless loose.
                BlockState own = y <= p && !isLooseAt(y) ? placed.get(BlockPos.asLong(x, y, z)) : null;
                if (own != null) {
                    ground = y;
                    groundState = own;
                    ownGround = true;
                    break;
                }

                pos.set(x, y, z);
                BlockState state = level.getBlockState(pos);
                if (state.isAir()) continue;

                if (!state.getFluidState().isEmpty()) {
                    // With fillFluids, fluid is passed over like air, so ground below water can be
                    // filled up to the platform.
                    if (fillFluids) continue;
                    // Shallow fluid is skipped; fluid deeper than fluidDepth ends the scan.
                    int depth = 1;
                    while (depth <= fluidDepth && y - depth >= bottom) {
                        pos.set(x, y - depth, z);
                        if (level.getBlockState(pos).getFluidState().isEmpty()) break;
                        depth++;
                    }
                    if (depth > fluidDepth) {
                        deepFluid = true;
                        ground = y;
                        groundState = state;
                        break;
                    }
                    // Jumps to the lowest counted fluid block, so the loop's y-- resumes at the
                    // first block below the pool.
                    y -= depth - 1;
                    continue;
                }
                if (state.is(Blocks.SNOW)) {
                    // Snow is cover, not ground.
                    snow = true;
                    continue;
                }
                // Leaves are always passed over. Logs are passed over only when trees are cleared;
                // otherwise a log ends the scan as ground.
                if (state.is(BlockTags.LEAVES) || (clearsTrees() && state.is(BlockTags.LOGS))) {
                    if (clearsTrees()) trees.add(y);
                    continue;
                }
                if (isPlant(state)) continue;

                ground = y;
                groundState = state;
                // A column counts as buried only when ground sits at the very top of the scan and
                // something impassable lies directly above it.
                if (y == top) {
                    pos.set(x, y + 1, z);
                    buried = !level.isOutsideBuildHeight(y + 1) && !passable(level.getBlockState(pos));
                }
                break;
            }
            // Follow found trees upward above the scan top so they can be cleared as a whole.
            if (clearsTrees() && !trees.isEmpty()) {
                for (int y = top + 1; y < level.getMaxY(); y++) {
                    pos.set(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    if (state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES)) trees.add(y);
                    else break;
                }
            }
        }

        private boolean solidWorld(int y) {
            if (level.isOutsideBuildHeight(y)) return false;
            pos.set(x, y, z);
            BlockState state = level.getBlockState(pos);
            // Fluid never counts as solid.
            return state.getFluidState().isEmpty() && !passable(state);
        }

        /**
         * Precedence is this column's pending write, then a non-loose template block, then
         * authored air, then the world block.
         */
        private BlockState after(int y) {
            BlockState written = writes.get(y);
            if (written != null) return written;
            long key = BlockPos.asLong(x, y, z);
            BlockState own = placed.get(key);
            if (own != null && !isLooseAt(y)) return own;
            if (templateAir.contains(key)) return Blocks.AIR.defaultBlockState();
            pos.set(x, y, z);
            return level.getBlockState(pos);
        }

        private boolean templateAt(int y) {
            long key = BlockPos.asLong(x, y, z);
            // && binds tighter than ||, so this is true for a non-loose template block or for
            // authored air.
            return placed.containsKey(key) && !isLooseAt(y) || templateAir.contains(key);
        }

        /**
         * With support on, fills a hollow found under the new top (through at most four solid
         * blocks) and, when carving, opens a thin roof of ground blocks above the column.
         */
        private void support(int newTop, @Nullable BlockState self) {
            // Columns standing on template blocks or deep fluid, or without ground, get no support.
            if (!support || ownGround || deepFluid || ground == Integer.MIN_VALUE) return;

            // Walk down through at most four solid blocks not written here to find a hollow,
            // then fill that hollow from its bottom up.
            int y = newTop;
            int crust = 0;
            // Blocks already written in this column don't count toward the four-block crust. The
            // walk also stops at any fluid.
            for (; y >= level.getMinY() && !hollow(after(y)) && after(y).getFluidState().isEmpty(); y--) {
                if (!writes.containsKey(y) && ++crust > 4) break;
            }
            // The crust check is needed because the break above leaves y on a non-hollow block.
            // Only a hollow reached within four unwritten solid blocks is filled.
            if (crust <= 4 && y >= level.getMinY() && hollow(after(y))) {
                int hollowTop = y;
                int bottom = Math.max(level.getMinY(), hollowTop - maxDepth);
                while (y >= bottom && hollow(after(y))) y--;
                // Only a hollow with a floor within maxDepth is filled. A deeper or bottomless
                // hollow is left open.
                if (y >= bottom) {
                    FillBlocks blocks = materialFor(self);
                    for (int fy = y + 1; fy <= hollowTop; fy++) setGround(fy, fy == newTop && exposed(fy) ? blocks.top() : blocks.under());
                }
            }

            if (carve.isEmpty()) return;
            // Walk up through open space and template blocks to the first other block.
            int limit = Math.min(level.getMaxY() - 1, p + carve.get().maxHeight() + 8);
            for (y = newTop + 1; y <= limit && (hollow(after(y)) || templateAt(y)); y++) {}
            // If the first block above the open space was already written by this column, the roof
            // is left alone.
            if (y > limit || writes.containsKey(y)) return;

            // A roof of up to four ground blocks with open space above it is cleared.
            int roofBottom = y;
            while (y - roofBottom < 4 && !writes.containsKey(y) && !templateAt(y) && isGround(after(y))) y++;
            if (y == roofBottom || !hollow(after(y))) return;
            for (int ry = roofBottom; ry < y; ry++) set(ry, Blocks.AIR.defaultBlockState());
            // The block above the roof is also cleared unless it is air or leaves.
            if (!after(y).isAir() && !after(y).is(BlockTags.LEAVES)) set(y, Blocks.AIR.defaultBlockState());
        }

        /** Space a column could add foundations into: fluid-free air, a plant, or leaves. */
        private static boolean hollow(BlockState state) {
            // Unlike passable(), waterlogged leaves or plants are not hollow.
            return state.getFluidState().isEmpty()
                    && (state.isAir() || isPlant(state) || state.is(BlockTags.LEAVES));
        }

        /** Air, a plant, or leaves. */
        private boolean passable(BlockState state) {
            return state.isAir() || isPlant(state) || state.is(BlockTags.LEAVES);
        }

        void set(int y, BlockState state) {
            // Never overwrite a template block.
            if (placed.containsKey(BlockPos.asLong(x, y, z))) return;
            writes.put(y, state);
        }

        void setGround(int y, BlockState state) {
            // Like set, but loose template blocks may be overwritten.
            BlockState own = placed.get(BlockPos.asLong(x, y, z));
            if (own != null && !isLooseAt(y)) return;
            writes.put(y, state);
        }

        private boolean isLooseAt(int y) {
            // This is a linear scan of the column's loose entries on every call. Slots already
            // nulled by flush are skipped, so a dropped plant no longer counts as loose.
            IntArrayList list = loose.get(TerrainPlatformProcessor.column(x, z));
            if (list == null) return false;
            for (int i = 0; i < list.size(); i++) {
                StructureBlockInfo info = out.get(list.getInt(i));
                if (info != null && info.pos().getY() == y) return true;
            }
            return false;
        }

        /**
         * Finalizes the column: applies support, drops loose template blocks at or below
         * newTop, clears trees above it and emits the column's writes.
         */
        void flush(int newTop, @Nullable BlockState self) {
            // Support has to run before the loose entries below are nulled, because after() and
            // templateAt() read those entries through isLooseAt(). A nulled entry would make a
            // loose plant count as a solid template block again.
            support(newTop, self);

            IntArrayList list = loose.get(TerrainPlatformProcessor.column(x, z));
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    StructureBlockInfo info = out.get(list.getInt(i));
                    // Nulling the slot instead of removing it keeps every other index in loose
                    // pointing at the same entry.
                    if (info != null && info.pos().getY() <= newTop) out.set(list.getInt(i), null);
                }
            }

            // Only tree blocks above the final surface are removed, and positions already written
            // keep their write.
            for (int y : trees) {
                if (y > newTop && !writes.containsKey(y)) set(y, Blocks.AIR.defaultBlockState());
            }

            for (Int2ObjectMap.Entry<BlockState> e : writes.int2ObjectEntrySet())
                out.add(new StructureBlockInfo(new BlockPos(x, e.getIntKey(), z), e.getValue(), null));
        }

        /**
         * True unless the template places a full block directly above y.
         */
        boolean exposed(int y) {
            BlockState above = placed.get(BlockPos.asLong(x, y + 1, z));
            // Any template block that is not a full collision cube, or no template block at all,
            // leaves y exposed.
            return above == null || above.isAir() || !above.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        }

        void fill(int newTop, @Nullable BlockState self) {
            FillBlocks blocks = materialFor(self);
            boolean exposed = exposed(newTop);
            // Fills at most maxDepth blocks, ending at newTop. With ground 50, newTop 64 and
            // maxDepth 16, this fills 51..64; with ground 40 it fills 49..64.
            for (int y = Math.max(ground + 1, newTop - maxDepth + 1); y <= newTop; y++)
                setGround(y, y == newTop && exposed ? blocks.top() : blocks.under());
            // Snow goes one block above the new top, and only when the template leaves that top
            // uncovered.
            if (keepCover && snow && exposed) set(newTop + 1, Blocks.SNOW.defaultBlockState());
        }

        boolean carve(int from) {
            // Refuse to carve when fluid is anywhere in the carved span or just above it.
            int limit = top;
            // Runs to limit + 1 so fluid resting directly on the carved span also blocks the
            // carve.
            for (int y = from; y <= limit + 1 && !level.isOutsideBuildHeight(y); y++) {
                pos.set(x, y, z);
                if (!level.getBlockState(pos).getFluidState().isEmpty()) return false;
            }
            for (int y = from; y <= limit; y++) {
                pos.set(x, y, z);
                // Only non-air world blocks are written, and set() still skips template positions.
                if (!level.getBlockState(pos).isAir()) set(y, Blocks.AIR.defaultBlockState());
            }
            // Re-surface the carved face with the scanned ground block, unless a template block is there.
            if (groundState != null && (!placed.containsKey(BlockPos.asLong(x, from - 1, z)) || isLooseAt(from - 1))
                    && isGround(groundState) && exposed(from - 1)) setGround(from - 1, groundState.getBlock().defaultBlockState());
            if (keepCover && snow && exposed(from - 1)) set(from, Blocks.SNOW.defaultBlockState());
            return true;
        }

        private FillBlocks materialFor(@Nullable BlockState self) {
            if (material.right().isPresent()) return material.right().get();
            // SELF uses the block above the marker for both layers, or the fallback when that is
            // missing or air.
            if (material.left().orElse(MaterialSource.SAMPLE) == MaterialSource.SELF)
                return self != null && !self.isAir() ? new FillBlocks(self, self) : fallback;

            // Sample: mirror the scanned ground block and the block below it.
            if (groundState == null || deepFluid || !isGround(groundState)) return fallback;
            BlockState surface = groundState.getBlock().defaultBlockState();
            pos.set(x, ground - 1, z);
            BlockState below = placed.containsKey(pos.asLong()) ? placed.get(pos.asLong())
                    : level.getBlockState(pos);
            // The layer under the ground is used only if it is itself ground; otherwise both
            // layers repeat the surface block.
            BlockState mantle = isGround(below) ? below.getBlock().defaultBlockState() : surface;
            return new FillBlocks(surface, mantle);
        }
    }

    private static boolean isPlant(BlockState state) {
        // Any replaceable block or block without collision counts, not only plants.
        return state.canBeReplaced() || state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).isEmpty();
    }

    /**
     * A fluid-free full collision block that is not a log.
     */
    private static boolean isGround(BlockState state) {
        // Logs are excluded so tree trunks are never sampled or re-surfaced as ground.
        return state.getFluidState().isEmpty()
                && !state.is(BlockTags.LOGS)
                && state.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
    }

    /**
     * Runs only the support fill for a column at its scanned ground; trees are kept.
     */
    private void supportColumn(Column c, int x, int z, int p, @Nullable BlockState self) {
        c.scan(x, z, p);
        // Columns without ground or over deep fluid get nothing. Clearing trees before flush keeps
        // them standing, and newTop equals the scanned ground.
        if (c.ground == Integer.MIN_VALUE || c.deepFluid) return;
        c.trees.clear();
        c.flush(c.ground, self);
    }

    private void platformColumn(Column c, int x, int z, int p, @Nullable BlockState self) {
        c.scan(x, z, p);

        int newTop = p;
        // With no ground found, the fill stops at p - maxDepth + 1. groundState is cleared so
        // material sampling falls back.
        if (c.ground == Integer.MIN_VALUE) {
            // No ground found: fill down at most maxDepth blocks.
            c.ground = p - maxDepth;
            c.groundState = null;
            c.fill(p, self);
        }
        else if (c.ground < p) c.fill(p, self);
        else if (c.ground > p && carve.isPresent()) {
            // When fluid blocks the carve, the column keeps its original height.
            if (!c.carve(p + 1)) newTop = c.ground;
        }
        else newTop = c.ground;

        c.flush(newTop, self);
    }

    /**
     * Shapes a rim column: below the platform the surface is filled along the slope,
     * above it the terrain is carved down toward the platform level.
     */
    private void rimColumn(Column c, TerrainPlatformShape shape, int x, int z, int p, @Nullable BlockState self) {
        c.scan(x, z, p);
        if (c.ground != Integer.MIN_VALUE && !c.deepFluid) {
            int newTop = c.ground;
            if (c.ground < p && slope.isPresent()) {
                int drop = shape.drop(x, z, slope.get().spread(), p, c.ground);
                int t = p - drop;
                // The sloped fill applies only when it rises above the ground by no more than
                // maxDepth. Otherwise the column keeps its height.
                if (t > c.ground && t - c.ground <= maxDepth) {
                    c.fill(t, self);
                    newTop = t;
                }
            }
            else if (c.ground > p && carve.isPresent()) {
                // Buried columns are not carved.
                if (!c.buried) {
                    int rise = shape.rise(x, z, carve.get().spread(), p, c.ground);
                    int t = p + rise;
                    // Carving happens only if the ground stands above the sloped target and no
                    // fluid blocks it.
                    if (c.ground > t && c.carve(t + 1)) newTop = t;
                }
            }
            c.flush(newTop, self);
        }
    }

    public static class Builder {
        private Anchor anchor = Anchor.DEFAULT;
        private int maxDepth = 16;
        private Either<MaterialSource, FillBlocks> material = Either.left(MaterialSource.SAMPLE);
        private FillBlocks fallback = FillBlocks.GRASS;
        private boolean fillFluids = false;
        private int fluidDepth = 2;
        private boolean keepCover = true;
        private boolean support = false;
        private Reach reach = Reach.DEFAULT;
        private Rim rim = Rim.DEFAULT;
        private Optional<Slope> slope = Optional.empty();
        private Optional<Carve> carve = Optional.empty();

        private Builder() {}

        /**
         * Override the anchor marker the processor keys its platform-marker detection on. Defaults to
         * {@link TerrainMarkerBlock#PLATFORM}. Only the block of the supplied state is matched.
         */
        public Builder marker(@NotNull BlockState marker) {
            this.anchor = new Anchor(marker);
            return this;
        }

        public Builder maxDepth(int value) {
            this.maxDepth = value;
            return this;
        }

        /**
         * Fill with blocks sampled from the terrain of each column (the default).
         */
        public Builder sampleMaterial() {
            this.material = Either.left(MaterialSource.SAMPLE);
            return this;
        }

        /**
         * Fill with the template block directly above the marker, or the fallback if there is none.
         */
        public Builder selfMaterial() {
            this.material = Either.left(MaterialSource.SELF);
            return this;
        }

        /**
         * Fill the shaped zone with a fixed material instead of the mirrored terrain.
         */
        public Builder material(@NotNull BlockState top, @NotNull BlockState under) {
            this.material = Either.right(new FillBlocks(top, under));
            return this;
        }

        /**
         * The material used when no material can be sampled. Defaults to grass over dirt.
         */
        public Builder fallback(@NotNull BlockState top, @NotNull BlockState under) {
            this.fallback = new FillBlocks(top, under);
            return this;
        }

        /**
         * Whether fluids are passed through by the scan instead of possibly ending it.
         */
        public Builder fillFluids(boolean value) {
            this.fillFluids = value;
            return this;
        }

        /**
         * How deep fluid may be before a column counts as deep fluid and is left alone.
         */
        public Builder fluidDepth(int value) {
            this.fluidDepth = value;
            return this;
        }

        /**
         * Whether snow found on a column is put back on the shaped surface.
         */
        public Builder keepCover(boolean value) {
            this.keepCover = value;
            return this;
        }

        /**
         * Opt in to foundation completion under the piece.
         */
        public Builder support(boolean value) {
            this.support = value;
            return this;
        }

        public Builder reach(double min, double max, double scale) {
            // Keeps the default bias.
            return reach(min, max, scale, Reach.DEFAULT.bias);
        }

        public Builder reach(double min, double max, double scale, double bias) {
            this.reach = new Reach(min, max, scale, bias);
            return this;
        }

        public Builder rim(double noise, double scale) {
            this.rim = new Rim(noise, scale);
            return this;
        }

        public Builder slope(double spread, double roughness) {
            // Keeps the default slope scale.
            return slope(spread, roughness, Slope.DEFAULT.scale);
        }

        public Builder slope(double spread, double roughness, double scale) {
            this.slope = Optional.of(new Slope(spread, roughness, scale));
            return this;
        }

        public Builder carve(double spread, int maxHeight, boolean clearTrees) {
            this.carve = Optional.of(new Carve(spread, maxHeight, clearTrees));
            return this;
        }

        public TerrainPlatformProcessor build() {
            return new TerrainPlatformProcessor(anchor, maxDepth, material, fallback, fillFluids, fluidDepth, keepCover,
                    support, reach, rim, slope, carve);
        }
    }
}
