package de.seltavel.wover.feature.api.placed.modifiers;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.registries.codec.RegistryCodecs;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementFilter;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static java.lang.Math.clamp;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.sqrt;

/// Rejects placements that lie within a margin of selected structures.
///
/// For each candidate position, the rule reads the structure references of the
/// nearby chunks, keeps only the structures selected by {@link #structures}, and
/// measures the distance to the pieces of each matching start. With a
/// [#footprint], template pieces are measured against the placed footprint boxes
/// instead of their bounding boxes.
///
/// ```
/// // Keep features 2 blocks clear of the selected structures' bounding boxes.
/// NotInStructure.of(HolderSet.direct(village, mineshaft), 2);
/// ```
public class NotInStructure implements PlacementFilter {
    /// The largest permitted [#reach], in blocks; the zones may reach at most
    /// one chunk beyond a piece.
    public static final int MAX_MARGIN = 16;
    /// The largest margin, inset and falloff the codec accepts, in blocks.
    public static final int MAX_DISTANCE = 64;
    /// How far, in chunks, from a region's centre reference chunks are read.
    public static final int REFERENCE_RADIUS = 1;
    /// How far, in chunks, from a region's centre structure starts are read.
    public static final int START_RADIUS = 8;

    /// The shape of the walls a structure piece is measured from.
    public enum Shape implements StringRepresentable {
        /// The straight bounding-box edges.
        BOX("box"),
        /// The ellipse inscribed in the bounding box.
        ELLIPSE("ellipse");

        /// The codec reading a shape by its serialized name.
        public static final Codec<Shape> CODEC = StringRepresentable.fromEnum(Shape::values);
        private final String name;

        Shape(String name) {
            this.name = name;
        }

        @Override
        public @NotNull String getSerializedName() {
            return name;
        }
    }

    /// The codec used to store the placement filter in a datapack.
    public static final MapCodec<NotInStructure> CODEC = RecordCodecBuilder.<NotInStructure>mapCodec(
            instance -> instance.group(
                            RegistryCodecs.holderSet(Registries.STRUCTURE)
                                    .fieldOf("structures")
                                    .forGetter(cfg -> cfg.structures),
                            Codec.intRange(0, MAX_DISTANCE)
                                    .optionalFieldOf("margin", 0)
                                    .forGetter(cfg -> cfg.margin),
                            Codec.intRange(0, 256)
                                    .optionalFieldOf("vertical_margin")
                                    .forGetter(cfg -> cfg.verticalMargin),
                            Codec.intRange(0, MAX_DISTANCE)
                                    .optionalFieldOf("inset", 0)
                                    .forGetter(cfg -> cfg.inset),
                            Shape.CODEC
                                    .optionalFieldOf("shape", Shape.BOX)
                                    .forGetter(cfg -> cfg.shape),
                            Codec.intRange(0, MAX_DISTANCE)
                                    .optionalFieldOf("falloff", 0)
                                    .forGetter(cfg -> cfg.falloff),
                            Codec.floatRange(1, 256f)
                                    .optionalFieldOf("noise_scale", 8f)
                                    .forGetter(cfg -> cfg.noiseScale),
                            Codec.floatRange(0, 2f)
                                    .optionalFieldOf("noise_strength", 0.5f)
                                    .forGetter(cfg -> cfg.noiseStrength),
                            BoundingBox.CODEC.listOf()
                                    .optionalFieldOf("footprint", List.of())
                                    .forGetter(cfg -> cfg.footprint)
                    )
                    .apply(instance, (structures, margin, verticalMargin, inset, shape, falloff, noiseScale, noiseStrength, footprint) ->
                            new NotInStructure(structures, margin, verticalMargin, inset, shape, falloff, noiseScale, noiseStrength, footprint, false))
    )
            .validate(NotInStructure::validate);

    /// The structure types the rule reacts to. All other structure types are
    /// ignored.
    public final HolderSet<Structure> structures;

    /// The margin around the selected structures, in blocks. A placement within
    /// `margin` of a selected structure piece is always rejected.
    public final int margin;

    /// How far above and below a structure's bounding box the rule applies, in
    /// blocks. Empty means any height.
    public final Optional<Integer> verticalMargin;

    /// How far, in blocks, the measured walls are moved inward from a piece's
    /// bounding box.
    public final int inset;

    /// The shape of the walls [#margin] and [#falloff] are measured from.
    public final Shape shape;

    /// How far beyond [#margin] rejection fades out, in blocks.
    ///
    /// `0` (the default) gives a hard edge. A positive value lets the rejection
    /// probability decay from `1` at `margin` to `0` at `margin + falloff`.
    public final int falloff;

    /// The scale of the noise breaking up the falloff band, in blocks. Ignored
    /// when [#falloff] is `0`.
    public final float noiseScale;

    /// How strongly the noise displaces the falloff band. `0` is a clean band
    /// regardless of [#noiseScale]. Ignored when [#falloff] is `0`.
    public final float noiseStrength;

    /// Local boxes relative to a template piece's origin, before placement
    /// settings are applied. When not empty, template pieces are measured
    /// against these boxes once placed instead of against their bounding boxes.
    public final List<BoundingBox> footprint;

    /// A hard rule with the given margin.
    ///
    /// @throws IllegalArgumentException if any distance is negative, if
    ///                                  [#reach] is larger than [#MAX_MARGIN] blocks, or if
    ///                                  `noise_scale < 1`.
    public NotInStructure(
            HolderSet<Structure> structures,
            int margin,
            Optional<Integer> verticalMargin
    ) {
        // These defaults match the codec's optional fields. With falloff 0 the noise values are
        // never used.
        this(structures, margin, verticalMargin, 0, Shape.BOX, 0, 8f, 0.5f, List.of());
    }

    /// As above, with a shaped and fading rejection zone.
    public NotInStructure(
            HolderSet<Structure> structures,
            int margin,
            Optional<Integer> verticalMargin,
            int inset,
            Shape shape,
            int falloff,
            float noiseScale,
            float noiseStrength
    ) {
        this(structures, margin, verticalMargin, inset, shape, falloff, noiseScale, noiseStrength, List.of());
    }

    /// The full constructor.
    public NotInStructure(
            HolderSet<Structure> structures,
            int margin,
            Optional<Integer> verticalMargin,
            int inset,
            Shape shape,
            int falloff,
            float noiseScale,
            float noiseStrength,
            List<BoundingBox> footprint
    ) {
        this(structures, margin, verticalMargin, inset, shape, falloff, noiseScale, noiseStrength, footprint, true);
    }

    /// The full constructor with the check made optional. [#CODEC] passes `false`
    /// and reports problems through [#validate] instead.
    private NotInStructure(
            HolderSet<Structure> structures,
            int margin,
            Optional<Integer> verticalMargin,
            int inset,
            Shape shape,
            int falloff,
            float noiseScale,
            float noiseStrength,
            List<BoundingBox> footprint,
            boolean check
    ) {
        // Copied before the check because problem() reads the footprint. The copy is immutable and
        // rejects null elements.
        this.footprint = List.copyOf(footprint);
        this.structures = structures;
        this.margin = margin;
        this.verticalMargin = verticalMargin;
        this.inset = inset;
        this.shape = shape;
        this.falloff = falloff;
        this.noiseScale = noiseScale;
        this.noiseStrength = noiseStrength;
        String problem = problem();
        // Every public constructor and copy method runs this check, so an invalid combination throws
        // IllegalArgumentException.
        if (check && problem != null) throw new IllegalArgumentException(problem);
    }

    /// Why these parameters cannot describe a rule, or `null` when they can.
    private @Nullable String problem() {
        if (margin < 0 || falloff < 0 || inset < 0) {
            return "margin, falloff and inset must not be negative";
        }
        // Example: margin 10, falloff 8 and inset 2 give 16 and pass, while inset 1 gives 17 and
        // fails. With a footprint the inset does not count.
        if (reach() > MAX_MARGIN) {
            return (footprint.isEmpty() ? "margin + falloff - inset" : "margin + falloff (with a footprint)")
                    + " must be at most " + MAX_MARGIN + " (the zones may reach at most one chunk beyond a piece), was " + reach();
        }
        if (noiseScale < 1) return "noise_scale must be at least 1";
        return null;
    }

    /// [#problem] as a [DataResult], for [#CODEC].
    private static DataResult<NotInStructure> validate(NotInStructure f) {
        String problem = f.problem();
        return problem == null ? DataResult.success(f) : DataResult.error(() -> problem);
    }

    /// A rule that keeps features `margin` blocks clear of the given structure types.
    public static NotInStructure of(HolderSet<Structure> structures, int margin) {
        // Throws IllegalArgumentException for a negative margin or one above MAX_MARGIN.
        return new NotInStructure(structures, margin, Optional.empty());
    }

    /// Like [#of(HolderSet, int)], but only within `verticalMargin` blocks above
    /// and below a structure's bounding box.
    public static NotInStructure of(HolderSet<Structure> structures, int margin, int verticalMargin) {
        return new NotInStructure(structures, margin, Optional.of(verticalMargin));
    }

    /// A rule with a fading, noise-broken band around the structures.
    public static NotInStructure soft(
            HolderSet<Structure> structures,
            int inset,
            Shape shape,
            int margin,
            int falloff,
            float noiseScale,
            float noiseStrength
    ) {
        // The argument order differs from the constructor's: inset and shape come before margin.
        return new NotInStructure(structures, margin, Optional.empty(), inset, shape, falloff, noiseScale, noiseStrength);
    }

    /// A copy of this rule with [#inset] replaced.
    public NotInStructure inset(int inset) {
        return new NotInStructure(structures, margin, verticalMargin, inset, shape, falloff, noiseScale, noiseStrength, footprint);
    }

    /// A copy of this rule with [#shape] set to [Shape#ELLIPSE].
    public NotInStructure round() {
        return new NotInStructure(structures, margin, verticalMargin, inset, Shape.ELLIPSE, falloff, noiseScale, noiseStrength, footprint);
    }

    /// A copy of this rule with the falloff and noise parameters replaced.
    ///
    /// @param falloff fade-out distance beyond [NotInStructure#margin].
    public NotInStructure falloff(int falloff, float noiseScale, float noiseStrength) {
        return new NotInStructure(structures, margin, verticalMargin, inset, shape, falloff, noiseScale, noiseStrength, footprint);
    }

    /// A copy of this rule with [#footprint] replaced.
    public NotInStructure footprint(List<BoundingBox> footprint) {
        return new NotInStructure(structures, margin, verticalMargin, inset, shape, falloff, noiseScale, noiseStrength, footprint);
    }

    /// How far beyond a structure piece the rule can reject anything, in blocks.
    /// Without a footprint the inset shrinks it.
    public int reach() {
        // Clamped at 0 when the inset exceeds margin + falloff. Example: margin 4, falloff 4 and
        // inset 3 give 5 without a footprint and 8 with one.
        return footprint.isEmpty() ? Math.max(0, margin + falloff - inset) : margin + falloff;
    }

    @Override
    public boolean shouldPlace(PlacementContext ctx, RandomSource random, BlockPos pos) {
        WorldGenLevel level = ctx.getLevel();
        double p = rejection(level, pos);
        // Both ends skip the hash. A p of 1 would reject every hash value anyway.
        if (p <= 0) return true;
        if (p >= 1) return false;
        // The decision depends only on the seed and the X/Z position, so
        // placement count or order cannot change it.
        return hash01(level.getSeed() ^ 0x6e6f745f696e5f73L, pos.getX(), pos.getZ()) >= p;
    }

    /// The probability with which [#shouldPlace] rejects the position, with no
    /// random decision made: `0` to keep, `1` to reject.
    @ApiStatus.Internal
    public double rejection(WorldGenLevel level, BlockPos pos) {
        // Inside a world-gen region only the chunks around its centre are read:
        // references within one chunk, structure starts within START_RADIUS chunks.
        @Nullable ChunkPos centre = level instanceof WorldGenRegion region ? region.getCenter() : null;
        // Reach bounds both the chunks read and the isNear prefilters. A position farther than
        // reach from a piece on either axis gets no rejection from it.
        int reach = reach();
        @Nullable Registry<Structure> registry = null;
        @Nullable Map<Structure, LongSet> seen = null;
        // Stays 0 when nothing selected is near, which keeps the position.
        double p = 0;
        // With reach at most 16 this is at most 3 by 3 chunks. Inside a region it is cut further,
        // to the chunks next to the centre.
        for (ChunkPos chunkPos : referenceChunks(pos, reach, centre)) {
            ChunkAccess chunk = level.getChunk(chunkPos.x(), chunkPos.z(), ChunkStatus.STRUCTURE_REFERENCES);
            Map<Structure, LongSet> references = chunk.getAllReferences();
            if (references.isEmpty()) continue;
            for (Map.Entry<Structure, LongSet> entry : references.entrySet()) {
                Structure structure = entry.getKey();
                // Looked up lazily, so chunks without references never touch the registry.
                if (registry == null) registry = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
                // The raw structure is wrapped as a holder so that membership in the configured
                // HolderSet can be tested.
                if (!structures.contains(registry.wrapAsHolder(structure))) continue;
                if (seen == null) seen = new HashMap<>();
                // Each structure gets its own set of start keys. A start is referenced from every
                // chunk it overlaps, and one start chunk can hold starts of different structures.
                LongSet done = seen.computeIfAbsent(structure, s -> new LongOpenHashSet());

                for (LongIterator iterator = entry.getValue().iterator(); iterator.hasNext(); ) {
                    long startKey = iterator.nextLong();
                    // Skips starts already measured through another reference chunk.
                    if (!done.add(startKey)) continue;
                    int sx = ChunkPos.getX(startKey);
                    int sz = ChunkPos.getZ(startKey);
                    // Starts beyond START_RADIUS from the region centre are not read, so they
                    // cannot reject anything.
                    if (!canReadStart(centre, sx, sz)) continue;

                    StructureStart start = level.getChunk(sx, sz, ChunkStatus.STRUCTURE_STARTS).getStartForStructure(structure);
                    // The start's whole bounding box is checked first, so its pieces are walked
                    // only when it is near.
                    if (start == null || !start.isValid() || !isNear(start.getBoundingBox(), pos, reach, verticalMargin)) {
                        continue;
                    }
                    double distance = Double.POSITIVE_INFINITY;
                    for (StructurePiece piece : start.getPieces()) {
                        BoundingBox box = piece.getBoundingBox();
                        if (!isNear(box, pos, reach, verticalMargin)) {
                            continue;
                        }
                        // Pieces that are not template pieces, and all pieces when there is no
                        // footprint, use inset and shape. Footprint distance ignores both.
                        distance = min(distance, footprint.isEmpty() || !(piece instanceof TemplateStructurePiece template)
                                ? distance(box, pos.getX(), pos.getZ(), inset, shape)
                                : footprintDistance(template, footprint, pos.getX(), pos.getZ()));
                    }
                    // With no piece within reach the start cannot reject anything, and infinity
                    // must not reach rejection().
                    if (distance == Double.POSITIVE_INFINITY) continue;
                    // The strongest rejection across starts wins. Returning at 1 stops reading
                    // further chunks.
                    p = max(p, rejection(distance, level.getSeed(), pos.getX(), pos.getZ(), sx, sz));
                    if (p >= 1) return 1;
                }
            }
        }
        return p;
    }

    /// The probability with which a feature at `(x, z)` is rejected, given its
    /// distance from a structure.
    ///
    /// Within [#margin] it is always `1`, from `margin + falloff` on always `0`.
    /// In between it falls off as a smooth step along a [#noise]-broken front.
    @ApiStatus.Internal
    public double rejection(double distance, long seed, int x, int z, int startX, int startZ) {
        // Distance is negative inside a piece, so every point within the piece is rejected too.
        if (distance <= margin) return 1;
        // With falloff 0 this is a hard edge, and no noise is computed.
        if (falloff <= 0 || distance >= margin + falloff) return 0;
        // t runs from 0 at margin to 1 at margin + falloff. Falloff is positive here, so the
        // division is defined.
        double t = (distance - margin) / falloff;
        // Position noise plus a per-start offset, so neighbouring structures fade differently.
        double n = 0.75 * noise(seed, x, z, noiseScale) + 0.25 * (2 * hash01(seed ^ 0x7472756374757265L, startX, startZ) - 1);
        // The factor 4·t·(1 − t) is 0 at both ends of the band and 1 in its middle. The noise
        // therefore only bends the band's interior, and rejection stays 1 at margin and 0 at
        // margin + falloff. With noiseStrength 2 and n near ±1 the shift reaches ±2 and is
        // clamped.
        double s = clamp(t + noiseStrength * n * 4 * t * (1 - t), 0, 1);
        // This is an inverted smoothstep: s = 0 gives 1, s = 0.5 gives 0.5 and s = 1 gives 0.
        // Example: margin 2, falloff 4, distance 4 and n = 0 give t = 0.5 and a rejection of 0.5.
        return 1 - s * s * (3 - 2 * s);
    }

    /// The distance from `(x, z)` (in blocks) to the piece's walls, with the
    /// walls moved inward by `inset`. Negative inside, positive outside.
    ///
    /// BOX measures the Chebyshev distance to the rectangle; ELLIPSE
    /// approximates the distance to the inscribed ellipse.
    public static double distance(BoundingBox box, int x, int z, int inset, Shape shape) {
        // Bounds are inclusive, so for even widths the centre lies between blocks: minX 0 and maxX
        // 9 give cx 4.5.
        double cx = (box.minX() + box.maxX()) / 2.0;
        double cz = (box.minZ() + box.maxZ()) / 2.0;
        // Half-extents shrunk by the inset, but never below half a block.
        double a = max(0.5, (box.maxX() - box.minX() + 1) / 2.0 - inset);
        double b = max(0.5, (box.maxZ() - box.minZ() + 1) / 2.0 - inset);
        double dx = x - cx;
        double dz = z - cz;
        if (shape == Shape.BOX) {
            // The walls sit on the centres of the edge blocks. With minX 0, maxX 9 and inset 0, a
            // is 5, so x = 9 gives 0, x = 10 gives 1 and x = 4 gives −4. An inset of 2 makes x = 9
            // give 2.
            return max(Math.abs(dx) - (a - 0.5), Math.abs(dz) - (b - 0.5));
        }
        // `t` is the ellipse norm of the point (`t > 1` outside).
        double r = sqrt(dx * dx + dz * dz);
        double t = sqrt(dx / a * (dx / a) + dz / b * (dz / b));
        // At the exact centre t is 0, and 1 / t would divide by zero.
        if (t == 0) return -min(a, b);
        // r · (1 − 1/t) is the radial distance to the ellipse along the ray from the centre. The
        // 0.5 matches BOX at the axis ends, where the edge block at dx = a − 0.5 gives 0.
        return r * (1 - 1 / t) + 0.5;
    }

    /// The distance from `(x, z)` to the nearest placed footprint box.
    public static double footprintDistance(TemplateStructurePiece piece, List<BoundingBox> footprint, int x, int z) {
        double best = Double.POSITIVE_INFINITY;
        for (BoundingBox local : footprint) {
            BoundingBox box = place(piece.placeSettings(), piece.templatePosition(), local);
            // This is zero inside the box on that axis, so the result is never negative, unlike
            // distance().
            int dx = max(max(box.minX() - x, 0), x - box.maxX());
            int dz = max(max(box.minZ() - z, 0), z - box.maxZ());
            // Euclidean, not Chebyshev as in BOX: 3 blocks off on both axes gives about 4.24.
            best = min(best, sqrt(dx * dx + dz * dz));
        }
        // An empty footprint yields positive infinity. rejection() only calls this when the
        // footprint is not empty.
        return best;
    }

    /// The local footprint box placed with the piece's settings at `origin`.
    public static BoundingBox place(StructurePlaceSettings settings, BlockPos origin, BoundingBox local) {
        // Place two opposite corners separately so a mirrored or rotated
        // footprint is normalised after placement rather than before it.
        BlockPos a = StructureTemplate.calculateRelativePosition(settings, new BlockPos(local.minX(), local.minY(), local.minZ())).offset(origin);
        BlockPos b = StructureTemplate.calculateRelativePosition(settings, new BlockPos(local.maxX(), local.maxY(), local.maxZ())).offset(origin);
        // fromCorners orders each axis, so corners swapped by mirroring or rotation still give a
        // valid box.
        return BoundingBox.fromCorners(a, b);
    }

    /// The **reference chunks** a decision at `pos` must read: every chunk
    /// within `reach` blocks, limited to the chunks next to `centre` when one is
    /// given.
    @ApiStatus.Internal
    public static List<ChunkPos> referenceChunks(BlockPos pos, int reach, @Nullable ChunkPos centre) {
        // blockToSectionCoord floors, so x = −1 lies in chunk −1. Example: x = 0 with reach 16
        // spans chunks −1 to 1.
        int minCX = SectionPos.blockToSectionCoord(pos.getX() - reach);
        int maxCX = SectionPos.blockToSectionCoord(pos.getX() + reach);
        int minCZ = SectionPos.blockToSectionCoord(pos.getZ() - reach);
        int maxCZ = SectionPos.blockToSectionCoord(pos.getZ() + reach);
        // The capacity is only a hint; up to 9 chunks can be added.
        List<ChunkPos> chunks = new ArrayList<>(4);
        for (int cx = minCX; cx <= maxCX; cx++) {
            for (int cz = minCZ; cz <= maxCZ; cz++) {
                // Limits the reads to the 3 by 3 chunks around the centre.
                if (centre == null || centre.getChessboardDistance(cx, cz) <= 1) {
                    chunks.add(new ChunkPos(cx, cz));
                }
            }
        }
        return chunks;
    }

    /// Whether a selected start may be read: always without a centre, otherwise
    /// only up to chunk distance [#START_RADIUS] from it.
    @ApiStatus.Internal
    public static boolean canReadStart(@Nullable ChunkPos centre, int sx, int sz) {
        return centre == null || centre.getChessboardDistance(sx, sz) <= START_RADIUS;
    }

    /// Whether `pos` lies within `margin` of the bounding box on both horizontal
    /// axes. Without `verticalMargin` the height is unrestricted; otherwise it is
    /// measured from the bounding box.
    public static boolean isNear(BoundingBox box, BlockPos pos, int margin, Optional<Integer> verticalMargin) {
        // Here margin is the reach passed in by rejection(). The box is widened on each side, with
        // inclusive bounds.
        if (pos.getX() < box.minX() - margin || pos.getX() > box.maxX() + margin) return false;
        if (pos.getZ() < box.minZ() - margin || pos.getZ() > box.maxZ() + margin) return false;
        if (verticalMargin.isEmpty()) return true;
        int v = verticalMargin.get();
        // Height has its own margin and is always measured from the bounding box, even when a
        // footprint is used.
        return pos.getY() >= box.minY() - v && pos.getY() <= box.maxY() + v;
    }

    /// A 64-bit mixing function.
    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xbf58476d1ce4e5b9L;
        z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL;
        return z ^ (z >>> 31);
    }

    /// A uniform value in `[0, 1)` from the seed and coordinates, deterministic and order-independent.
    @ApiStatus.Internal
    public static double hash01(long seed, int x, int z) {
        long h = mix(mix(seed + x * 0x9e3779b97f4a7c15L) + z * 0xc2b2ae3d27d4eb4fL);
        // The top 53 bits exactly fill a double's mantissa, giving an even spread over [0, 1) that
        // never reaches 1.
        return (h >>> 11) * 0x1.0p-53;
    }

    /// Smoothed value noise in `[-1, 1]`.
    private static double valueNoise(long seed, double x, double z) {
        // Floor rather than a cast, so negative coordinates fall into the cell below.
        int x0 = (int) Math.floor(x);
        int z0 = (int) Math.floor(z);
        double fx = x - x0, fz = z - z0;
        // Smoothstep weights flatten the interpolation at lattice points, so no creases show.
        fx = fx * fx * (3 - 2 * fx);
        fz = fz * fz * (3 - 2 * fz);
        double v00 = hash01(seed, x0, z0), v10 = hash01(seed, x0 + 1, z0);
        double v01 = hash01(seed, x0, z0 + 1), v11 = hash01(seed, x0 + 1, z0 + 1);
        // A bilinear blend of the four corner values, which stays in [0, 1).
        double v = v00 + (v10 - v00) * fx + ((v01 + (v11 - v01) * fx) - (v00 + (v10 - v00) * fx)) * fz;
        // Maps [0, 1) onto [−1, 1).
        return 2 * v - 1;
    }

    /// Two octaves of smoothed value noise at `scale` blocks per unit.
    @ApiStatus.Internal
    public static double noise(long seed, int x, int z, float scale) {
        long s = seed ^ 0x626f726465724e73L;
        // The weights 0.7 and 0.3 sum to 1, which keeps the result in [−1, 1]. The second octave
        // has double frequency, its own seed through mix, and a fractional offset, so its lattice
        // points do not land on the first octave's.
        return 0.7 * valueNoise(s, x / (double) scale, z / (double) scale)
                + 0.3 * valueNoise(mix(s), x * 2.0 / scale + 0.37, z * 2.0 / scale + 0.71);
    }

    @Override
    public @NotNull MapCodec<NotInStructure> codec() {
        return CODEC;
    }

    private static final long SALT_PICK = 7957707019726511987L;
    private static final long SALT_BIAS = 8390898125760721509L;
    private static final long SALT_NOISE = 7093013713656106611L;
}
