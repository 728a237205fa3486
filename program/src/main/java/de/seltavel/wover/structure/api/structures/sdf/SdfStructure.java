/*
 * Decodes a wover:sdf structure from JSON and, for each candidate chunk, tries to grow one SDF
 * piece from a jittered start. The codec reads the fields into the private constructor, which
 * merges the single terrain and the named terrains into one SdfTerrains. A merge failure is kept
 * as a message, so the codec's validate step can report it as a DataResult error instead of an
 * exception. findGenerationPoint draws the start, seed and height offset, places the terrains to
 * find the ground, and builds per-terrain column functions. It then asks SdfStart for the piece,
 * checks its templates, and drops any piece that reaches beyond MAX_REACH.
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
import de.seltavel.wover.structure.impl.StructureManagerImpl;
import de.seltavel.wover.structure.impl.sdf.SdfStart;
import de.seltavel.wover.structure.impl.sdf.TemplateCheck;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.IntBinaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.valueproviders.ConstantInt;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.util.valueproviders.IntProviders;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A structure of type {@code wover:sdf} that grows a single registered SDF shape, anchored on its
 * terrains, with the shape's roles, parameters, furnishings ({@code fit}), ground and banks given in
 * the structure's JSON.
 */
public class SdfStructure extends Structure {
    /**
     * The fields are listed in the same order as the parameters of the private constructor that
     * takes one SdfTerrain plus a map of named ones, because apply passes them positionally. The
     * terrain and terrains getters read back out of the combined field. Validation reports a
     * stored terrains error first; only when there is none does it pass fit, ground, banks and
     * derived parameters to checkUses.
     */
    public static final MapCodec<SdfStructure> CODEC = RecordCodecBuilder.<SdfStructure>mapCodec(instance -> instance
            .group(
                    settingsCodec(
                            instance),
                    ResourceKey.codec(
                            SdfShapeRegistry.SDF_SHAPE_REGISTRY)
                            .fieldOf(
                                    "shape").forGetter(
                            SdfStructure::shape),
                    Codec.unboundedMap(
                            Codec.STRING,
                            NumberValue.CODEC
                    ).optionalFieldOf(
                            "parameters",
                            Map.of()
                    ).forGetter(
                            SdfStructure::parameters),
                    Codec.unboundedMap(
                            Codec.STRING,
                            SdfRoleMaterial.CODEC
                    ).fieldOf(
                            "roles"
                    ).forGetter(
                            SdfStructure::roles),
                    IntProviders.codec(
                            -512,
                            1024
                    ).optionalFieldOf(
                            "y",
                            ConstantInt.of(
                                    0)).forGetter(
                            SdfStructure::y),
                    Codec.intRange(
                            0,
                            15
                    ).optionalFieldOf(
                            "spread",
                            0
                    ).forGetter(
                            SdfStructure::spread),
                    SdfTerrain.CODEC.optionalFieldOf(
                            "terrain",
                            SdfTerrain.DEFAULT
                    ).forGetter(
                            s -> s.terrains.primary()),
                    SdfTerrains.NAMED_CODEC.optionalFieldOf(
                            "terrains",
                            Map.of()
                    ).forGetter(
                            s -> s.terrains.named()),
                    SdfFit.CODEC.listOf().optionalFieldOf(
                            "fit",
                            List.of()
                    ).forGetter(
                            SdfStructure::fit),
                    SdfGround.CODEC.optionalFieldOf(
                            "ground"
                    ).forGetter(
                            SdfStructure::ground),
                    Codec.unboundedMap(
                            Codec.STRING,
                            SdfDerived.CODEC
                    ).optionalFieldOf(
                            "derived_parameters",
                            Map.of()
                    ).forGetter(
                            SdfStructure::derivedParameters),
                    SdfBanks.CODEC.optionalFieldOf(
                            "banks"
                    ).forGetter(
                            SdfStructure::banks)
            )
            .apply(
                    instance,
                    SdfStructure::new
            )).validate(
            s -> s.terrainsError != null
                    ? com.mojang.serialization.DataResult.error(() -> "wover:sdf: " + s.terrainsError)
                    : s.terrains.checkUses(
                    "wover:sdf",
                    s.fit,
                    s.ground,
                    s.banks,
                    s.derivedParameters,
                    s
            ));

    /**
     * The furthest a placed structure may reach from its start, in blocks.
     */
    public static final int MAX_REACH = 112;
    /**
     * Only a key here; SdfStart.piece receives it together with the registry access of the
     * generation context.
     */
    private final ResourceKey<SdfShape> shape;
    private final Map<String, NumberValue> parameters;
    /**
     * A LinkedHashMap keeps the iteration order of the map it was built from; roles() hands out
     * only a read-only view.
     */
    private final Map<String, SdfRoleMaterial> roles;
    /**
     * Sampled once per start and added to the terrain's ground height to give the origin's Y.
     */
    private final IntProvider y;
    /**
     * The largest offset, in blocks, of the start from the chunk's middle; the codec limits it to
     * 0..15.
     */
    private final int spread;
    /**
     * Holds SdfTerrains.DEFAULT when the terrains map failed to combine, so the object can still
     * be built and rejected later by validate.
     */
    private final SdfTerrains terrains;
    /**
     * The error of a bad {@code terrains} map, reported when the codec validates the structure;
     * {@code null} when the map was fine.
     */
    @Nullable
    private final String terrainsError;
    private final List<SdfFit> fit;
    private final Optional<SdfGround> ground;
    private final Map<String, SdfDerived> derivedParameters;
    private final Optional<SdfBanks> banks;

    /**
     * Codec entry point: the single {@code terrain} and the named {@code terrains} are combined
     * into one {@link SdfTerrains}.
     */
    private SdfStructure(
            StructureSettings settings,
            ResourceKey<SdfShape> shape,
            Map<String, NumberValue> parameters,
            Map<String, SdfRoleMaterial> roles,
            IntProvider y,
            int spread,
            SdfTerrain terrain,
            Map<String, SdfTerrain> named,
            List<SdfFit> fit,
            Optional<SdfGround> ground,
            Map<String, SdfDerived> derivedParameters,
            Optional<SdfBanks> banks
    ) {
        // SdfTerrains.of yields a DataResult, which is passed on rather than unwrapped, so a bad
        // map never throws here.
        this(settings, shape, parameters, roles, y, spread, SdfTerrains.of(terrain, named), fit, ground,
                derivedParameters, banks);
    }

    /**
     * A malformed {@code terrains} map is carried as a {@code DataResult} here and reported when
     * the structure is validated, instead of being thrown.
     */
    private SdfStructure(
            StructureSettings settings,
            ResourceKey<SdfShape> shape,
            Map<String, NumberValue> parameters,
            Map<String, SdfRoleMaterial> roles,
            IntProvider y,
            int spread,
            DataResult<SdfTerrains> terrains,
            List<SdfFit> fit,
            Optional<SdfGround> ground,
            Map<String, SdfDerived> derivedParameters,
            Optional<SdfBanks> banks
    ) {
        super(settings);
        this.banks = banks;
        this.shape = shape;
        // Map.copyOf gives an immutable copy and throws on null keys or values.
        this.parameters = Map.copyOf(parameters);
        this.roles = new LinkedHashMap<>(roles);
        this.y = y;
        this.spread = spread;
        // The fallback is only a placeholder for an invalid structure; the codec rejects such a
        // structure through terrainsError.
        this.terrains = terrains.result().orElse(SdfTerrains.DEFAULT);
        // Null exactly when the DataResult carried no error, which is the condition validate
        // tests.
        this.terrainsError = terrains.error().map(e -> e.message()).orElse(null);
        this.fit = List.copyOf(fit);
        this.ground = ground;
        this.derivedParameters = Map.copyOf(derivedParameters);
    }

    /**
     * For structures built in code: the terrains are already combined, so they are wrapped as a
     * success and terrainsError stays null.
     */
    public SdfStructure(
            StructureSettings settings,
            ResourceKey<SdfShape> shape,
            Map<String, NumberValue> parameters,
            Map<String, SdfRoleMaterial> roles,
            IntProvider y,
            int spread,
            SdfTerrains terrains,
            List<SdfFit> fit,
            Optional<SdfGround> ground,
            Map<String, SdfDerived> derivedParameters,
            Optional<SdfBanks> banks
    ) {
        this(settings, shape, parameters, roles, y, spread, DataResult.success(terrains), fit, ground,
                derivedParameters, banks);
    }

    public ResourceKey<SdfShape> shape() {
        return shape;
    }

    public Map<String, NumberValue> parameters() {
        return parameters;
    }

    public Map<String, SdfRoleMaterial> roles() {
        // A fresh unmodifiable view over the internal map, so callers cannot change the roles.
        return Collections.unmodifiableMap(roles);
    }

    public IntProvider y() {
        return y;
    }

    public int spread() {
        return spread;
    }

    /**
     * The structure's primary terrain.
     */
    public SdfTerrain terrain() {
        return terrains.primary();
    }

    /**
     * The primary terrain together with the named ones.
     */
    public SdfTerrains terrains() {
        return terrains;
    }

    public List<SdfFit> fit() {
        return fit;
    }

    public Optional<SdfGround> ground() {
        return ground;
    }

    public Optional<SdfBanks> banks() {
        return banks;
    }

    public Map<String, SdfDerived> derivedParameters() {
        return derivedParameters;
    }

    /**
     * Returns empty when there is no ground, the shape has no room, the start is rejected, or the
     * piece reaches too far; otherwise it returns a stub holding the single piece.
     */
    @Override
    @NotNull
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext ctx) {
        // the start is moved off the chunk's middle by up to spread blocks
        final int x = ctx.chunkPos().getMiddleBlockX() +
                (spread == 0 ? 0 : ctx.random().nextInt(-spread, spread + 1));
        // The draws from ctx.random() come in a fixed order: x, z, the seed, then y. Reordering
        // them changes where every start lands for a given chunk. With spread 3, nextInt(-3, 4)
        // yields -3..3.
        final int z = ctx.chunkPos().getMiddleBlockZ() +
                (spread == 0 ? 0 : ctx.random().nextInt(-spread, spread + 1));
        // One seed is shared by terrain placement and SdfStart, so both see the same randomness
        // for this start.
        final long seed = ctx.random().nextLong();
        final int y = this.y.sample(ctx.random());

        // Built once per start and shared by every terrain's origin and columns calls.
        final SdfTerrain.Level level = new SdfTerrain.Level(ctx.chunkGenerator(), ctx.heightAccessor(),
                ctx.randomState());
        // NONE is passed as the fallback origin for the placement.
        final List<SdfTerrains.Placed> placed = terrains.place(level, x, z, SdfTerrain.NONE, seed);
        // The origin of the first placed entry decides the ground height; when it is NONE, there
        // is nothing to stand on and no start.
        int ground = placed.getFirst().origin();
        if (ground == SdfTerrain.NONE) return Optional.empty();
        // a terrain that follows its origin gets no columns where it found none
        final Map<String, IntBinaryOperator> columnsFor = new HashMap<>();
        for (SdfTerrains.Placed p : placed) {
            // Skipped names are never put in the map, so columnsFor::get returns null for them.
            if (p.origin() == SdfTerrain.NONE && p.terrain().followsOrigin()) continue;
            columnsFor.put(p.name(), p.columns(level, x, z));
        }

        // The height offset is relative to the ground: a ground of 64 and a sampled y of 3 put the
        // origin at Y 67.
        final BlockPos origin = new BlockPos(x, ground + y, z);
        final SdfPiece piece;
        try {
            // the structure may not grow further than MAX_REACH from its start
            final BoundingBox limit = new BoundingBox(
                    x - MAX_REACH, ctx.heightAccessor().getMinY(), z - MAX_REACH,
                    x + MAX_REACH, ctx.heightAccessor().getMaxY(), z + MAX_REACH);
            // An absent ground or banks is passed as null; the limit box spans the full world
            // height and MAX_REACH blocks on each horizontal side.
            Optional<SdfPiece> started = SdfStart.piece(
                    ctx.registryAccess(), shape, parameters, roles, derivedParameters, this.ground.orElse(null),
                    banks.orElse(null), fit, placed, columnsFor::get,
                    origin, seed,
                    ctx.heightAccessor().getMinY(), ctx.heightAccessor().getMaxY(), limit);
            // An empty result means nothing is placed here and nothing is logged.
            if (started.isEmpty()) return Optional.empty();
            // Runs inside the try, so an SdfNoRoom or IllegalArgumentException raised here is
            // handled the same way as one from the start itself.
            TemplateCheck.check(started.get().furnishings(), ctx.structureTemplateManager(), ctx.registryAccess());
            piece = started.get();
        } catch (SdfNoRoom e) {
            // Lack of room is an ordinary outcome at a spot, so it is logged only at debug level.
            LibWoverStructure.C.log.debug("wover:sdf structure " + shape.identifier()
                    + " does not fit at " + x + ", " + z + ": " + e.getMessage());
            return Optional.empty();
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException is logged as an error, since the structure cannot start.
            LibWoverStructure.C.log.error("wover:sdf structure " + shape.identifier()
                    + " cannot start: " + e.getMessage());
            return Optional.empty();
        }
        final BoundingBox box = piece.getBoundingBox();
        // Checked again after the limit was given to SdfStart: with x = 100, minX may not go below
        // -12 and maxX may not go above 212.
        if (box.minX() < x - MAX_REACH || box.maxX() > x + MAX_REACH
                || box.minZ() < z - MAX_REACH || box.maxZ() > z + MAX_REACH) {
            // refuse a piece that reaches beyond MAX_REACH from the start
            LibWoverStructure.C.log.error("wover:sdf structure " + shape.identifier()
                    + " reaches more than " + MAX_REACH + " blocks from its start: " + box);
            return Optional.empty();
        }
        // The stub's position is the origin computed above, and its builder adds just this one
        // piece.
        return Optional.of(new GenerationStub(
                origin,
                builder -> builder.addPiece(piece)
        ));
    }

    @Override
    @NotNull
    public StructureType<?> type() {
        // The type registered by StructureManagerImpl for wover:sdf, which ties this class to its
        // codec.
        return StructureManagerImpl.SDF_STRUCTURE_TYPE;
    }
}
