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
import de.seltavel.wunderlib.math.sdf.GroundProfile;

import it.unimi.dsi.fastutil.ints.Int2ObjectRBTreeMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.WorldGenRegion;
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
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Levels the terrain around the marker blocks of a template.
 * <p>
 * Columns under platform markers are filled up or carved down to the marker height. Around
 * the markers a {@link TerrainPlatformShape} decides which columns belong to the shoulder
 * (levelled like the platform) and which to the rim (sloped down to lower ground or carved
 * into higher ground). Loose template blocks without collision are dropped where the
 * column ends up above them.
 */
public class TerrainPlatformProcessor implements StructureProcessor {
    /**
     * Maximum thickness of solid crust that the support pass looks through for a hollow
     * below or a roof above.
     */
    public static final int SUPPORT_CRUST = 4;

    //Number of template analyses kept in the cache.
    private static final int ANALYSIS_CACHE = 16;


    /** A block state, either as a block state string or in the regular {@code BlockState} format. */
    public static final Codec<BlockState> STATE_CODEC = Codec.withAlternative(
            Codec.STRING.comapFlatMap(TerrainPlatformProcessor::parseState, BlockStateParser::serialize),
            BlockState.CODEC);
    /**
     * Used by STATE_CODEC, which tries this string form first and falls back to the full
     * BlockState codec. Block entity data in the string is not allowed.
     */
    private static DataResult<BlockState> parseState(String value) {
        try {
            return DataResult.success(BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK, value, false).blockState());
        } catch (CommandSyntaxException e) {
            // A bad string fails decoding as a DataResult error instead of throwing.
            return DataResult.error(() -> "Invalid block state '" + value + "': " + e.getMessage());
        }
    }

    /**
     * The `marker` block that marks platform columns in a template.
     */
    public record Anchor(@NotNull BlockState marker) {
        public static final Anchor DEFAULT = new Anchor(TerrainMarkerBlock.PLATFORM);

        /**
         * A missing marker field means the platform terrain marker.
         */
        public static final Codec<Anchor> CODEC = RecordCodecBuilder.create(i -> i.group(
                STATE_CODEC.optionalFieldOf("marker", TerrainMarkerBlock.PLATFORM)
                        .forGetter(Anchor::marker)
        ).apply(i, Anchor::new));

    }

    public record FillBlocks(@NotNull BlockState top, @NotNull BlockState under) {
        public static final FillBlocks GRASS = new FillBlocks(
                Blocks.GRASS_BLOCK.defaultBlockState(), Blocks.DIRT.defaultBlockState());
        public static final Codec<FillBlocks> CODEC = RecordCodecBuilder.create(i -> i.group(
                STATE_CODEC.fieldOf("top").forGetter(FillBlocks::top),
                STATE_CODEC.fieldOf("under").forGetter(FillBlocks::under)
        ).apply(i, FillBlocks::new));
    }

    /**
     * Select the output material.
     * <ul>
     *     <li> `sample` looks at the existing ground level</li>
     *     <li> `self` uses the block placed one level above each marker block.</li>
     * </ul>
     */
    public enum MaterialSource implements StringRepresentable {
        SAMPLE("sample"),
        SELF("self");

        public static final Codec<MaterialSource> CODEC = StringRepresentable.fromEnum(MaterialSource::values);
        private final String name;

        MaterialSource(String name) {
            this.name = name;
        }

        @Override
        public @NotNull String getSerializedName() {
            return name;
        }
    }

    /**
     * How far the shaped area reaches beyond the platform markers.
     */
    public record Reach(double min, double max, double scale, double bias) {
        public static final Reach DEFAULT = new Reach(2.0, 4.0, 6.0, 0.3);

        public static final Codec<Reach> CODEC = RecordCodecBuilder.<Reach>create(i -> i.group(
                Codec.doubleRange(0, 32).optionalFieldOf("min", DEFAULT.min).forGetter(Reach::min),
                Codec.doubleRange(0, 32).optionalFieldOf("max", DEFAULT.max).forGetter(Reach::max),
                Codec.doubleRange(1, 256).optionalFieldOf("scale", DEFAULT.scale).forGetter(Reach::scale),
                Codec.doubleRange(0, 1).optionalFieldOf("bias", DEFAULT.bias).forGetter(Reach::bias)
        ).apply(i, Reach::new)).validate(r -> r.min <= r.max
                ? DataResult.success(r)
                : DataResult.error(() -> "reach.min (" + r.min + ") is larger than reach.max (" + r.max + ")"));
    }

    /** Noise amplitude and scale of the shape's edge ({@link TerrainPlatformShape} rim). */
    public record Rim(double noise, double scale) {
        public static final Rim DEFAULT = new Rim(1.0, 5.0);

        public static final Codec<Rim> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.doubleRange(0, 16).optionalFieldOf("noise", DEFAULT.noise).forGetter(Rim::noise),
                Codec.doubleRange(1, 256).optionalFieldOf("scale", DEFAULT.scale).forGetter(Rim::scale)
        ).apply(i, Rim::new));
    }

    /**
     * Opt into a gradual descent from the platform to lower ground in the rim.
     *
     * @param spread    horizontal spread of the descent
     * @param roughness noise amplitude of the slope
     * @param scale     noise scale of the slope
     */
    public record Slope(double spread, double roughness, double scale) {
        public static final Slope DEFAULT = new Slope(1.5, 1.0, 4.0);

        public static final Codec<Slope> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.doubleRange(0.1, 16).optionalFieldOf("spread", DEFAULT.spread).forGetter(Slope::spread),
                Codec.doubleRange(0, 8).optionalFieldOf("roughness", DEFAULT.roughness).forGetter(Slope::roughness),
                Codec.doubleRange(1, 256).optionalFieldOf("scale", DEFAULT.scale).forGetter(Slope::scale)
        ).apply(i, Slope::new));
    }

    /**
     * Opt into carving ground that stands above the platform.
     *
     * @param spread     horizontal spread of the rise in the rim
     * @param maxHeight  how far above the platform height columns are scanned and carved
     * @param clearTrees also clear {@link BlockTags#LOGS logs} and leaves of trees in carved columns
     */
    public record Carve(double spread, int maxHeight, boolean clearTrees) {
        public static final Carve DEFAULT = new Carve(1.0, 6, false);

        public static final Codec<Carve> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.doubleRange(0.1, 16).optionalFieldOf("spread", DEFAULT.spread).forGetter(Carve::spread),
                Codec.intRange(1, 64).optionalFieldOf("max_height", DEFAULT.maxHeight).forGetter(Carve::maxHeight),
                Codec.BOOL.optionalFieldOf("clear_trees", DEFAULT.clearTrees).forGetter(Carve::clearTrees)
        ).apply(i, Carve::new));
    }

    /** Either a `material source` or a custom fill pair. */
    private static final Codec<Either<MaterialSource, FillBlocks>> MATERIAL_CODEC = Codec.either(
            MaterialSource.CODEC, FillBlocks.CODEC);
    /**
     * Codec encoding this processor; every field is optional.
     */
    public static final MapCodec<TerrainPlatformProcessor> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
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
            Carve.CODEC.optionalFieldOf("carve").forGetter(p -> p.carve),
            GroundProfile.CODEC.optionalFieldOf("profile").forGetter(p -> p.profile)
    ).apply(i, TerrainPlatformProcessor::new));

    private final Anchor anchor;
    private final int maxDepth;
    private final Either<MaterialSource, FillBlocks> material;
    private final FillBlocks fallback;
    private final boolean fillFluids;
    private final int fluidDepth;
    private final boolean keepCover;
    private final boolean support;
    private final Reach reach;
    private final Rim rim;
    private final Optional<Slope> slope;
    private final Optional<Carve> carve;
    private final Optional<GroundProfile> profile;

    /** Small LRU cache of template analyses. */
    private final Map<AnalysisKey, Analysis> analyses = Collections.synchronizedMap(new LinkedHashMap<>(16, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<AnalysisKey, Analysis> eldest) {
            return size() > ANALYSIS_CACHE;
        }
    });

    /** Creates a processor without a ground profile. */
    public TerrainPlatformProcessor(
            @NotNull Anchor anchor,
            int maxDepth, @NotNull Either<MaterialSource, FillBlocks> material, @NotNull FillBlocks fallback,
            boolean fillFluids, int fluidDepth,
            boolean keepCover, boolean support,
            @NotNull Reach reach, @NotNull Rim rim,
            @NotNull Optional<Slope> slope, @NotNull Optional<Carve> carve
    ) {
        this(anchor, maxDepth, material, fallback, fillFluids, fluidDepth, keepCover, support, reach, rim, slope, carve, Optional.empty());
    }

    /**
     * Constructor used by CODEC and the builder.
     */
    public TerrainPlatformProcessor(
            @NotNull Anchor anchor,
            int maxDepth, @NotNull Either<MaterialSource, FillBlocks> material, @NotNull FillBlocks fallback,
            boolean fillFluids, int fluidDepth,
            boolean keepCover, boolean support,
            @NotNull Reach reach, @NotNull Rim rim,
            @NotNull Optional<Slope> slope, @NotNull Optional<Carve> carve, @NotNull Optional<GroundProfile> profile
    ) {
        this.profile = profile;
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

    public static Builder builder() { return new Builder(); }

    public Reach reach() { return reach; }

    public Rim rim() { return rim; }

    public Optional<Slope> slope() { return slope; }

    public Optional<Carve> carve() { return carve; }

    public Optional<GroundProfile> profile() { return profile; }

    public Anchor anchor() { return anchor; }
    @Override
    public @NotNull MapCodec<? extends StructureProcessor> codec() {
        return StructureProcessorManagerImpl.TERRAIN_PLATFORM;
    }
    @Override
    public boolean evaluatesEntirePieceState() {
        return true;
    }

    /**
     * What a template marker block means for its column.
     */
    private enum Mark {
        PLATFORM, EDGE, BOUNDS
    }

    @Nullable
    private Mark markOf(BlockState state) {
        // Terrain marker blocks are checked before the anchor, so they keep their meaning even if
        // the anchor names the same block. The anchor matches by block only, ignoring properties.
        TerrainMarkerBlock.Kind kind = TerrainMarkerBlock.kindOf(state);
        if (kind != null) return switch (kind) {
            case PLATFORM -> Mark.PLATFORM;
            case EDGE -> Mark.EDGE;
            case BOUNDS -> Mark.BOUNDS;
        };
        //otherwise the configured anchor block marks the platform
        return state.is(anchor.marker().getBlock()) ? Mark.PLATFORM : null;
    }

    /**
     * Column key: the position packed with y = 0.
     */
    private static long column(int x, int z) { return BlockPos.asLong(x, 0, z); }

    /** Template list, position, orientation and seed identify one analysis. */
    private static final class AnalysisKey {
        private final List<StructureTemplate.StructureBlockInfo> template;
        private final BlockPos position;
        private final Object orientation;
        private final long seed;

        AnalysisKey(List<StructureTemplate.StructureBlockInfo> template, BlockPos position, StructurePlaceSettings settings, long seed) {
            this.template = template;
            this.position = position;
            // Rotation, mirror and pivot are packed into a list so the key compares them by value.
            this.orientation = List.of(settings.getRotation(), settings.getMirror(), settings.getRotationPivot());
            this.seed = seed;
        }

        @Override
        public boolean equals(Object o) {
            // The template list is compared by identity, so a cached analysis is reused only when
            // the very same list instance comes back with an equal position, orientation and seed.
            return o instanceof AnalysisKey k
                    && k.template == this.template && k.seed == this.seed
                    && k.position.equals(this.position) && k.orientation.equals(this.orientation);
        }

        @Override
        public int hashCode() {
            // Identity hash, to match the identity comparison of the template list in equals.
            int h = System.identityHashCode(template);
            h = 31 * h + position.hashCode();
            h = 31 * h + orientation.hashCode();
            return h + Long.hashCode(seed);
        }
    }

    /**
     * The placed markers of one template.
     * <p>
     * {@code bounds} is {@code [minX, minZ, maxX, maxZ]}.
     */
    private record Analysis(Long2IntOpenHashMap platform, Long2IntOpenHashMap edge, int boundsCount, int[] bounds,
                            @Nullable TerrainPlatformShape shape, int x0, int z0, int x1, int z1) {
        @Nullable
        public TerrainPlatformShape shape() { return shape; }
        /**
         * Empty range (x1 < x0) and no shape, so finalizeProcessing returns right after its null
         * shape check.
         */
        static final Analysis NONE = new Analysis(new Long2IntOpenHashMap(), new Long2IntOpenHashMap(),
                0, new int[4], null, 0, 0, -1, -1);
    }

    @Override
    public @NotNull List<StructureTemplate.StructureBlockInfo> finalizeProcessing(
            @NotNull ServerLevelAccessor level,
            @NotNull BlockPos position,
            @NotNull BlockPos referencePos,
            @NotNull List<StructureTemplate.StructureBlockInfo> originalBlockInfoList,
            @NotNull List<StructureTemplate.StructureBlockInfo> processedBlockInfoList,
            @NotNull StructurePlaceSettings settings
    ) {
        // 256 extra slots leave room for the terrain blocks appended after the template blocks.
        List<StructureTemplate.StructureBlockInfo> out = new ArrayList<>(processedBlockInfoList.size() + 256);
        Long2ObjectOpenHashMap<BlockState> placed = new Long2ObjectOpenHashMap<>();
        LongOpenHashSet templateAir = new LongOpenHashSet();
        Long2ObjectOpenHashMap<IntArrayList> loose = new Long2ObjectOpenHashMap<>();

        // Levels that are not a WorldGenLevel use seed 0, so their shape is built with the same
        // seed in every world.
        long seed = level instanceof WorldGenLevel worldGenLevel ? worldGenLevel.getSeed() : 0;
        AnalysisKey key = new AnalysisKey(originalBlockInfoList, position, settings, seed);
        Analysis analysis = analyses.get(key);

        Long2IntOpenHashMap platform = analysis == null ? new Long2IntOpenHashMap() : analysis.platform();
        Long2IntOpenHashMap edge = analysis == null ? new Long2IntOpenHashMap() : analysis.edge();
        if (analysis == null) {
            // Integer.MIN_VALUE means "no marker in this column". A cached analysis keeps these
            // maps with the same default.
            platform.defaultReturnValue(Integer.MIN_VALUE);
            edge.defaultReturnValue(Integer.MIN_VALUE);
        }
        boolean collect = analysis == null;

        int bMinX = Integer.MAX_VALUE, bMinZ = Integer.MAX_VALUE, bMaxX = Integer.MIN_VALUE, bMaxZ = Integer.MIN_VALUE;
        int boundsCount = 0;

        //Split markers from regular blocks; markers are only collected when no analysis is cached.
        for (StructureTemplate.StructureBlockInfo info : processedBlockInfoList) {
            Mark mark = markOf(info.state());
            BlockPos p = info.pos();

            if (mark == null) {
                if (isLoose(info)) {
                    // Stores the index this entry gets in out. Entries are later nulled in place,
                    // not removed, so these indices stay valid until the final removeIf.
                    loose.computeIfAbsent(column(p.getX(), p.getZ()), k -> new IntArrayList()).add(out.size());
                }
                out.add(info);
                // Template air is tracked only when support needs it.
                if (!info.state().isAir()) placed.put(p.asLong(), info.state());
                else if (support) templateAir.add(p.asLong());
                continue;
            }
            // On a cache hit markers are skipped without being collected. Markers never reach out,
            // so they are never placed.
            if (!collect) continue;

            long col = column(p.getX(), p.getZ());
            switch (mark) {
                case PLATFORM -> {
                    // Keeps only the highest marker of each column.
                    if (p.getY() > platform.get(col)) platform.put(col, p.getY());
                }
                case EDGE -> {
                    if (p.getY() > edge.get(col)) edge.put(col, p.getY());
                }
                case BOUNDS -> {
                    boundsCount++;
                    bMinX = Math.min(bMinX, p.getX());
                    bMinZ = Math.min(bMinZ, p.getZ());
                    bMaxX = Math.max(bMaxX, p.getX());
                    bMaxZ = Math.max(bMaxZ, p.getZ());
                }
            }
        }
        if (collect) {
            analysis = analyze(processedBlockInfoList, position, seed, platform, edge, boundsCount, new int[]{bMinX, bMinZ, bMaxX, bMaxZ});
            analyses.put(key, analysis);
        }
        if (analysis.shape() == null) return out;
        TerrainPlatformShape shape = analysis.shape();

        // A bounds frame needs at least two bounds markers. With fewer, no frame applies.
        boolean boundsGiven = analysis.boundsCount() >= 2;
        int x0 = analysis.x0(), z0 = analysis.z0(), x1 = analysis.x1(), z1 = analysis.z1();
        BoundingBox box = settings.getBoundingBox();
        // Clamps the work to the piece's bounding box. If the ranges no longer overlap, x0 > x1
        // and no column is touched.
        if (box != null) {
            x0 = Math.max(x0, box.minX());
            z0 = Math.max(z0, box.minZ());
            x1 = Math.min(x1, box.maxX());
            z1 = Math.min(z1, box.maxZ());
        }
        boolean rimEnabled = (slope.isPresent() || carve.isPresent());

        Column column = new Column(level, placed, templateAir, loose, out);

        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                long col = column(x, z);
                // Platform wins over edge. edge.get yields Integer.MIN_VALUE when neither map
                // holds the column.
                int own = platform.containsKey(col) ? platform.get(col) : edge.get(col);
                if (own != Integer.MIN_VALUE) {
                    //the column carries its own marker
                    platformColumn(column, x, z, own, selfOf(placed, x, own, z));
                    continue;
                }
                //unmarked columns follow the shape's zones, or get support inside a bounds frame
                boolean inside = shape.inside(x, z);
                TerrainPlatformShape.Zone zone = inside ? shape.zone(x, z) : TerrainPlatformShape.Zone.OUTSIDE;
                if (rimEnabled && zone != TerrainPlatformShape.Zone.OUTSIDE) {
                    int[] site = shape.nearestSite(x, z);
                    if (site != null) {
                        BlockState self = selfOf(placed, site[0], site[1], site[2]);
                        if (zone == TerrainPlatformShape.Zone.SHOULDER) {
                            platformColumn(column, x, z, site[1], self);
                        } else {
                            rimColumn(column, shape, x, z, site[1], self);
                        }
                    }
                    continue;
                }
                // Reached by columns outside the shape's zones, and by every column when neither
                // slope nor carve is set. Such columns only get support under their existing
                // ground.
                if (support && boundsGiven && inside) {
                    int[] site = shape.nearestSite(x, z);
                    if (site != null) {
                        supportColumn(column, x, z, site[1], selfOf(placed, site[0], site[1], site[2]));
                    }
                }
            }
        }
        // Drops the loose template blocks nulled by Column.flush. This happens only here so the
        // stored indices into out never shift during the column work.
        out.removeIf(Objects::isNull);
        return out;
    }

    /**
     * Derives the shape and the processed area from the collected markers of one template.
     */
    private Analysis analyze(List<StructureTemplate.StructureBlockInfo> processedBlockInfoList, BlockPos position, long seed,
                             Long2IntOpenHashMap platform, Long2IntOpenHashMap edge, int boundsCount, int[] bounds) {
        // A template without platform or edge markers gets the shared NONE analysis, which has no
        // shape.
        if (platform.isEmpty() && edge.isEmpty()) return Analysis.NONE;

        //`platform` beats `edge`
        for (long col : platform.keySet()) edge.remove(col);

        if (support && !platform.isEmpty()) {
            //solid or fluid blocks on the highest platform layer become edge columns one below
            int layer = Integer.MIN_VALUE;
            for (int y : platform.values()) layer = Math.max(layer, y);
            for (StructureTemplate.StructureBlockInfo info : processedBlockInfoList) {
                BlockPos p = info.pos();
                // Only the highest platform layer is looked at. Markers and loose blocks on it do
                // not count.
                if (p.getY() != layer || markOf(info.state()) != null || isLoose(info)) continue;
                if (info.state().getFluidState().isEmpty()
                        && info.state().getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).isEmpty()) continue;
                long col = column(p.getX(), p.getZ());
                // The column gets an edge marker one below the layer, so it is filled up to just
                // under that block. This changes the edge map that is then cached.
                if (!platform.containsKey(col) && !edge.containsKey(col)) edge.put(col, layer - 1);
            }
        }

        // Each site is {x, z, marker height}.
        int[][] sites = new int[platform.size()][];
        int i = 0;
        for (Long2IntMap.Entry e : platform.long2IntEntrySet()) {
            sites[i++] = new int[]{BlockPos.getX(e.getLongKey()), BlockPos.getZ(e.getLongKey()), e.getIntValue()};
        }
        //seeded by the world seed and the piece position
        TerrainPlatformShape shape = new TerrainPlatformShape(seed, position.getX(), position.getZ(),
                reach, rim, slope, sites,
                boundsCount >= 2 ? bounds : null);

        // The processed area starts as the shape's extent, grows to take in every edge column, and
        // is then cut to the bounds frame.
        int x0 = shape.minX(), z0 = shape.minZ(), x1 = shape.maxX(), z1 = shape.maxZ();
        for (long col : edge.keySet()) {
            x0 = Math.min(x0, BlockPos.getX(col));
            z0 = Math.min(z0, BlockPos.getZ(col));
            x1 = Math.max(x1, BlockPos.getX(col));
            z1 = Math.max(z1, BlockPos.getZ(col));
        }
        if (boundsCount >= 2) {
            x0 = Math.max(x0, bounds[0]);
            z0 = Math.max(z0, bounds[1]);
            x1 = Math.min(x1, bounds[2]);
            z1 = Math.min(z1, bounds[3]);
        }
        return new Analysis(platform, edge, boundsCount, bounds, shape, x0, z0, x1, z1);
    }

    /**
     * Template blocks without block entity data and without collision, such as torches or flowers.
     */
    private static boolean isLoose(StructureTemplate.StructureBlockInfo info) {
        return info.nbt() == null
                && !info.state().isAir()
                && info.state().getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).isEmpty();
    }

    @Nullable
    private static BlockState selfOf(Long2ObjectOpenHashMap<BlockState> placed, int x, int markerY, int z) {
        // The template block one above the marker, or null where the template places nothing or
        // air.
        return placed.get(BlockPos.asLong(x, markerY + 1, z));
    }

    // ---- Column work ----

    private final class Column {
        private final ServerLevelAccessor level;
        private final Long2ObjectOpenHashMap<BlockState> placed;
        private final LongOpenHashSet templateAir;
        private final Long2ObjectOpenHashMap<IntArrayList> loose;
        private final List<StructureTemplate.StructureBlockInfo> out;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        private final Int2ObjectRBTreeMap<BlockState> writes = new Int2ObjectRBTreeMap<>();
        private final List<Integer> trees = new ArrayList<>();
        private final boolean overhang;

        /** The column being worked, filled by {@link #scan}. */
        int x, z, ground, top;
        BlockState groundState;
        /** The ground was found at the scan top and a solid block sits right above it. */
        boolean buried;
        /** Fluid deeper than the allowed depth was hit; {@code ground} is where it starts. */
        boolean deepFluid;
        /** Snow was found above the ground. */
        boolean snow;
        /** The ground is a block of the template itself. */
        boolean ownGround;

        Column(ServerLevelAccessor level, Long2ObjectOpenHashMap<BlockState> placed,
               LongOpenHashSet templateAir, Long2ObjectOpenHashMap<IntArrayList> loose,
               List<StructureTemplate.StructureBlockInfo> out) {
            this.level = level;
            // Set only during world generation (a WorldGenRegion). Logs are then never taken as
            // ground, and carving leaves trees standing.
            this.overhang = generatesLand.test(level);
            this.placed = placed;
            this.templateAir = templateAir;
            this.loose = loose;
            this.out = out;
        }

        private boolean clearsTrees() {
            return carve.isPresent() && carve.get().clearTrees();
        }

        /**
         * Platform height of the current column, set by scan.
         */
        int p;

        /**
         * Scans the column from the carve top downwards to find the ground below the
         * platform height and collects snow and trees on the way.
         *
         * @param p the platform height
         */
        void scan(int x, int z, int p) {
            this.x = x;
            this.z = z;
            this.writes.clear();
            this.trees.clear();
            this.ground = Integer.MIN_VALUE;
            this.groundState = null;
            this.buried = this.deepFluid = this.snow = this.ownGround = false;
            this.p = p;

            // Without carve the scan starts at the platform height.
            this.top = p + carve.map(Carve::maxHeight).orElse(0);
            // Example: p = 64, maxDepth 16 and fluidDepth 2 give bottom 45. It is never below the
            // level's minimum height.
            int bottom = Math.max(level.getMinY(), p - maxDepth - fluidDepth - 1);
            // A top outside the build height is replaced by the level's maximum height.
            if (level.isOutsideBuildHeight(top)) this.top = level.getMaxY();

            //with support and carving, a top inside a thin solid layer moves up to that layer's top
            if (support && carve.isPresent() && solidWorld(top)) {
                // Example: solid at top, top + 1 and top + 2 with open space at top + 3 moves top
                // up by two. A run that is still solid at top + SUPPORT_CRUST + 1 leaves top
                // unchanged.
                int t = top;
                while (t - top < SUPPORT_CRUST && solidWorld(t + 1)) t++;
                if (!solidWorld(t + 1)) top = t;
            }

            for (int y = top; y >= bottom; y--) {
                //a non-loose template block at or below the platform height is the ground
                BlockState own = y <= p && !isLooseAt(y) ? placed.get(BlockPos.asLong(x, y, z)) : null;
                // Template ground ends the scan before any world block at that level is read.
                if (own != null) {
                    this.ground = y;
                    this.groundState = own;
                    this.ownGround = true;
                    break;
                }
                pos.set(x, y, z);
                BlockState state = level.getBlockState(pos);

                if (state.isAir()) continue;

                if (!state.getFluidState().isEmpty()) {
                    // With fillFluids, fluid is passed through like air, so the column is filled
                    // over it.
                    if (fillFluids) continue;
                    // Counts fluid blocks downward from y. If the count stops at the scan bottom,
                    // the fluid counts as shallow.
                    int depth = 1;
                    while (depth <= fluidDepth && y - depth >= bottom) {
                        pos.set(x, y - depth, z);
                        if (level.getBlockState(pos).getFluidState().isEmpty()) break;
                        depth++;
                    }
                    // Example with fluidDepth 2: water at 62 and 61 over stone is skipped. Water
                    // at 62, 61 and 60 sets deepFluid with ground at 62.
                    if (depth > fluidDepth) {
                        this.deepFluid = true;
                        this.ground = y;
                        this.groundState = state;
                        break;
                    }
                    //skip the shallow fluid
                    y -= depth - 1;
                    continue;
                }
                // Snow is remembered for keepCover but never counts as ground.
                if (state.is(Blocks.SNOW)) {
                    this.snow = true;
                    continue;
                }
                // Leaves are never ground. Logs are skipped only when trees are cleared or
                // overhang is set; otherwise a trunk counts as ground.
                if (state.is(BlockTags.LEAVES)
                        || ((clearsTrees() || overhang) && state.is(BlockTags.LOGS))) {
                    // Recorded only when trees are cleared and this is not world generation.
                    if (clearsTrees() && !overhang) trees.add(y);
                    continue;
                }
                //plants are not the surface
                if (isPlant(state)) continue;
                this.ground = y;
                this.groundState = state;
                // Ground right at the scan top with a solid block above may reach higher than
                // scanned. rimColumn does not carve such a column.
                if (y == top) {
                    pos.set(x, y + 1, z);
                    this.buried = !level.isOutsideBuildHeight(y + 1) && !passable(level.getBlockState(pos));
                }
                break;
            }

            //follow the trees above the scan top so they are cleared completely
            if (clearsTrees() && !trees.isEmpty()) {
                for (int y = top + 1; y < level.getMaxY(); y++) {
                    pos.set(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    if (state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES)) {
                        trees.add(y);
                        continue;
                    }
                    break;
                }
            }
        }

        /** A dry, non-passable world block at {@code y} of this column. */
        private boolean solidWorld(int y) {
            // A level outside the build height counts as open, not solid.
            if (level.isOutsideBuildHeight(y)) return false;
            pos.set(x, y, z);
            BlockState state = level.getBlockState(pos);
            return state.getFluidState().isEmpty() && !passable(state);
        }

        /** What will stand at {@code y}, planned or still in the world. */
        private BlockState after(int y) {
            // Order: queued write, then a non-loose template block, then template air, then the
            // world.
            BlockState written = writes.get(y);
            if (written != null) return written;
            long key = BlockPos.asLong(x, y, z);
            BlockState own = placed.get(key);
            if (own != null && !isLooseAt(y)) return own;
            if (templateAir.contains(key)) return Blocks.AIR.defaultBlockState();
            pos.set(x, y, z);
            return level.getBlockState(pos);
        }

        /** Whether {@link #after} reads the template rather than the world at {@code y}. */
        private boolean templateAt(int y) {
            long key = BlockPos.asLong(x, y, z);
            return (placed.containsKey(key) && !isLooseAt(y)) || templateAir.contains(key);
        }

        /**
         * Fills a hollow found below a thin crust under the new top, and when carving,
         * removes a thin roof of ground above the new top.
         *
         * @param newTop         where the column came to rest
         * @param self           the template block above the marker
         */
        private void support(int newTop, @Nullable BlockState self) {
            // No support on template ground, over deep fluid, or when no ground was found.
            if (!support || ownGround || deepFluid || ground == Integer.MIN_VALUE) return;

            int y = newTop;
            int crust = 0;
            while (y >= level.getMinY()) {
                BlockState state = after(y);
                if (hollow(state) || !state.getFluidState().isEmpty()) break;
                // Queued writes do not count as crust, so freshly filled blocks can make the layer
                // thicker than SUPPORT_CRUST.
                if (!writes.containsKey(y) && ++crust > SUPPORT_CRUST) break;
                y--;
            }
            // Only a hollow under at most SUPPORT_CRUST blocks of crust is filled.
            if (crust <= SUPPORT_CRUST && y >= level.getMinY() && hollow(after(y))) {
                //fill the hollow if it has a floor within maxDepth
                int hollowTop = y;
                int bottom = Math.max(level.getMinY(), hollowTop - maxDepth);
                while (y >= bottom && hollow(after(y))) y--;
                // Filled only if a floor lies within maxDepth below the hollow's top. A hollow
                // without such a floor is left open.
                if (y >= bottom) {
                    FillBlocks blocks = materialFor(self);
                    for (int fy = y + 1; fy <= hollowTop; fy++) {
                        // The top material goes only where the hollow reaches newTop itself.
                        setGround(fy, fy == newTop && exposed(fy) ? blocks.top() : blocks.under());
                    }
                }
            }

            if (carve.isEmpty()) return;
            // The roof search reaches 8 levels past the carve height and stays below the level's
            // top.
            int limit = Math.min(level.getMaxY() - 1, p + carve.get().maxHeight() + 8);
            //skip open space and template blocks above the new top
            for (y = newTop + 1; y <= limit && (hollow(after(y)) || templateAt(y)); y++) ;
            // Stops at a queued write, so carved or filled blocks are never taken as roof.
            if (y > limit || writes.containsKey(y)) return;
            int roofBottom = y;
            //a roof is a thin layer of ground with open space above it
            while (y - roofBottom < SUPPORT_CRUST && !writes.containsKey(y)
                    && !templateAt(y) && isGround(after(y))) y++;
            // No layer found, or a layer thicker than SUPPORT_CRUST or without open space above:
            // nothing is removed.
            if (y == roofBottom || !hollow(after(y))) return;
            for (int ry = roofBottom; ry < y; ry++) set(ry, Blocks.AIR.defaultBlockState());
            // The open block above the roof is air, a plant or leaves. Only a plant is removed
            // with the roof.
            if (!after(y).isAir() && !after(y).is(BlockTags.LEAVES)) {
                set(y, Blocks.AIR.defaultBlockState());
            }
        }

        /** Dry air, plant or leaves. */
        private static boolean hollow(BlockState state) {
            // Any fluid, waterlogged blocks included, is never hollow.
            return state.getFluidState().isEmpty()
                    && (state.isAir() || isPlant(state) || state.is(BlockTags.LEAVES));
        }

        /** Air, plant or leaves. */
        private boolean passable(BlockState state) {
            // Fluid blocks can pass through isPlant here, since they are replaceable. hollow
            // excludes them.
            return state.isAir() || isPlant(state) || state.is(BlockTags.LEAVES);
        }

        /** Queues a block unless the template places one here. */
        void set(int y, BlockState state) {
            // Never overrides any template block, loose ones included. setGround does replace
            // loose ones.
            if (placed.containsKey(BlockPos.asLong(x, y, z))) return;
            writes.put(y, state);
        }

        /**
         * Queues a ground block unless a non-loose template block sits here.
         *
         * @param y level to write
         */
        void setGround(int y, BlockState state) {
            BlockState own = placed.get(BlockPos.asLong(x, y, z));
            // A loose block replaced here is dropped by flush when it sits at or below newTop.
            if (own == null || isLooseAt(y)) writes.put(y, state);
        }

        /**
         * Is there a loose template block in this column at level {@code y}?
         */
        private boolean isLooseAt(int y) {
            IntArrayList list = loose.get(column(x, z));
            if (list == null) return false;
            for (int i = 0; i < list.size(); i++) {
                StructureTemplate.StructureBlockInfo info = out.get(list.getInt(i));
                // Null entries were already dropped by flush.
                if (info != null && info.pos().getY() == y) return true;
            }
            return false;
        }

        /**
         * Runs the support pass, drops loose template blocks at or below the new top,
         * clears trees above it and emits all queued blocks.
         *
         * @param newTop       where the column came to rest
         */
        void flush(int newTop, @Nullable BlockState self) {
            // support runs first, so its writes are in place before trees are cleared and
            // everything is emitted.
            support(newTop, self);
            IntArrayList list = loose.get(column(x, z));
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    StructureTemplate.StructureBlockInfo info = out.get(list.getInt(i));
                    if (info == null) continue;
                    // Nulled, not removed, to keep the stored indices into out valid.
                    if (info.pos().getY() <= newTop) out.set(list.getInt(i), null);
                }
            }
            for (int y : trees) {
                // Tree blocks at or below the new top, or already queued, are kept.
                if (y <= newTop || writes.containsKey(y)) continue;
                set(y, Blocks.AIR.defaultBlockState());
            }
            // Emitted after all template blocks in out.
            for (var e : writes.int2ObjectEntrySet()) {
                out.add(new StructureTemplate.StructureBlockInfo(
                        new BlockPos(x, e.getIntKey(), z), e.getValue(), null));
            }
        }

        /** Whether the template leaves the top of {@code y} uncovered by a full block. */
        boolean exposed(int y) {
            BlockState above = placed.get(BlockPos.asLong(x, y + 1, z));
            // Air, or any block that is not a full cube, leaves y exposed, so y gets the top
            // material.
            return above == null || above.isAir() || !above.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        }

        /** Raises the column to {@code newTop} with fill material and keeps snow cover if requested. */
        void fill(int newTop, @Nullable BlockState self) {
            FillBlocks blocks = materialFor(self);
            boolean exposed = exposed(newTop);
            // At most maxDepth blocks are written. Example: with maxDepth 16 and newTop 64, ground
            // 50 fills 51 to 64, and ground 40 fills 49 to 64.
            for (int y = Math.max(ground + 1, newTop - maxDepth + 1); y <= newTop; y++) {
                setGround(y, y == newTop && exposed ? blocks.top() : blocks.under());
            }
            // Snow is put back only on an exposed top.
            if (keepCover && snow && exposed) set(newTop + 1, Blocks.SNOW.defaultBlockState());
        }

        /**
         * Clears the column from {@code from} up to the scan top.
         *
         * @param from first level to clear
         * @return `false` if fluid is in the way and nothing was carved, `true` otherwise
         */
        boolean carve(int from) {
            int limit = top;
            // Checks one level past the scan top as well. Any fluid in that range aborts before
            // anything is queued.
            for (int y = from; y <= limit + 1 && !level.isOutsideBuildHeight(y); y++) {
                pos.set(x, y, z);
                if (!level.getBlockState(pos).getFluidState().isEmpty()) return false;
            }
            for (int y = from; y <= limit; y++) {
                pos.set(x, y, z);
                BlockState state = level.getBlockState(pos);
                if (state.isAir()) continue;
                // In world generation trees are left standing.
                if (overhang && isTree(state)) continue;
                set(y, Blocks.AIR.defaultBlockState());
            }
            //the new surface takes the block of the old ground
            if (groundState != null
                    && (!placed.containsKey(BlockPos.asLong(x, from - 1, z)) || isLooseAt(from - 1))
                    && isGround(groundState) && exposed(from - 1)) {
                setGround(from - 1, groundState.getBlock().defaultBlockState());
            }
            // Snow sits on the new surface, at from.
            if (keepCover && snow && exposed(from - 1)) set(from, Blocks.SNOW.defaultBlockState());
            return true;
        }

        /**
         * Selects the fill material: explicit blocks, the template block above the marker,
         * or the sampled ground, with the fallback where none applies.
         * @param self the template block above the marker
         */
        private FillBlocks materialFor(@Nullable BlockState self) {
            //an explicit block pair always wins over sampling the level underneath
            if (material.right().isPresent()) return material.right().get();
            if (material.left().orElse(MaterialSource.SAMPLE) == MaterialSource.SELF) {
                // SELF uses the block above the marker for both layers. A missing or air block
                // means the fallback pair.
                return self != null && !self.isAir() ? new FillBlocks(self, self) : fallback;
            }
            // Sampling needs dry, full-block ground. Otherwise the fallback pair applies.
            if (groundState == null || deepFluid || !isGround(groundState)) return fallback;
            BlockState surface = groundState.getBlock().defaultBlockState();
            pos.set(x, ground - 1, z);
            BlockState below = placed.containsKey(pos.asLong())
                    ? placed.get(pos.asLong())
                    : level.getBlockState(pos);
            // The block under the ground becomes the under material only if it is ground itself.
            // Otherwise the surface block is used for both.
            BlockState under = isGround(below) ? below.getBlock().defaultBlockState() : surface;
            return new FillBlocks(surface, under);
        }
    }

    /**
     * Static and non-final, so the test for world generation can be replaced.
     */
    static Predicate<ServerLevelAccessor> generatesLand = level -> level instanceof WorldGenRegion;

    private static boolean isTree(BlockState state) {
        return state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS);
    }

    /** Replaceable blocks or blocks without collision. */
    private static boolean isPlant(BlockState state) {
        // Any replaceable block counts, even one with collision.
        return state.canBeReplaced() || state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).isEmpty();
    }

    /** A dry full block that is not a log. */
    private static boolean isGround(BlockState state) {
        // Logs are excluded, so a trunk is never sampled as fill material or copied onto a carved
        // surface.
        return state.getFluidState().isEmpty()
                && !state.is(BlockTags.LOGS)
                && state.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
    }

    /**
     * A column inside the bounds frame that only gets support below its existing ground.
     */
    private void supportColumn(Column c, int x, int z, int p, @Nullable BlockState self) {
        c.scan(x, z, p);
        if (c.ground != Integer.MIN_VALUE && !c.deepFluid) {
            // The tree list is emptied so flush removes no trees. The existing ground is the new
            // top.
            c.trees.clear();
            c.flush(c.ground, self);
        }
    }

    /** A column at platform height: fill up, carve down, or keep the ground. */
    private void platformColumn(Column c, int x, int z, int p, @Nullable BlockState self) {
        c.scan(x, z, p);
        int newTop = p;

        if (c.ground == Integer.MIN_VALUE) {
            //no ground found: fill the full depth below the platform
            c.ground = p - maxDepth;
            c.groundState = null;
            c.fill(p, self);
        } else if (c.ground < p) {
            c.fill(p, self);
        } else if (c.ground > p && carve.isPresent()) {
            //keep the ground if fluid blocks the carve
            if (!c.carve(p + 1)) {
                newTop = c.ground;
            }
        } else {
            // Ground at the platform height, or above it without carve, stays as it is.
            newTop = c.ground;
        }
        c.flush(newTop, self);
    }

    /**
     * A rim column: slopes down to lower ground or carves into higher ground.
     */
    private void rimColumn(Column c, TerrainPlatformShape shape, int x, int z, int p, @Nullable BlockState self) {
        c.scan(x, z, p);
        // Returns without flush, so nothing is queued for this column.
        if (c.ground == Integer.MIN_VALUE || c.deepFluid) return;
        int newTop = c.ground;
        // Slope applies only to ground below the platform, carve only to ground above it.
        if (c.ground < p && slope.isPresent()) {
            int t = profile.isPresent()
                    ? shape.surface(x, z, profile.get(), p, c.ground)
                    : p - shape.drop(x, z, slope.get().spread(), p, c.ground);
            // Filled only when the target lies above the ground and within maxDepth of it.
            if (t > c.ground && t - c.ground <= maxDepth) {
                c.fill(t, self);
                newTop = t;
            }
        } else if (c.ground > p && carve.isPresent() && !c.buried) {
            // Not reached for buried ground, since its surface may lie above the scanned range.
            int t = profile.isPresent()
                    ? shape.surface(x, z, profile.get(), p, c.ground)
                    : p + shape.rise(x, z, carve.get().spread(), p, c.ground);
            // Carves only when the target is below the ground. If fluid blocks the carve, the
            // ground stays.
            if (c.ground > t && c.carve(t + 1)) {
                newTop = t;
            }
        }
        c.flush(newTop, self);
    }

    /**
     * Defaults match the codec defaults. Values set here get no range checks.
     */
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
        private Optional<GroundProfile> profile = Optional.empty();

        private Builder() { }

        public Builder marker(@NotNull BlockState marker) {
            anchor = new Anchor(marker);
            return this;
        }

        public Builder maxDepth(int value) {
            maxDepth = value;
            return this;
        }

        public Builder sampleMaterial() {
            material = Either.left(MaterialSource.SAMPLE);
            return this;
        }

        public Builder selfMaterial() {
            material = Either.left(MaterialSource.SELF);
            return this;
        }

        public Builder material(@NotNull BlockState top, @NotNull BlockState under) {
            material = Either.right(new FillBlocks(top, under));
            return this;
        }

        public Builder fallback(@NotNull BlockState top, @NotNull BlockState under) {
            fallback = new FillBlocks(top, under);
            return this;
        }

        public Builder fillFluids(boolean value) {
            fillFluids = value;
            return this;
        }

        public Builder fluidDepth(int value) {
            fluidDepth = value;
            return this;
        }

        public Builder keepCover(boolean value) {
            keepCover = value;
            return this;
        }

        public Builder support(boolean value) {
            support = value;
            return this;
        }

        public Builder reach(double min, double max, double scale) {
            // bias keeps the default of Reach.DEFAULT.
            return reach(min, max, scale, Reach.DEFAULT.bias());
        }

        public Builder reach(double min, double max, double scale, double bias) {
            reach = new Reach(min, max, scale, bias);
            return this;
        }

        public Builder rim(double noise, double scale) {
            rim = new Rim(noise, scale);
            return this;
        }

        public Builder slope(double spread, double roughness) {
            return slope(spread, roughness, Slope.DEFAULT.scale());
        }

        public Builder slope(double spread, double roughness, double scale) {
            slope = Optional.of(new Slope(spread, roughness, scale));
            return this;
        }

        public Builder carve(double spread, int maxHeight, boolean clearTrees) {
            carve = Optional.of(new Carve(spread, maxHeight, clearTrees));
            return this;
        }

        public Builder profile(@NotNull GroundProfile value) {
            profile = Optional.of(value);
            return this;
        }

        public TerrainPlatformProcessor build() {
            return new TerrainPlatformProcessor(anchor, maxDepth, material, fallback,
                    fillFluids, fluidDepth, keepCover, support, reach, rim, slope, carve, profile);
        }
    }
}
