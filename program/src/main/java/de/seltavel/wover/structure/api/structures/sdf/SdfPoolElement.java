/*
 * Defines a jigsaw pool element whose blocks come from an SDF shape rather than a stored template,
 * and which can carry its own resolution so that it decodes, binds and places the same piece
 * again. The codec reads the shape, parameters, role materials, terrains, fit, ground, derived
 * parameters, banks, salt, overlap and an optional stored resolution, then checks the terrain
 * setup. The engine's calls to getShuffledJigsawBlocks, getBoundingBox and place each go through
 * resolution(), which reuses the stored Resolved while rotation and column match and otherwise
 * computes a fresh one through SdfStart under the current SdfElementContext, memoized there.
 * bound() turns a computed resolution into a copy carrying it, and place() takes the piece from
 * that copy's pieceAt(), shifted to the requested height, before it post-processes the piece and
 * writes connector blocks.
 */
package de.seltavel.wover.structure.api.structures.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.entrypoint.LibWoverStructure;
import de.seltavel.wover.structure.api.sdf.SdfShapeRegistry;
import de.seltavel.wover.structure.api.sdf.shape.NumberValue;
import de.seltavel.wover.structure.api.sdf.shape.SdfNoRoom;
import de.seltavel.wover.structure.api.sdf.shape.SdfShape;
import de.seltavel.wover.structure.api.sdf.shape.SdfSocket;
import de.seltavel.wover.structure.impl.pools.StructurePoolElementTypeManagerImpl;
import de.seltavel.wover.structure.impl.sdf.SdfElementContext;
import de.seltavel.wover.structure.impl.sdf.SdfStart;
import de.seltavel.wover.structure.impl.sdf.TemplateCheck;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.IntBinaryOperator;
import java.util.function.Supplier;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.FrontAndTop;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Util;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.JigsawBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.JigsawBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElementType;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.jetbrains.annotations.Nullable;

/**
 * Template pool element that generates its geometry from an SDF shape.
 *
 * <p>A resolution (rotation, column, piece and connectors) can be stored in
 * the element and is reused while the rotation and column match, so a bound
 * element places the same piece again.
 */
public class SdfPoolElement extends StructurePoolElement {

    /**
     * The single terrain and the named terrains are decoded separately and combined by
     * SdfTerrains.of. A combination error is not raised inside apply but kept in terrainsError, so
     * validate can report it with the element prefix. Without such an error, validate asks the
     * terrains whether fit, ground, banks and derived parameters fit the terrains defined. Overlap
     * is limited to 0..32, and salt defaults to 0.
     */
    public static final MapCodec<SdfPoolElement> CODEC = RecordCodecBuilder.<SdfPoolElement>mapCodec(
            instance -> instance.group(
                    ResourceKey.codec(SdfShapeRegistry.SDF_SHAPE_REGISTRY)
                            .fieldOf("shape").forGetter(e -> e.shape),
                    Codec.unboundedMap(Codec.STRING, NumberValue.CODEC)
                            .optionalFieldOf("parameters", Map.of())
                            .forGetter(e -> e.parameters),
                    Codec.unboundedMap(Codec.STRING, SdfRoleMaterial.CODEC)
                            .fieldOf("roles").forGetter(e -> e.roles),
                    SdfTerrain.CODEC.optionalFieldOf("terrain", SdfTerrain.DEFAULT)
                            .forGetter(e -> e.terrains.primary()),
                    SdfTerrains.NAMED_CODEC.optionalFieldOf("terrains", Map.of())
                            .forGetter(e -> e.terrains.named()),
                    SdfFit.CODEC.listOf().optionalFieldOf("fit", List.of())
                            .forGetter(e -> e.fit),
                    SdfGround.CODEC.optionalFieldOf("ground").forGetter(e -> e.ground),
                    Codec.unboundedMap(Codec.STRING, SdfDerived.CODEC)
                            .optionalFieldOf("derived_parameters", Map.of())
                            .forGetter(e -> e.derived),
                    SdfBanks.CODEC.optionalFieldOf("banks").forGetter(e -> e.banks),
                    Codec.INT.optionalFieldOf("salt", 0).forGetter(e -> e.salt),
                    Codec.intRange(0, 32).optionalFieldOf("overlap", 0)
                            .forGetter(e -> e.overlap),
                    Resolved.CODEC.optionalFieldOf("resolved").forGetter(e -> Optional.ofNullable(e.resolved)),
                    projectionCodec())
                    .apply(instance, (
                            shape, parameters, roles, terrain, named, fit, ground,
                            derived, banks, salt, overlap, resolved, projection) -> {
                        // When the combination yields no result, DEFAULT is used so the element
                        // can still be built; the error then fails the codec in validate.
                        var t = SdfTerrains.of(terrain, named);
                        var e = new SdfPoolElement(shape, parameters, roles,
                                t.result().orElse(SdfTerrains.DEFAULT), fit, ground,
                                derived, banks, salt, overlap,
                                resolved.orElse(null), projection);
                        // Set after construction because the field is not final; only the codec's
                        // validate step reads it.
                        e.terrainsError = t.error().map(r -> r.message()).orElse(null);
                        return e;
                    }))
            .validate(e -> e.terrainsError != null
                ? DataResult.error(() -> "wover:sdf element: " + e.terrainsError)
                : e.terrains.checkUses("wover:sdf element", e.fit, e.ground, e.banks, e.derived, e));

    /** Logs placements inside the chunk being placed when the {@code wover.sdf.trace} property is set. */
    private static final boolean TRACE = Boolean.getBoolean("wover.sdf.trace");

    private final ResourceKey<SdfShape> shape;
    private final Map<String, NumberValue> parameters;
    private final Map<String, SdfRoleMaterial> roles;
    private final SdfTerrains terrains;
    private final List<SdfFit> fit;
    /**
     * Message from combining terrain and terrains while decoding, or null when they combined.
     */
    @Nullable
    private String terrainsError;
    private final Optional<SdfGround> ground;
    private final Map<String, SdfDerived> derived;
    private final Optional<SdfBanks> banks;
    private final int salt;
    private final int overlap;
    /**
     * Stored resolution, or null for an element not yet bound; its turns, x and z name the only
     * rotation and column it is reused for.
     */
    @Nullable
    private final Resolved resolved;

    /** The parsed reference piece, decoded lazily from {@code resolved}. */
    @Nullable
    private volatile SdfPiece ref;
    /** The last vertically moved piece, reused while the requested shift repeats. */
    @Nullable
    private volatile SdfPiece lastMoved;

    public SdfPoolElement(
            ResourceKey<SdfShape> shape,
            Map<String, NumberValue> parameters,
            Map<String, SdfRoleMaterial> roles,
            SdfTerrains terrains,
            List<SdfFit> fit,
            Optional<SdfGround> ground,
            Map<String, SdfDerived> derived,
            Optional<SdfBanks> banks,
            int salt,
            int overlap,
            @Nullable Resolved resolved,
            StructureTemplatePool.Projection projection
    ) {
        super(projection);
        this.shape = shape;
        // copyOf makes each collection immutable and rejects null keys and values, so the element
        // cannot be changed through the maps or list passed in.
        this.parameters = Map.copyOf(parameters);
        this.roles = Map.copyOf(roles);
        this.terrains = terrains;
        this.fit = List.copyOf(fit);
        this.ground = ground;
        this.derived = Map.copyOf(derived);
        this.banks = banks;
        this.salt = salt;
        this.overlap = overlap;
        this.resolved = resolved;
    }

    public ResourceKey<SdfShape> shape() {
        return shape;
    }

    /** The ground settings, if the element has any. */
    public Optional<SdfGround> ground() {
        return ground;
    }

    /** The primary terrain. */
    public SdfTerrain terrain() {
        return terrains.primary();
    }

    /** All terrain policies. */
    public SdfTerrains terrains() {
        return terrains;
    }

    /** The start level of the primary terrain at {@code (x, z)}, seeded like the element's resolution. */
    public int startGround(SdfElementContext context, int x, int z) {
        // seedFor ignores the level whenever a context is given, so this seed matches the one
        // compute() derives for the same context and column.
        return context.origin(terrains.primary(), x, z, seedFor(context, null, x, z));
    }

    /** The bank settings, if the element has any. */
    public Optional<SdfBanks> banks() {
        return banks;
    }

    public int overlap() {
        return overlap;
    }

    /** Whether the ground or banks mode uses the density field. */
    public boolean usesDensity() {
        return ground.map(g -> g.mode().usesDensity()).orElse(false)
                || banks.map(b -> b.mode().usesDensity()).orElse(false);
    }

    /** Whether the stored resolution has an empty piece. */
    public boolean isEmptyResolution() {
        // An empty tag is what bound() stores when no piece could be resolved for a rotation and
        // column.
        return resolved != null && resolved.piece().isEmpty();
    }

    /** Whether this element carries a resolution. */
    public boolean isResolved() {
        return resolved != null;
    }

    /** Clockwise quarter turns of a {@link Rotation}. */
    private static int turns(Rotation rotation) {
        return switch (rotation) {
            case NONE -> 0;
            case CLOCKWISE_90 -> 1;
            case CLOCKWISE_180 -> 2;
            case COUNTERCLOCKWISE_90 -> 3;
        };
    }

    /** Mixes the generation seed, start, salt, shape and placement position
     * (or the column when there is none) into one seed. */
    private long seedFor(@Nullable SdfElementContext context, @Nullable WorldGenLevel level, int x, int z) {
        // The world seed is taken from the context first, then from the level, and is zero when
        // neither is given.
        var world = context != null ? context.seed() : level != null ? level.getSeed() : 0L;
        var placement = context != null ? context.placement() : null;
        // With a placement position in the context the seed depends on that full position;
        // otherwise on the column at y 0, so only x and z count.
        var where = placement != null
                ? placement.asLong()
                : BlockPos.asLong(x, 0, z);
        // Each value below is added to the running hash with a multiply and add, then scrambled by
        // xor-shift and multiply rounds; the values are mixed in turn, so their order changes the
        // result.
        var h = world ^ 0x9E3779B97F4A7C15L;
        for (var v : new long[]{
                context != null ? context.start() : 0L,
                salt,
                shape.identifier().hashCode(),
                where
        }) {
            h += v * -4658895280553007687L + -7723592293110705685L;
            h = (h ^ (h >>> 30)) * -4658895280553007687L;
            h = (h ^ (h >>> 27)) * -7723592293110705685L;
            h ^= h >>> 31;
        }
        return h;
    }

    @Nullable
    private SdfPiece parsedRef(Resolved r) {
        // Decodes the stored piece once and caches it in ref. It decodes only for this element's
        // own resolution with a non-empty piece; otherwise it returns ref as it is, which may be
        // null. Two threads may both decode, and the later write wins.
        var p = ref;
        if (p == null && r == resolved && !r.piece().isEmpty()) {
            p = SdfPiece.fromTag(r.piece());
            ref = p;
        }
        return p;
    }

    /** The resolution for a rotation and position: the stored one while
     * the rotation and column match, a fresh one otherwise, memoized by the
     * generation context when there is one. An unplaced element is seated
     * so that its first free path connector lands on the context's
     * placement cell. */
    @Nullable
    private Resolution resolution(
            BlockPos position,
            Rotation rotation,
            @Nullable WorldGenLevel level,
            @Nullable ChunkGenerator generator
    ) {
        // Only x and z are compared with the stored resolution; height is handled later by
        // shifting the piece, so the same column at another y reuses it.
        var turns = turns(rotation);
        var r = resolved;
        if (r != null && r.turns == turns && r.x == position.getX() && r.z == position.getZ()) {
            var p = parsedRef(r);
            // An empty stored piece gives null, so a bound but empty element yields no jigsaws, a
            // one-block box and no placement.
            return p == null ? null : new Resolution(r, p);
        }
        var context = SdfElementContext.current();
        if (context == null && level != null && generator != null) {
            // Without an active context, build one from the level.
            context = new SdfElementContext(level.registryAccess(), generator,
                    level.getLevel().getChunkSource().randomState(), level, level.getSeed(), 0L,
                    level.getServer() == null ? null : level.getServer().getStructureTemplateManager());
        }
        var ctx = context;
        // Column 0/0 counts as unplaced; this includes getSize, which asks for BlockPos.ZERO.
        var unplaced = position.getX() == 0 && position.getZ() == 0;
        // An element at 0/0 has not been placed yet and is resolved without terrain.
        var usable = unplaced ? null : ctx;
        // compute seeds with ctx but takes terrain from usable, so an unplaced element is resolved
        // against flat, unplaced terrains.
        var make = (Supplier<Resolution>) () -> compute(
                ctx, usable, level, position.getX(), position.getZ(), turns, unplaced);
        // With a context the result is memoized under this element, column and turns. Without one,
        // compute runs directly and, since ctx is null, logs an error and returns null.
        var flat = ctx != null
                ? ctx.resolution(this, position.getX(), position.getZ(), turns, make)
                : make.get();
        // Only an unplaced element with a context placement cell is seated; every other case
        // returns the flat resolution as it is.
        var cell = ctx != null && unplaced ? ctx.placementCell() : null;
        if (flat == null || cell == null) {
            return flat;
        }
        // The first free path connector in list order decides the seat: the column is moved so
        // that its x/z offset lands on the cell, then resolved there with terrain. Example: cell x
        // 100, z 40 and a connector at dx 3, dz -2 give column 97, 42.
        for (var c : flat.data().connectors()) {
            if (!c.free() || !c.path()) {
                continue;
            }
            var ox = cell.getX() - c.dx();
            var oz = cell.getZ() - c.dz();
            return ctx.resolution(this, ox, oz, turns, () -> compute(
                    ctx, ctx, level, ox, oz, turns, false));
        }
        // Without any free path connector the flat resolution is used unchanged.
        return flat;
    }

    @Nullable
    private Resolution compute(
            @Nullable SdfElementContext ctx,
            @Nullable SdfElementContext source,
            @Nullable WorldGenLevel level,
            int x,
            int z,
            int turns,
            boolean unplaced
    ) {
        try {
            if (ctx == null) {
                LibWoverStructure.C.log.error(
                        "wover:sdf element " + shape.identifier()
                                + " is resolved without a generation context");
                return null;
            }
            // The seed depends on the column being resolved, so a seated resolution gets a
            // different seed from the flat one at 0/0.
            var seed = seedFor(ctx, level, x, z);
            var relative = new HashMap<String, IntBinaryOperator>();
            List<SdfTerrains.Placed> placed;
            // With no source, each terrain is given Integer.MIN_VALUE as origin and a column
            // function that always returns 0.
            if (source == null) {
                // Without a terrain source every terrain is unplaced and
                // its columns have no offset.
                placed = new ArrayList<>();
                for (var name : terrains.names()) {
                    placed.add(new SdfTerrains.Placed(name, terrains.get(name), Integer.MIN_VALUE));
                    relative.put(name, (px, pz) -> 0);
                }
            } else {
                // Place the terrains against the source and sample their columns.
                var et = SdfStart.relative(source.place(terrains, x, z, seed),
                        p -> source.columns(p.terrain(), x, z, p.origin()));
                placed = et.placed();
                relative.putAll(et.relative());
            }
            // The element may reach 112 blocks around its column.
            var interior = new BoundingBox(
                    x - 112, -1024, z - 112,
                    x + 112, 1024, z + 112);
            // fit is passed only when there is a terrain source, so an unplaced resolution is
            // built without fitting.
            var started = SdfStart.element(
                    ctx.access(), shape, parameters, roles, derived,
                    ground.orElse(null), banks.orElse(null),
                    source == null ? null : fit, placed,
                    x, z, turns, seed, relative::get, interior);
            // SdfStart giving no start means the element has nothing to place here; callers treat
            // null as "no resolution".
            if (started.isEmpty()) {
                return null;
            }
            var s = started.get();
            // Template furnishings are checked only when the context has a template manager; a
            // context built in resolution() has none when the level has no server.
            if (ctx.templates() != null) {
                TemplateCheck.check(s.piece().furnishings(), ctx.templates(), ctx.access());
            }
            var connectors = new ArrayList<>(s.connectors());
            // Connectors already used inside the piece are dropped, so the seating step and later
            // jigsaw lists see only open ones.
            if (unplaced) {
                // An unplaced element keeps only its free connectors.
                connectors.removeIf(c -> !c.free());
            }
            // The piece is stored as nbt for the codec and kept parsed alongside, so a bound copy
            // does not decode the tag again.
            return new Resolution(new Resolved(turns, x, z, s.piece().toTag(), List.copyOf(connectors)), s.piece());
        } catch (SdfNoRoom e) {
            LibWoverStructure.C.log.debug("wover:sdf element " + shape.identifier()
                    + " does not fit at " + x + ", " + z + ": " + e.getMessage());
            return null;
        } catch (IllegalArgumentException e) {
            LibWoverStructure.C.log.error("wover:sdf element " + shape.identifier()
                    + " cannot be resolved at " + x + ", " + z + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * A copy bound to the resolution at this position and rotation; without
     * one, a copy carrying an empty resolution for them.
     */
    public StructurePoolElement bound(BlockPos position, Rotation rotation) {
        // No level or generator is passed, so without a current context and without a matching
        // stored resolution nothing is computed and compute logs an error.
        var r = resolution(position, rotation, null, null);
        if (r != null) {
            return withResolution(r);
        }
        // The empty piece marks this rotation and column as tried: later calls reuse it and return
        // null without computing again.
        return new SdfPoolElement(
                shape, parameters, roles, terrains, fit, ground, derived, banks,
                salt, overlap,
                new Resolved(turns(rotation), position.getX(), position.getZ(), new CompoundTag(), List.of()),
                getProjection());
    }

    private SdfPoolElement withResolution(Resolution r) {
        // Identity check: when the resolution is already this element's own, no copy is made.
        if (r.data() == resolved) {
            return this;
        }
        var e = new SdfPoolElement(shape, parameters, roles, terrains, fit, ground, derived, banks,
                salt, overlap, r.data(), getProjection());
        // Hands over the parsed piece so parsedRef in the copy finds ref set and skips decoding.
        e.ref = r.ref();
        return e;
    }

    /**
     * Jigsaws are built from the resolution's connectors at the requested
     * position, shuffled and then sorted by selection priority.
     */
    @Override
    public List<StructureTemplate.JigsawBlockInfo> getShuffledJigsawBlocks(
            StructureTemplateManager templateManager,
            BlockPos position,
            Rotation rotation,
            RandomSource random
    ) {
        var r = resolution(position, rotation, null, null);
        if (r == null) {
            return new ArrayList<>();
        }
        // Height of the requested position relative to the reference piece's floor.
        var shift = position.getY() - r.ref().getBoundingBox().minY();
        var list = new ArrayList<StructureTemplate.JigsawBlockInfo>();
        for (var c : r.data().connectors()) {
            var j = c.jigsaw();
            var state = Blocks.JIGSAW.defaultBlockState()
                    .setValue(JigsawBlock.ORIENTATION, FrontAndTop.fromFrontAndTop(c.front(), c.top()));
            // Without an explicit joint, connectors facing sideways are aligned and those facing
            // up or down are rollable.
            var joint = j.joint()
                    .map(v -> v == SdfSocket.Joint.ALIGNED
                            ? JigsawBlockEntity.JointType.ALIGNED
                            : JigsawBlockEntity.JointType.ROLLABLE)
                    .orElse(c.front().getAxis().isHorizontal()
                            ? JigsawBlockEntity.JointType.ALIGNED
                            : JigsawBlockEntity.JointType.ROLLABLE);
            list.add(new StructureTemplate.JigsawBlockInfo(
                    new BlockPos(position.getX() + c.dx(), shift + c.dy(), position.getZ() + c.dz()),
                    state,
                    joint,
                    j.name(),
                    ResourceKey.create(Registries.TEMPLATE_POOL, j.pool()),
                    j.target(),
                    j.placementPriority(),
                    j.selectionPriority()));
        }
        // Shuffling first and then a stable sort keeps a random order among equal selection
        // priorities, with the highest priority first.
        Util.shuffle(list, random);
        list.sort(Comparator.comparingInt(StructureTemplate.JigsawBlockInfo::selectionPriority).reversed());
        return list;
    }

    @Override
    public BoundingBox getBoundingBox(StructureTemplateManager templateManager, BlockPos position, Rotation rotation) {
        var r = resolution(position, rotation, null, null);
        if (r == null) {
            // Without a resolution the box is the single block at position.
            return new BoundingBox(position);
        }
        // The reference box is moved horizontally by the distance from the resolved column to the
        // requested one and vertically so that its minY equals the requested y.
        var box = r.ref().getBoundingBox();
        return box.moved(
                position.getX() - r.data().x(),
                position.getY() - box.minY(),
                position.getZ() - r.data().z());
    }

    /** The stored piece moved to the height of {@code position}, or
     * {@code null} when the position is not the resolved column or the
     * resolution has no piece. */
    @Nullable
    public SdfPiece pieceAt(BlockPos position) {
        var r = resolved;
        if (r == null || r.x != position.getX() || r.z != position.getZ()) {
            return null;
        }
        var base = parsedRef(r);
        if (base == null) {
            return null;
        }
        // dy is the vertical distance from the reference floor to the requested y, so a floor of
        // 60 at y 70 gives 10.
        var dy = position.getY() - base.getBoundingBox().minY();
        // lastMoved is shared by every caller of this element; it is kept while its origin y
        // equals dy and replaced when a different shift is requested.
        var moved = lastMoved;
        if (moved == null || moved.origin().getY() != dy) {
            moved = base.movedY(dy);
            lastMoved = moved;
        }
        return moved;
    }

    public Vec3i getSize(StructureTemplateManager templateManager, Rotation rotation) {
        // BlockPos.ZERO makes resolution() treat the element as unplaced at column 0/0.
        BoundingBox box = getBoundingBox(templateManager, BlockPos.ZERO, rotation);
        return new Vec3i(box.getXSpan(), box.getYSpan(), box.getZSpan());
    }

    @Override
    public boolean place(
            StructureTemplateManager templateManager,
            WorldGenLevel level,
            StructureManager structureManager,
            ChunkGenerator chunkGenerator,
            BlockPos position,
            BlockPos referencePos,
            Rotation rotation,
            BoundingBox chunkBB,
            RandomSource random,
            LiquidSettings liquidSettings,
            boolean keepJigsaws
    ) {
        // Level and generator are passed here so that a context can be built when none is active
        // during placement.
        var r = resolution(position, rotation, level, chunkGenerator);
        if (r == null) {
            return false;
        }
        // pieceAt reads the resolved field, so the copy from withResolution is asked, not this
        // element; it gives null when the resolved column differs from position.
        var piece = withResolution(r).pieceAt(position);
        if (piece == null) {
            return false;
        }
        // The piece writes its own blocks, given the chunk box and the chunk that contains
        // position.
        piece.postProcess(level, structureManager, chunkGenerator, random, chunkBB, ChunkPos.containing(position), referencePos);
        if (TRACE && chunkBB.isInside(position)) {
            LibWoverStructure.C.log.info("wover:sdf element " + shape.identifier() + " placed at "
                    + position + " turns " + r.data().turns()
                    + " origin " + piece.origin()
                    + " box " + piece.getBoundingBox()
                    + " connectors " + r.data().connectors().stream()
                    .map(c -> c.socket() + "@" + new BlockPos(r.data().x() + c.dx(),
                            piece.origin().getY() + c.dy(), r.data().z() + c.dz()).toShortString()
                            + c.front())
                    .toList());
        }
        // Connector blocks inside this chunk: jigsaws when kept, otherwise
        // the jigsaw's final state, if any.
        var shift = position.getY() - r.ref().getBoundingBox().minY();
        // Connectors are placed from the resolved column plus their offsets, at the same height
        // shift as the piece; those outside chunkBB are left to the chunk that contains them.
        for (var c : r.data().connectors()) {
            var at = new BlockPos(r.data().x() + c.dx(), shift + c.dy(), r.data().z() + c.dz());
            if (!chunkBB.isInside(at)) {
                continue;
            }
            // Kept jigsaws are written with the connector's orientation; otherwise the jigsaw's
            // final state is parsed, and a connector without one writes nothing.
            var state = keepJigsaws
                    ? Blocks.JIGSAW.defaultBlockState()
                    .setValue(JigsawBlock.ORIENTATION, FrontAndTop.fromFrontAndTop(c.front(), c.top()))
                    : c.jigsaw().finalState().map(s -> parseState(level, s)).orElse(null);
            if (state == null) {
                continue;
            }
            level.setBlock(at, state, 18);
        }
        return true;
    }

    @Nullable
    private static BlockState parseState(WorldGenLevel level, String text) {
        try {
            // Any failure while parsing is logged and turned into null, so a bad final state only
            // skips that connector's block.
            return BlockStateParser.parseForBlock(level.holderLookup(Registries.BLOCK), text, false).blockState();
        } catch (Exception e) {
            LibWoverStructure.C.log.error("wover:sdf element: bad final_state '" + text + "': " + e.getMessage());
            return null;
        }
    }

    @Override
    public int getGroundLevelDelta() {
        var r = resolved;
        var p = r == null ? null : parsedRef(r);
        // Unresolved or empty elements report 1; otherwise the negated floor height of the
        // reference piece, so a floor at 62 gives -62.
        return p == null ? 1 : -p.getBoundingBox().minY();
    }

    @Override
    public StructurePoolElementType<?> getType() {
        return StructurePoolElementTypeManagerImpl.SDF;
    }

    @Override
    public String toString() {
        return "SDF[" + shape.identifier() + "]";
    }

    /** A stored resolution: the rotation as quarter turns, the resolved
     * column, the piece as nbt and its connectors relative to the column. */
    public record Resolved(
            int turns,
            int x,
            int z,
            CompoundTag piece,
            List<SdfStart.RelativeConnector> connectors
    ) {
        /**
         * free defaults to true and path to false when the fields are absent from stored data.
         */
        private static final Codec<SdfStart.RelativeConnector> CONNECTOR = RecordCodecBuilder.create(
                i -> i.group(
                        Codec.STRING.fieldOf("socket").forGetter(SdfStart.RelativeConnector::socket),
                        Codec.INT.fieldOf("dx").forGetter(SdfStart.RelativeConnector::dx),
                        Codec.INT.fieldOf("dy").forGetter(SdfStart.RelativeConnector::dy),
                        Codec.INT.fieldOf("dz").forGetter(SdfStart.RelativeConnector::dz),
                        Direction.CODEC.fieldOf("front").forGetter(SdfStart.RelativeConnector::front),
                        Direction.CODEC.fieldOf("top").forGetter(SdfStart.RelativeConnector::top),
                        SdfSocket.Jigsaw.CODEC.fieldOf("jigsaw").forGetter(SdfStart.RelativeConnector::jigsaw),
                        Codec.BOOL.optionalFieldOf("free", true).forGetter(SdfStart.RelativeConnector::free),
                        Codec.BOOL.optionalFieldOf("path", false).forGetter(SdfStart.RelativeConnector::path))
                        .apply(i, SdfStart.RelativeConnector::new));

        /**
         * Serializes a stored resolution so that a bound element keeps its piece and connectors
         * when it is saved and loaded again.
         */
        public static final Codec<Resolved> CODEC = RecordCodecBuilder.create(
                i -> i.group(
                        Codec.INT.fieldOf("turns").forGetter(Resolved::turns),
                        Codec.INT.fieldOf("x").forGetter(Resolved::x),
                        Codec.INT.fieldOf("z").forGetter(Resolved::z),
                        CompoundTag.CODEC.fieldOf("piece").forGetter(Resolved::piece),
                        CONNECTOR.listOf().fieldOf("connectors").forGetter(Resolved::connectors))
                        .apply(i, Resolved::new));
    }

    /** A resolution and its parsed reference piece. */
    public record Resolution(Resolved data, SdfPiece ref) {
    }
}
