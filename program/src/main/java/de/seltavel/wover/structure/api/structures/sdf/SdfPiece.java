package de.seltavel.wover.structure.api.structures.sdf;

import de.seltavel.wover.entrypoint.LibWoverStructure;
import de.seltavel.wover.structure.api.sdf.SdfMaterial;
import de.seltavel.wover.structure.api.sdf.shape.Furnishing;
import de.seltavel.wover.structure.api.sdf.shape.SdfNoRoom;
import de.seltavel.wover.structure.api.sdf.shape.SdfResolver;
import de.seltavel.wover.structure.impl.StructureManagerImpl;
import de.seltavel.wover.structure.impl.sdf.ColumnHeights;
import de.seltavel.wover.structure.impl.sdf.DensityGround;
import de.seltavel.wover.structure.impl.sdf.FurniturePlacer;
import de.seltavel.wover.structure.impl.sdf.GroundAdapter;
import de.seltavel.wover.structure.impl.sdf.GroundBounds;
import de.seltavel.wover.structure.impl.sdf.GroundField;
import de.seltavel.wover.structure.impl.sdf.GroundLevel;
import de.seltavel.wover.structure.impl.sdf.SdfPlacer;
import de.seltavel.wover.structure.impl.sdf.StreamBanks;
import de.seltavel.wunderlib.math.sdf.Affine;
import de.seltavel.wunderlib.math.sdf.BTransform;
import de.seltavel.wunderlib.math.sdf.Blueprint;
import de.seltavel.wunderlib.math.sdf.SdfContext;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.IntBinaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.RandomSource;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;

import org.jetbrains.annotations.Nullable;

/**
 * A structure piece made of a {@link Blueprint}.
 * <p>
 * The blueprint is expressed in local coordinates and moved to {@link #origin}.
 */
public class SdfPiece extends StructurePiece {
    /** The block update flags used for every write of the piece. */
    private static final int WRITE_FLAGS = 18;
    private final Blueprint blueprint;
    private final List<Furnishing> furnishings;
    private final BlockPos origin;
    private final long seed;
    private final Map<String, SdfMaterial> materials;
    /** The ground field, or {@code null} for a structure built loose on the terrain. */
    @Nullable
    private final SdfGround ground;
    private final List<SdfTerrains.Placed> terrains;
    /**
     * The {@link GroundField} footprint baked at generation, or {@code null} for a ground
     * that does not use the density.
     */
    private final long @Nullable [] baseFootprint;
    /** The natural ground each column read when the shape was baked. */
    private final int @Nullable [] baseNatural;
    /** The stream banks, or {@code null} without a bank water body. */
    @Nullable
    private final SdfBanks banks;
    /** The natural ground around the bank water body. */
    private final int @Nullable [] bankNatural;
    private SdfPlacer placer;
    /** The resolved water body, built on first use. {@code null} until then. */
    private volatile StreamBanks streamBanks;
    /** The ground field, built on first use. */
    private volatile GroundField groundField;
    /** The densified ground, sampled on first use. */
    private volatile DensityGround densityGround;
    /** The blocks-mode adapter, built on first use. {@link #NO_ADAPTER} when the ground field is empty. */
    private volatile GroundAdapter blocksAdapter;

    /** The result of building a ground that has nothing to adapt. */
    private static final GroundAdapter NO_ADAPTER = new GroundAdapter(null, null, 0, 0L);

    /**
     * Whether this piece was placed by a Feature, like a tree.
     */
    private boolean placedByFeature;

    private SdfPiece(Blueprint blueprint, List<Furnishing> furnishings, BlockPos origin, long seed,
                     Map<String, SdfMaterial> materials, BoundingBox box, @Nullable SdfGround ground,
                     List<SdfTerrains.Placed> terrains, long @Nullable [] baseFootprint,
                     int @Nullable [] baseNatural, @Nullable SdfBanks banks,
                     int @Nullable [] bankNatural) {
        // The piece's depth is always 0; box is the predicted bounds and becomes the piece's
        // bounding box.
        super(StructureManagerImpl.SDF_PIECE, 0, box);
        this.banks = banks;
        this.bankNatural = bankNatural;
        this.baseFootprint = baseFootprint;
        this.baseNatural = baseNatural;
        this.blueprint = blueprint;
        this.furnishings = furnishings;
        this.origin = origin;
        this.seed = seed;
        this.materials = materials;
        this.ground = ground;
        // The terrain list is copied, so the list passed in can change later without affecting the
        // piece.
        this.terrains = List.copyOf(terrains);
    }

    /**
     * A lone terrain - the default for every structure that needs no terrain of
     * its own.
     */
    public static List<SdfTerrains.Placed> only(SdfTerrain terrain) {
        // The name "terrain" marks this as the primary terrain that create requires first.
        return List.of(new SdfTerrains.Placed("terrain", terrain, Integer.MIN_VALUE));
    }

    /**
     * A piece straight on the terrain ({@link SdfTerrain#DEFAULT}), without ground
     * or banks.
     */
    public static SdfPiece create(Blueprint local, BlockPos origin, long seed, Map<String, SdfMaterial> materials) {
        // Natural is null here; this is allowed only because no ground and no banks are given.
        return create(local, origin, seed, materials, null, SdfTerrain.DEFAULT, null, 0, 0, null);
    }

    /**
     * Adopts a {@link SdfResolver.Resolved resolved} place. It carries no
     * terrain, so it stands on {@link SdfTerrain#DEFAULT}.
     */
    public static SdfPiece create(SdfResolver.Resolved local, BlockPos origin, long seed, Map<String, SdfMaterial> materials) {
        return create(local, origin, seed, materials, null, null, SdfTerrain.DEFAULT, null, 0, 0, null);
    }

    /**
     * Builds a piece standing on its {@code terrain}. {@code natural} is the
     * terrain height to read at the column - it is needed to predict the reach of
     * a ground.
     * <p>
     * {@code limit}, {@code minY} and {@code maxY} bound the predicted box of the
     * piece.
     */
    public static SdfPiece create(Blueprint local, BlockPos origin, long seed, Map<String, SdfMaterial> materials,
                                  @Nullable SdfGround ground, SdfTerrain terrain,
                                  @Nullable IntBinaryOperator natural, int minY, int maxY, @Nullable BoundingBox limit) {
        return create(local, origin, seed, materials, ground, null, terrain, natural, minY, maxY, limit);
    }

    /** As {@link #create(Blueprint, BlockPos, long, Map, SdfGround, SdfTerrain, IntBinaryOperator, int, int, BoundingBox)}, with a {@code banks}-shaped water body. */
    public static SdfPiece create(Blueprint local, BlockPos origin, long seed, Map<String, SdfMaterial> materials,
                                  @Nullable SdfGround ground, @Nullable SdfBanks banks, SdfTerrain terrain,
                                  @Nullable IntBinaryOperator natural, int minY, int maxY, @Nullable BoundingBox limit) {
        return create(new SdfResolver.Resolved(local, List.of()), origin, seed, materials, ground, banks, terrain,
                natural, minY, maxY, limit);
    }

    /** As {@link #create(Blueprint, BlockPos, long, Map, SdfGround, SdfTerrain, IntBinaryOperator, int, int, BoundingBox)}, for a resolved place that carries furnishings. One terrain - the primary one. */
    public static SdfPiece create(SdfResolver.Resolved local, BlockPos origin, long seed,
                                  Map<String, SdfMaterial> materials, @Nullable SdfGround ground,
                                  @Nullable SdfBanks banks, SdfTerrain terrain,
                                  @Nullable IntBinaryOperator natural, int minY, int maxY,
                                  @Nullable BoundingBox limit) {
        // Only the name "terrain" maps to heights; any other terrain name reads as having no
        // ground.
        return create(local, origin, seed, materials, ground, banks, only(terrain),
                natural == null ? null : n -> "terrain".equals(n) ? natural : null,
                minY, maxY, limit);
    }

    /**
     * The full form: the named {@code terrains}, reading their heights through
     * {@code natural} — one function per terrain name, {@code null} where no
     * ground is read. The first terrain has to be the primary one.
     */
    public static SdfPiece create(SdfResolver.Resolved local, BlockPos origin, long seed,
                                  Map<String, SdfMaterial> materials, @Nullable SdfGround ground,
                                  @Nullable SdfBanks banks, List<SdfTerrains.Placed> terrains,
                                  @Nullable java.util.function.Function<String, @Nullable IntBinaryOperator> natural,
                                  int minY, int maxY, @Nullable BoundingBox limit) {
        // The primary terrain is found by the name "terrain". only() and the single-terrain
        // overloads both rely on that name, so any other first name is refused.
        if (terrains.isEmpty() || !terrains.getFirst().name().equals("terrain")) {
            throw new IllegalArgumentException("the primary terrain is missing");
        }
        // X and Z are moved by half a block, to the centre of the origin block; Y is not offset.
        Blueprint world = new Blueprint(local.blueprint().seed(), local.blueprint().roles(),
                new BTransform(
                        Affine.translation(origin.getX() + 0.5, origin.getY(), origin.getZ() + 0.5),
                        local.blueprint().root()));
        List<Furnishing> furnished = local.furnishings().stream()
                .map(f -> f.translated(origin.getX(), origin.getY(), origin.getZ()))
                .toList();
        // The box comes from the moved blueprint alone. It is null when the shape is empty or
        // unbounded.
        BoundingBox box = new SdfPlacer(world, origin.getY(), materials, seed).box();

        if (box == null) throw new IllegalArgumentException("the shape is empty or has no limits");
        // A banks setting is dropped when the blueprint has no bank water body. A piece with no
        // ground then falls through to the plain case below.
        if (banks != null && !StreamBanks.hasBanks(world)) banks = null;
        if (ground == null && banks == null) {
            // A plain piece keeps its terrains but stores no baked arrays and needs no heights.
            return new SdfPiece(world, furnished, origin, seed, new LinkedHashMap<>(materials), box,
                    null, terrains, null, null, null, null);
        }
        // The heights are only needed once a ground or banks remain. The plain overloads pass
        // null, and that is allowed only because they also pass neither.
        if (natural == null)
            throw new IllegalArgumentException("a ground needs the terrain height to predict its reach");
        var groundNatural = ground == null ? null :
                naturalOf(terrains, natural, ground.of(), "ground");
        var banksNatural = banks == null ? null :
                naturalOf(terrains, natural, banks.of(), "banks");
        // A non-null ceiling marks the ground's terrain as a floor band. GroundBounds.predict gets
        // that as a flag rather than the heights.
        var groundCeiling = ground == null ? null : ceilingOf(terrains, ground.of(), groundNatural);
        var banksCeiling = banks == null ? null : ceilingOf(terrains, banks.of(), banksNatural);
        // The ground widens the box first, and the banks are then predicted from the widened box.
        // Both predictions are clamped by limit, minY and maxY.
        if (ground != null) box = GroundBounds.predict(world, box, ground,
                origin.getY() + ground.level(), groundNatural, groundCeiling != null,
                limit, minY, maxY);
        if (banks != null) {
            var heights = new ColumnHeights(banksNatural);
            box = StreamBanks.predict(world, box, heights::height, limit, minY, maxY);
        }

        long[] footprint = null;
        int[] baked = null;
        if (ground != null && ground.mode().usesDensity()) {
            List<SdfContext.Ground> table = new java.util.ArrayList<>();
            for (SdfTerrains.Placed p : terrains) {
                var n = natural.apply(p.name());
                table.add(new SdfContext.Ground(
                        new ColumnHeights(n == null ? (x, z) -> Integer.MIN_VALUE : n),
                        p.terrain().side() == SdfTerrain.Side.CEILING));
            }
            // The footprint is laid over the final box, grown by both the ground and the banks,
            // and that box is stored as the piece's box. groundField later reads the bits back
            // against the same bounding box.
            var field = GroundField.build(world, box, origin.getY() + ground.level(),
                    ground.footprintHeight(), ground.footprintRole().orElse(null),
                    ground.profile().flat(), table);
            footprint = field.footprintBits();
            var settled = box;
            var heights = new ColumnHeights(groundNatural);
            IntBinaryOperator groundHeights = heights::height;
            IntBinaryOperator groundCeilingHeights = groundCeiling == null ? null
                    : new ColumnHeights(groundCeiling)::height;
            baked = DensityGround.sampleNatural(settled, field, ground, groundHeights,
                    groundCeilingHeights);
        }
        int[] bankBaked = null;
        if (banks != null && banks.mode().usesDensity()) {
            var settled = box;
            var heights = new ColumnHeights(banksNatural);
            IntBinaryOperator bankHeights = heights::height;
            IntBinaryOperator bankCeilingHeights = banksCeiling == null ? null
                    : new ColumnHeights(banksCeiling)::height;
            bankBaked = StreamBanks.sampleNatural(world, settled, bankHeights, bankCeilingHeights);
        }
        return new SdfPiece(world, furnished, origin, seed, new LinkedHashMap<>(materials), box,
                ground, terrains, footprint, baked, banks, bankBaked);
    }

    /** The natural heights of the terrain {@code name} means; fails naming {@code what} needs them. */
    private static IntBinaryOperator naturalOf(List<SdfTerrains.Placed> terrains,
                                              java.util.function.Function<String, @Nullable IntBinaryOperator> natural,
                                              String name, String what) {
        SdfTerrains.Placed placed = null;
        // The last terrain with a matching name wins when names repeat.
        for (SdfTerrains.Placed p : terrains) if (p.name().equals(name)) placed = p;
        if (placed == null) throw new IllegalArgumentException(what + ": no terrain '" + name + "'");
        if (placed.terrain().adaptation() == SdfTerrain.Adaptation.NONE)
            throw new IllegalArgumentException(what + ": the terrain '" + name + "' ("
                    + placed.terrain().type() + ") cannot be adapted");
        var n = natural.apply(name);
        // A terrain that exists but reads no ground near the origin is reported as SdfNoRoom
        // rather than as a bad argument, so a caller can tell the two apart.
        if (n == null)
            throw new SdfNoRoom(what + ": no ground of the terrain '" + name + "' near the origin");
        return n;
    }

    /**
     * The ceiling columns of the terrain {@code name} means, or {@code null}
     * when the terrain is not a {@link SdfTerrain.Adaptation#FLOOR_BAND}.
     * <p>
     * Band columns give their own ceiling; any other columns get one 64 blocks
     * above the floor.
     */
    @Nullable
    static IntBinaryOperator ceilingOf(List<SdfTerrains.Placed> terrains, String name,
                                       IntBinaryOperator natural) {
        for (SdfTerrains.Placed p : terrains) {
            if (!p.name().equals(name)) continue;
            if (p.terrain().adaptation() != SdfTerrain.Adaptation.FLOOR_BAND) return null;
            // Band columns supply their own ceiling. Any other columns of a floor band get one 64
            // above the floor: a floor at 70 gives a ceiling at 134. Integer.MIN_VALUE passes
            // through, so a column without ground keeps none.
            if (natural instanceof SdfTerrain.BandColumns b) return b::ceiling;
            return (x, z) -> {
                var h = natural.applyAsInt(x, z);
                return h == Integer.MIN_VALUE ? Integer.MIN_VALUE
                        : h + 64;
            };
        }
        return null;
    }

    public SdfPiece(StructurePieceSerializationContext context, CompoundTag tag) {
        super(StructureManagerImpl.SDF_PIECE, tag);
        // A tag without "O" or "SEED" loads with origin 0,0,0 or seed 0 instead of failing.
        var o = tag.getIntArray("O").orElse(new int[3]);
        this.origin = new BlockPos(o[0], o[1], o[2]);
        this.seed = tag.getLong("SEED").orElse(0L);
        // The blueprint and its furnishings are stored together.
        var read = tag.get("BP") == null ? null :
                SdfResolver.Resolved.CODEC.parse(NbtOps.INSTANCE, tag.get("BP"))
                        .resultOrPartial(e -> LibWoverStructure.C.log.error("Unable to read the blueprint of a wover:sdf piece: " + e))
                        .orElse(null);
        // An unreadable or absent blueprint leaves this null. postProcess then writes nothing,
        // hasRoom reports room and movedY returns the piece unchanged.
        this.blueprint = read == null ? null : read.blueprint();
        this.furnishings = read == null ? List.of() : read.furnishings();
        // A piece saved without terrains stands on the default terrain.
        this.terrains = tag.get("T") == null ? only(SdfTerrain.DEFAULT) :
                SdfTerrains.Placed.CODEC.listOf().parse(NbtOps.INSTANCE, tag.get("T"))
                        .flatMap(SdfTerrains::rebind)
                        .resultOrPartial(e -> LibWoverStructure.C.log.error("Unable to read the terrains of a wover:sdf piece: " + e))
                        .orElse(only(SdfTerrain.DEFAULT));
        this.ground = tag.get("G") == null ? null :
                SdfGround.CODEC.parse(NbtOps.INSTANCE, tag.get("G"))
                        .resultOrPartial(e -> LibWoverStructure.C.log.error("Unable to read the ground of a wover:sdf piece: " + e))
                        .orElse(null);
        this.banks = tag.get("BK") == null ? null :
                SdfBanks.CODEC.parse(NbtOps.INSTANCE, tag.get("BK"))
                        .resultOrPartial(e -> LibWoverStructure.C.log.error("Unable to read the banks of a wover:sdf piece: " + e))
                        .orElse(null);
        // "BN" is read whether or not banks were read. On save it is written only inside the banks
        // branch.
        this.bankNatural = tag.getIntArray("BN").orElse(null);
        var baked = tag.getCompound("GB").orElse(null);
        this.baseFootprint = baked == null ? null : baked.getLongArray("F").orElse(null);
        this.baseNatural = baked == null ? null : baked.getIntArray("N").orElse(null);
        this.materials = new LinkedHashMap<>();
        var mats = tag.getCompound("M").orElse(new CompoundTag());
        for (var role : mats.keySet()) {
            var t = mats.get(role);
            // A material that fails to parse is logged and left out; the others still load.
            SdfMaterial.CODEC.parse(NbtOps.INSTANCE, t)
                    .resultOrPartial(e -> LibWoverStructure.C.log.error("Unable to read material " + role + " of a wover:sdf piece: " + e))
                    .ifPresent(m -> materials.put(role, m));
        }
    }

    /**
     * A copy of this piece moved up or down by {@code dy}, with its baked
     * ground moved along. This piece itself when {@code dy} is 0 or there is no
     * blueprint.
     */
    @Nullable
    public SdfPiece movedY(int dy) {
        if (dy == 0 || blueprint == null) return this;
        // The dy shift is appended after the existing forward transform. A root that is not a
        // BTransform is wrapped in a new one.
        var root = blueprint.root() instanceof BTransform t
                ? new BTransform(t.forward().then(Affine.translation(0, dy, 0)), t.child())
                : new BTransform(Affine.translation(0, dy, 0), blueprint.root());
        var moved = new Blueprint(blueprint.seed(), blueprint.roles(), root);
        var movedFurnishings = furnishings.stream()
                .map(f -> f.translated(0, dy, 0)).toList();
        // The baked natural heights move with the piece.
        var natural = baseNatural == null ? null : DensityGround.moved(baseNatural, dy);
        var banksNatural = bankNatural == null ? null : DensityGround.moved(bankNatural, dy);
        var box = new BoundingBox(boundingBox.minX(), boundingBox.minY() + dy, boundingBox.minZ(),
                boundingBox.maxX(), boundingBox.maxY() + dy, boundingBox.maxZ());
        // The copy starts with empty lazy caches and placer, so its fields and adapters are
        // rebuilt for the new height.
        var copy = new SdfPiece(moved, movedFurnishings, origin.offset(0, dy, 0), seed, materials, box,
                ground, terrains, baseFootprint, natural, banks, banksNatural);
        copy.placedByFeature = placedByFeature;
        return copy;
    }

    /** The piece as it is stored in the world file. */
    public CompoundTag toTag() {
        return createTag(null);
    }

    /**
     * Rebuilds a piece from a stored tag.
     */
    public static SdfPiece fromTag(CompoundTag tag) {
        // The tag constructor does not read its context, so null is passed.
        return new SdfPiece(null, tag);
    }

    public List<Furnishing> furnishings() {
        return furnishings;
    }

    /** The blueprint the piece was created with. {@code null} when a stored one could not be read. */
    public Blueprint blueprint() {
        return blueprint;
    }

    public BlockPos origin() {
        return origin;
    }

    public long seed() {
        return seed;
    }

    public Map<String, SdfMaterial> materials() {
        return Collections.unmodifiableMap(materials);
    }

    /** The ground field, or {@code null} for a structure built loose on the terrain. */
    @Nullable
    public SdfGround ground() {
        return ground;
    }

    /** The stream banks, or {@code null} without a bank water body. */
    @Nullable
    public SdfBanks banks() {
        return banks;
    }

    /**
     * The named terrain fields, primary first.
     */
    public List<SdfTerrains.Placed> terrains() {
        return terrains;
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putIntArray("O", new int[]{origin.getX(), origin.getY(), origin.getZ()});
        tag.putLong("SEED", seed);
        SdfTerrains.Placed.CODEC.listOf().encodeStart(NbtOps.INSTANCE, terrains)
                .resultOrPartial(e -> LibWoverStructure.C.log.error("Unable to save the terrains of a wover:sdf piece: " + e))
                .ifPresent(t -> tag.put("T", t));
        if (ground != null) {
            SdfGround.CODEC.encodeStart(NbtOps.INSTANCE, ground)
                    .resultOrPartial(e -> LibWoverStructure.C.log.error("Unable to save the ground of a wover:sdf piece: " + e))
                    .ifPresent(t -> tag.put("G", t));
        }
        if (banks != null) {
            SdfBanks.CODEC.encodeStart(NbtOps.INSTANCE, banks)
                    .resultOrPartial(e -> LibWoverStructure.C.log.error("Unable to save the banks of a wover:sdf piece: " + e))
                    .ifPresent(t -> tag.put("BK", t));
            if (bankNatural != null) tag.putIntArray("BN", bankNatural);
        }
        // The baked pair is saved only when both arrays are present, which densityGround also
        // requires on load.
        if (baseFootprint != null && baseNatural != null) {
            var baked = new CompoundTag();
            baked.putLongArray("F", baseFootprint);
            baked.putIntArray("N", baseNatural);
            tag.put("GB", baked);
        }
        // The blueprint and furnishings are saved together under "BP" as one resolved place, the
        // form the tag constructor reads back.
        SdfResolver.Resolved.CODEC.encodeStart(NbtOps.INSTANCE,
                        new SdfResolver.Resolved(blueprint, furnishings))
                .resultOrPartial(e -> LibWoverStructure.C.log.error("Unable to save the blueprint of a wover:sdf piece: " + e))
                .ifPresent(t -> tag.put("BP", t));
        var mats = new CompoundTag();
        materials.forEach((role, m) -> SdfMaterial.CODEC.encodeStart(NbtOps.INSTANCE, m)
                .resultOrPartial(e -> LibWoverStructure.C.log.error("Unable to save material " + role + ": " + e))
                .ifPresent(t -> mats.put(role, t)));
        tag.put("M", mats);
    }

    /**
     * The ground field.
     * <p>
     * Built on first use and shared by the density ground and the blocks adapter.
     */
    private GroundField groundField(List<SdfContext.Ground> grounds) {
        var f = groundField;
        if (f == null) {
            synchronized (this) {
                f = groundField;
                if (f == null) {
                    // A baked footprint is reused; otherwise the field is built
                    // from the blueprint.
                    f = baseFootprint != null
                            ? GroundField.fromBits(boundingBox, baseFootprint, ground.profile().flat())
                            : GroundField.build(blueprint, boundingBox, groundPlatform(),
                            ground.footprintHeight(), ground.footprintRole().orElse(null),
                            ground.profile().flat(), grounds);
                    groundField = f;
                }
            }
        }
        return f;
    }

    /**
     * The piece's ground, densified for per-block reads. {@code null} without a
     * ground, when the ground does not use the density, or when nothing was baked.
     */
    @Nullable
    public DensityGround densityGround() {
        // A piece loaded without the "GB" tag has no baked arrays, so it gets no density ground
        // even when its mode uses the density.
        if (ground == null || !ground.mode().usesDensity()
                || baseFootprint == null || baseNatural == null) return null;
        var d = densityGround;
        if (d == null) {
            synchronized (this) {
                d = densityGround;
                if (d == null) {
                    d = new DensityGround(ground, groundField(List.of()), groundPlatform(),
                            seed, boundingBox, baseNatural);
                    densityGround = d;
                }
            }
        }
        return d;
    }

    /**
     * The piece's water body, resolved on first use. {@code null} without one.
     */
    @Nullable
    private StreamBanks streamBanks() {
        // There is no water body without banks or without a readable blueprint.
        if (banks == null || blueprint == null) return null;
        var b = streamBanks;
        if (b == null) {
            synchronized (this) {
                b = streamBanks;
                if (b == null) {
                    b = new StreamBanks(banks, blueprint, seed, boundingBox, bankNatural);
                    streamBanks = b;
                }
            }
        }
        return b;
    }

    /**
     * The densified water body, for a mapper to shape the world with. {@code null}
     * when it does not read the terrain's density, or without one at all.
     */
    @Nullable
    public StreamBanks densityBanks() {
        // This needs banks in density mode and baked bank heights; a piece loaded without "BN" has
        // none.
        return banks != null && banks.mode().usesDensity() && bankNatural != null
                ? streamBanks() : null;
    }

    private int groundPlatform() {
        return origin.getY() + ground.level();
    }

    /**
     * Marks the piece as placed by a Feature. See {@link #placedByFeature}.
     */
    public SdfPiece placedByFeature() {
        // Returns this so the call can be chained onto create.
        this.placedByFeature = true;
        return this;
    }

    private SdfPlacer placer() {
        // The placer is built lazily from the moved blueprint and its origin Y.
        if (placer == null) placer = new SdfPlacer(blueprint, origin.getY(), materials, seed);
        return placer;
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                            RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos referencePos) {
        if (blueprint == null) return;
        var minX = Math.max(chunkBox.minX(), boundingBox.minX());
        var maxX = Math.min(chunkBox.maxX(), boundingBox.maxX());
        // The write area is the overlap of the chunk box, the piece box and the level height. With
        // a chunk at X 16..31 and a piece at X 10..40, X becomes 16..31. A piece at X 40..50 makes
        // minX greater than maxX, and nothing is written.
        var minY = Math.max(Math.max(chunkBox.minY(), boundingBox.minY()), level.getMinY());
        var maxY = Math.min(Math.min(chunkBox.maxY(), boundingBox.maxY()), level.getMaxY());
        var minZ = Math.max(chunkBox.minZ(), boundingBox.minZ());
        var maxZ = Math.min(chunkBox.maxZ(), boundingBox.maxZ());
        if (minX > maxX || minY > maxY || minZ > maxZ) return;

        var pos = new BlockPos.MutableBlockPos();
        var randomState = level.getLevel().getChunkSource().randomState();
        var density = densityGround();
        var shaped = streamBanks();
        var layers = layers(new SdfTerrain.Level(generator, level, randomState), density, shaped);
        var grounds = layers.grounds();
        // Trees are spared only for a piece generated in a world-gen region
        // that was not placed by a feature.
        final boolean overhang = !placedByFeature && level instanceof WorldGenRegion;
        GroundLevel writer = new GroundLevel() {
            public boolean sparesTrees() {
                return overhang;
            }

            public int minY() {
                return level.getMinY();
            }

            public int maxY() {
                return level.getMaxY();
            }

            public BlockState get(int x, int y, int z) {
                return level.getBlockState(pos.set(x, y, z));
            }

            public void set(int x, int y, int z, BlockState state) {
                level.setBlock(pos.set(x, y, z), state, WRITE_FLAGS);
            }
        };
        // The banks shape the terrain before the ground levels it. Each reads its own layer: the
        // banks read the terrain before banks, the ground reads it after.
        if (shaped != null && banks.mode().usesBlocks()) {
            var i = layers.names.indexOf(banks.of());
            var area = new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);
            // A floor-band terrain passes its heights and ceilings explicitly; any other terrain
            // lets the shaper read the level on its own.
            if (i >= 0 && layers.ceilings[i] != null) {
                shaped.apply(writer, area, layers.beforeBanks[i]::height,
                        layers.ceilings[i]::height);
            } else shaped.apply(writer, area);
        }
        if (ground != null && ground.mode().usesBlocks()) {
            var adapter = blocksAdapter(java.util.List.of());
            // A null adapter means the ground field is empty, so nothing is levelled.
            if (adapter != null) {
                var i = layers.names.indexOf(ground.of());
                var area = new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);
                if (i >= 0 && layers.ceilings[i] != null) {
                    adapter.apply(writer, area, layers.beforeLevel[i]::height,
                            layers.ceilings[i]::height);
                } else adapter.apply(writer, area);
            }
        }
        // The blueprint is placed after the terrain has been shaped, and the furnishings after the
        // blueprint, so each one sees the blocks written before it.
        placer().place(new SdfPlacer.Target() {
            public int ceiling() {
                return level.getMaxY();
            }

            public boolean survives(int x, int y, int z, BlockState state) {
                return state.canSurvive(level, pos.set(x, y, z));
            }

            public boolean washedAway(BlockState existing) {
                return SdfPlacer.washedAwayByFluids(existing);
            }

            public boolean sparesTrees() {
                return overhang;
            }

            public BlockState get(int x, int y, int z) {
                return level.getBlockState(pos.set(x, y, z));
            }

            public void set(int x, int y, int z, BlockState state) {
                pos.set(x, y, z);
                level.setBlock(pos, state, WRITE_FLAGS);
                // Placed fluids get a tick so they start to flow.
                if (!state.getFluidState().isEmpty()) {
                    // The tick is scheduled at an immutable copy because pos is reused for every
                    // write.
                    level.scheduleTick(pos.immutable(), state.getFluidState().getType(), 0);
                }
            }
        }, new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ), grounds);
        if (!furnishings.isEmpty()) {
            furnish(level, new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ));
        }
    }

    /**
     * Whether there is room for the piece: every non-air block it would place at
     * or above {@code ground} lands on a block {@code replaceable} accepts.
     * <p>
     * The blueprint is walked against the {@code level} without writing a block.
     * The furnishings are not checked.
     */
    public boolean hasRoom(WorldGenLevel level, ChunkGenerator generator,
                           IntBinaryOperator ground, java.util.function.Predicate<BlockState> replaceable) {
        if (blueprint == null) return true;
        var minY = Math.max(boundingBox.minY(), level.getMinY());
        var maxY = Math.min(boundingBox.maxY(), level.getMaxY());
        if (minY > maxY) return true;
        var pos = new BlockPos.MutableBlockPos();
        var randomState = level.getLevel().getChunkSource().randomState();
        var grounds = layers(new SdfTerrain.Level(generator, level, randomState),
                densityGround(), streamBanks()).grounds();
        try {
            placer().place(new SdfPlacer.Target() {
                public int ceiling() {
                    // Integer.MIN_VALUE is used as the ceiling during the room check, unlike the
                    // level's max Y used in placement.
                    return Integer.MIN_VALUE;
                }

                public boolean washedAway(BlockState existing) {
                    return SdfPlacer.washedAwayByFluids(existing);
                }

                public BlockState get(int x, int y, int z) {
                    return level.getBlockState(pos.set(x, y, z));
                }

                public void set(int x, int y, int z, BlockState state) {
                    // Air never blocks the piece, and neither does a block below the given ground
                    // column. A column reading Integer.MIN_VALUE has no ground, so every block in
                    // it is checked.
                    if (state.isAir()) return;
                    var g = ground.applyAsInt(x, z);
                    if (g != Integer.MIN_VALUE && y < g) return;
                    // Throwing ends the walk at the first conflict; the exception is caught below
                    // and turned into false.
                    if (!replaceable.test(level.getBlockState(pos.set(x, y, z)))) throw NoRoom.INSTANCE;
                }
            }, new BoundingBox(boundingBox.minX(), minY, boundingBox.minZ(),
                    boundingBox.maxX(), maxY, boundingBox.maxZ()), grounds);
            return true;
        } catch (NoRoom e) {
            return false;
        }
    }

    /** Carries the verdict out of the placer's walk. Never stack-traced. */
    private static final class NoRoom extends RuntimeException {
        /**
         * One shared instance with no stack trace and no suppression keeps each throw cheap. It is
         * only used as a signal between set and hasRoom.
         */
        static final NoRoom INSTANCE = new NoRoom();

        private NoRoom() {
            super("no room", null, false, false);
        }
    }

    /**
     * The blocks-mode adapter, built on first use from the ground field over the
     * {@code before} grounds. {@code null} without a blocks-mode ground or when
     * the ground field is empty.
     */
    @Nullable
    private GroundAdapter blocksAdapter(java.util.List<SdfContext.Ground> before) {
        if (ground == null || !ground.mode().usesBlocks() || blueprint == null) return null;
        var a = blocksAdapter;
        if (a == null) {
            synchronized (this) {
                a = blocksAdapter;
                if (a == null) {
                    var field = groundField(before);
                    // An empty field is cached as NO_ADAPTER so it is not rebuilt on every chunk.
                    // Callers only ever see null for it.
                    a = field.isEmpty()
                            ? NO_ADAPTER
                            : new GroundAdapter(ground, field, groundPlatform(), seed);
                    blocksAdapter = a;
                }
            }
        }
        // Callers get null for the sentinel, never NO_ADAPTER itself.
        return a == NO_ADAPTER ? null : a;
    }

    /**
     * The piece's grounds for the placer, by terrain name.
     */
    public SdfPlacer.Grounds grounds(SdfTerrain.Level level, @Nullable DensityGround density,
                                     @Nullable StreamBanks shaped) {
        return layers(level, density, shaped).grounds();
    }

    /** Every per-terrain layer the piece is shaped with, by terrain name. */
    private record Layers(java.util.List<String> names,
            /** The banks' ground: the terrain in hand, densified only. */
            ColumnHeights[] beforeBanks,
            /** The ground's ground: shaped by the banks when the banks mean it. */
            ColumnHeights[] beforeLevel,
            @Nullable ColumnHeights[] ceilings,
            java.util.List<SdfContext.Ground> table) {
        SdfPlacer.Grounds grounds() {
            return new SdfPlacer.Grounds(names, table);
        }

        @Nullable
        public ColumnHeights[] ceilings() {
            return ceilings;
        }
    }

    /**
     * The columns of every terrain of the piece - densified, banked, levelled.
     * Shared by the placement, {@link #grounds} and {@link #hasRoom}.
     */
    private Layers layers(SdfTerrain.Level level, @Nullable DensityGround density,
                          @Nullable StreamBanks shaped) {
        int n = terrains.size();
        java.util.List<String> names = new java.util.ArrayList<>(n);
        java.util.List<SdfContext.Ground> table = new java.util.ArrayList<>(n);
        var beforeBanks = new ColumnHeights[n];
        var beforeLevel = new ColumnHeights[n];
        var ceilings = new ColumnHeights[n];
        final String densityOf = density == null ? null : ground.of();
        final String banksOf = shaped == null ? null : banks.of();
        for (int i = 0; i < n; i++) {
            var p = terrains.get(i);
            // The columns are read from the level lazily, on first use.
            IntBinaryOperator[] columns = new IntBinaryOperator[1];
            IntBinaryOperator natural = (x, z) -> {
                if (columns[0] == null) columns[0] = p.columns(level, origin.getX(), origin.getZ());
                return columns[0].applyAsInt(x, z);
            };
            // Only the ground's own terrain is densified, and only the banks' own terrain is
            // shaped by the banks. Both stay off when density or shaped is null.
            boolean adaptDensity = p.name().equals(densityOf);
            boolean adaptBanks = p.name().equals(banksOf);
            var ceiling = p.terrain().adaptation() == SdfTerrain.Adaptation.FLOOR_BAND
                    ? new ColumnHeights((x, z) -> {
                // This call is made only for its side effect: it loads columns[0] on first use, so
                // the ceiling can be read before any height has been asked for.
                natural.applyAsInt(x, z);
                var column = columns[0];
                if (column instanceof SdfTerrain.BandColumns b) return b.ceiling(x, z);
                var h = columns[0].applyAsInt(x, z);
                return h == Integer.MIN_VALUE ? Integer.MIN_VALUE
                        : h + 64;
            }) : null;
            var banksFrom = new ColumnHeights((x, z) -> {
                var h = natural.applyAsInt(x, z);
                // The ground's terrain is densified before the banks read it.
                return adaptDensity ? density.adapted(x, z, h) : h;
            });
            // The banks' terrain is shaped over its densified heights. Integer.MIN_VALUE stands in
            // for the ceiling when the terrain has none.
            var heights = adaptBanks
                    ? new ColumnHeights((x, z) -> shaped.adapted(x, z, banksFrom.height(x, z),
                    ceiling == null ? Integer.MIN_VALUE : ceiling.height(x, z)))
                    : banksFrom;
            names.add(p.name());
            beforeBanks[i] = banksFrom;
            beforeLevel[i] = heights;
            ceilings[i] = ceiling;
            table.add(new SdfContext.Ground(heights, p.terrain().side() == SdfTerrain.Side.CEILING));
        }
        // The terrain the blocks mode levels reads the ground the banks shaped;
        // its ceiling is passed along unchanged.
        GroundAdapter levelled = ground != null && ground.mode().usesBlocks()
                ? blocksAdapter(table) : null;
        if (levelled != null) {
            int i = names.indexOf(ground.of());
            if (i >= 0) {
                final var before = beforeLevel[i];
                final var ceiling = ceilings[i];
                // The levelled entry replaces the ground's terrain in place and keeps its ceiling
                // flag, so the placer reads terrain, then density, then banks, then levelling, in
                // that order.
                table.set(i, new SdfContext.Ground(new ColumnHeights((x, z) -> levelled.adapted(
                        x, z, before.height(x, z),
                        ceiling == null ? Integer.MIN_VALUE : ceiling.height(x, z))),
                        table.get(i).ceiling()));
            }
        }
        return new Layers(names, beforeBanks, beforeLevel, ceilings, table);
    }

    /** The messages already written this process, so each is logged once, not with every chunk it touches. */
    private static final java.util.Set<String> LOGGED =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    private static void logOnce(String key, String message) {
        if (LOGGED.add(key)) LibWoverStructure.C.log.error(message);
    }

    private void furnish(WorldGenLevel level, BoundingBox box) {
        var pos = new BlockPos.MutableBlockPos();
        FurniturePlacer.place(new SdfPlacer.Target() {
            public BlockState get(int x, int y, int z) {
                return level.getBlockState(pos.set(x, y, z));
            }

            public void set(int x, int y, int z, BlockState state) {
                level.setBlock(pos.set(x, y, z), state, WRITE_FLAGS);
            }
        }, furnishings, box, (x, y, z, lootTable) -> {
            var lootAt = new BlockPos(x, y, z);
            var lootId = Identifier.tryParse(lootTable);
            // Malformed ids and blocks without a container are skipped.
            if (lootId != null
                    && level.getBlockEntity(lootAt) instanceof RandomizableContainer) {
                RandomizableContainer.setBlockEntityLootTable(level,
                        RandomSource.create(seed ^ lootAt.asLong()),
                        lootAt, net.minecraft.resources.ResourceKey.create(
                                net.minecraft.core.registries.Registries.LOOT_TABLE, lootId));
            }
        });
        // Without a server there is no template manager, so template furnishings are skipped; the
        // block furnishings above are already placed.
        if (level.getServer() == null) return;
        var templates = level.getServer().getStructureTemplateManager();
        for (var f : furnishings) {
            if (f.template().isEmpty()) continue;
            var t = f.template().get();
            // A malformed template id is skipped.
            var id = Identifier.tryParse(t.id());
            if (id == null) continue;
            var template = templates.get(id);
            if (template.isEmpty()) {
                // LOGGED is process-wide and never cleared, so each unknown id is reported once
                // however many chunks or pieces meet it.
                logOnce("unknown:" + id,
                        "wover:sdf " + f.name() + ": unknown structure template " + id);
                continue;
            }
            // Warn when the template's real size differs from the size the shape gives.
            var real = template.get().getSize();
            if (real.getX() != t.size().get(0) || real.getY() != t.size().get(1)
                    || real.getZ() != t.size().get(2)) {
                // The key includes the declared size, so each distinct mismatch for one template
                // is logged once.
                logOnce("size:" + id + t.size(),
                        "wover:sdf " + f.name() + ": the structure template " + id
                                + " is " + real.getX() + " x " + real.getY() + " x "
                                + real.getZ() + " blocks, the shape gives its size as "
                                + t.size());
            }
            StructureProcessorList processors = null;
            if (t.processors().isPresent()) {
                var pid = Identifier.tryParse(t.processors().get());
                var holder = pid == null ? Optional.<Holder.Reference<StructureProcessorList>>empty()
                        : level.registryAccess().lookupOrThrow(Registries.PROCESSOR_LIST)
                        .get(net.minecraft.resources.ResourceKey.create(
                                Registries.PROCESSOR_LIST, pid));
                // A processor list that is named but cannot be found stops the template from being
                // placed at all, rather than placing it without processors.
                if (holder.isEmpty()) {
                    logOnce("processors:" + t.processors().get(),
                            "wover:sdf " + f.name() + ": unknown processor list "
                                    + t.processors().get() + " of the structure template "
                                    + id + ", the template is not placed");
                    continue;
                }
                processors = holder.get().value();
            }
            var at = new BlockPos(t.x(), t.y(), t.z());
            var settings = FurniturePlacer.settings(t, box, processors);
            // A template whose box misses this chunk's area is skipped, so each chunk places only
            // templates that reach into it.
            if (!template.get().getBoundingBox(settings, at).intersects(box)) continue;
            template.get().placeInWorld(level, at, at, settings,
                    RandomSource.create(seed ^ at.asLong()), WRITE_FLAGS);
        }
    }

}
