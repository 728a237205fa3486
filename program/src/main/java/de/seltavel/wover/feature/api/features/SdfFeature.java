package de.seltavel.wover.feature.api.features;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.entrypoint.LibWoverFeature;
import de.seltavel.wover.feature.api.WriteZone;
import de.seltavel.wover.feature.impl.features.WorldGround;
import de.seltavel.wover.structure.api.sdf.SdfShapeRegistry;
import de.seltavel.wover.structure.api.sdf.shape.NumberValue;
import de.seltavel.wover.structure.api.sdf.shape.SdfShape;
import de.seltavel.wover.structure.api.structures.sdf.SdfDerived;
import de.seltavel.wover.structure.api.structures.sdf.SdfGround;
import de.seltavel.wover.structure.api.structures.sdf.SdfHeightmapTerrain;
import de.seltavel.wover.structure.api.structures.sdf.SdfPiece;
import de.seltavel.wover.structure.api.structures.sdf.SdfRoleMaterial;
import de.seltavel.wover.structure.impl.sdf.BaseHeights;
import de.seltavel.wover.structure.impl.sdf.ColumnHeights;
import de.seltavel.wover.structure.impl.sdf.SdfStart;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntBinaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.util.valueproviders.ConstantInt;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.util.valueproviders.IntProviders;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jetbrains.annotations.NotNull;

/**
 * Places an SDF shape as a feature.
 * <p>
 * The anchor gives the base height, shifted by {@code y}. Ground reach
 * ({@code terrain} / {@code ground}) follows the finished terrain through
 * {@link WorldGround} outside of world generation, and the generator's base
 * heights while a region is being generated.
 */
public class SdfFeature implements Feature {
    /** Where the anchor is measured from before {@code y} shifts it. */
    public enum Anchor implements StringRepresentable {
        /** surface height of the origin's column */
        SURFACE("surface"),
        /** ocean floor height of the origin's column */
        OCEAN_FLOOR("ocean_floor"),
        /** world y 0: {@code y} is the absolute height */
        ABSOLUTE("absolute");

        /**
         * Encoded and decoded by the serialized names, not the constant names.
         */
        public static final Codec<Anchor> CODEC = StringRepresentable.fromEnum(Anchor::values);

        private final String name;

        Anchor(String name) {this.name = name;}

        @Override
        public String getSerializedName() {return name;}
    }

    /**
     * The concurrent set makes add() atomic, so even concurrent placements log a shape at most
     * once. The set is never cleared, so later failures of that shape are silent.
     */
    private static final Set<ResourceKey<SdfShape>> REPORTED = ConcurrentHashMap.newKeySet();

    public static final MapCodec<SdfFeature> CODEC = RecordCodecBuilder.mapCodec(instance -> instance
            .group(
                    ResourceKey.codec(SdfShapeRegistry.SDF_SHAPE_REGISTRY)
                               .fieldOf("shape")
                               .forGetter(f -> f.shape),
                    Codec.unboundedMap(Codec.STRING, NumberValue.CODEC)
                         .optionalFieldOf("parameters", Map.of())
                         .forGetter(f -> f.parameters),
                    Codec.unboundedMap(Codec.STRING, SdfRoleMaterial.CODEC)
                         .fieldOf("roles")
                         .forGetter(f -> f.roles),
                    Anchor.CODEC.optionalFieldOf("anchor")
                                .forGetter(f -> f.anchor),
                    IntProviders.codec(-512, 1024)
                                .optionalFieldOf("y", ConstantInt.of(0))
                                .forGetter(f -> f.y),
                    SdfHeightmapTerrain.Heightmap.CODEC
                            .optionalFieldOf("terrain", SdfHeightmapTerrain.Heightmap.OCEAN_FLOOR)
                            .forGetter(f -> f.terrain),
                    SdfGround.CODEC
                            .optionalFieldOf("ground")
                            .forGetter(f -> f.ground),
                    Codec.unboundedMap(Codec.STRING, SdfDerived.CODEC)
                         .optionalFieldOf("derived_parameters", Map.of())
                         .forGetter(f -> f.derivedParameters)
            ).apply(instance, SdfFeature::new));
    public final ResourceKey<SdfShape> shape;
    public final Map<String, NumberValue> parameters;
    public final Map<String, SdfRoleMaterial> roles;
    public final Optional<Anchor> anchor;
    public final IntProvider y;
    /** Heightmap the ground reach follows. */
    public final SdfHeightmapTerrain.Heightmap terrain;
    /** Optional ground reach; during placement it always cuts blocks. */
    public final Optional<SdfGround> ground;
    /** Shape parameters derived from other parameters, by name. */
    public final Map<String, SdfDerived> derivedParameters;

    public SdfFeature(
            ResourceKey<SdfShape> shape,
            Map<String, NumberValue> parameters,
            Map<String, SdfRoleMaterial> roles,
            Optional<Anchor> anchor,
            IntProvider y,
            SdfHeightmapTerrain.Heightmap terrain,
            Optional<SdfGround> ground,
            Map<String, SdfDerived> derivedParameters
    ) {
        this.shape = shape;
        // Map.copyOf gives unmodifiable copies and throws NullPointerException on null keys or
        // values.
        this.parameters = Map.copyOf(parameters);
        this.roles = Map.copyOf(roles);
        this.anchor = anchor;
        this.y = y;
        this.terrain = terrain;
        this.ground = ground;
        this.derivedParameters = Map.copyOf(derivedParameters);
    }

    public MapCodec<SdfFeature> codec() {return CODEC;}

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        return place(level, generator, random, origin, WriteZone.of(level));
    }

    /**
     * Places the shape inside the given write zone. A shape whose box does not
     * fit the zone with one block to spare is skipped; each shape is reported
     * only once (see {@link WriteZone}).
     */
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin,
                         WriteZone zone) {
        // The seed is drawn before y is sampled. Swapping these draws or adding one in between
        // changes what is placed for the same world seed.
        long seed = random.nextLong();
        int offset = y.sample(random);
        // In an ordinary level the anchor uses the finished heightmaps; while a
        // region is generated they are not ready, so the generator's base
        // heights are used instead.
        final boolean generating = level instanceof WorldGenRegion;
        final RandomState randomState = level.getLevel().getChunkSource().randomState();
        // Without an anchor, origin.getY() is the base. The offset is added in every case: a
        // SURFACE height of 70 with offset -3 gives y0 = 67, and ABSOLUTE gives the offset alone.
        final int y0 = anchor.map(a -> switch (a) {
                    case SURFACE -> generating
                            ? BaseHeights.height(generator, level, randomState, Heightmap.Types.WORLD_SURFACE_WG, origin.getX(), origin.getZ())
                            : level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, origin.getX(), origin.getZ());
                    case OCEAN_FLOOR -> generating
                            ? BaseHeights.height(generator, level, randomState, Heightmap.Types.OCEAN_FLOOR_WG, origin.getX(), origin.getZ())
                            : level.getHeight(Heightmap.Types.OCEAN_FLOOR, origin.getX(), origin.getZ());
                    case ABSOLUTE -> 0;
                })
                            .orElse(origin.getY())
                + offset;

        final BlockPos anchorPos = new BlockPos(origin.getX(), y0, origin.getZ());
        // During generation the heightmap isn't ready, so ground reach runs
        // off the base heights (same sources as the anchor); afterwards it
        // reads the finished columns
        final WorldGround reach = generating
                                  ? null
                                  : new WorldGround(level, terrain, y0);
        final IntBinaryOperator heights = reach != null
                                          ? reach
                                          : naturalHeights(generator, level, randomState, terrain.type());
        // The box takes the zone's horizontal extent and spans the full world height.
        final BoundingBox box = zone.toBoundingBox(level.getMinY(), level.getMaxY());
        final SdfPiece piece;
        try {
            final Optional<SdfPiece> started = SdfStart.piece(
                    level.registryAccess(),
                    shape,
                    parameters,
                    roles,
                    derivedParameters,
                    // feature placement only uses the block ground mode
                    ground.map(g -> g.mode().usesBlocks() ? g : g.withMode(SdfGround.Mode.BLOCKS))
                          .orElse(null),
                    reach != null ? reach : new SdfHeightmapTerrain(terrain),
                    anchorPos,
                    seed,
                    heights,
                    level.getMinY(),
                    level.getMaxY(),
                    box
            );
            // An empty piece is skipped without logging and counts as not placed.
            if (started.isEmpty()) return false;
            piece = started.get().placedByFeature();
        } catch (IllegalArgumentException argumentException) {
            if (REPORTED.add(shape)) {
                LibWoverFeature.C.log.error(
                        "wover:sdf_feature "
                                + shape.identifier()
                                + " cannot be placed: " + argumentException.getMessage()
                );
            }
            return false;
        }

        // outside of generation the piece must find room among the existing blocks
        if (reach != null) {
            reach.remember(piece.getBoundingBox(), 2);
            if (!piece.hasRoom(level, generator, reach, SdfFeature::mayReplace)) return false;
        }
        // the shape must fit the write zone with a block to spare
        final BoundingBox got = piece.getBoundingBox();
        // This needs one block of margin on each horizontal side. With a zone spanning x 0..47,
        // the box must stay within x 1..46. Y is not checked, and an unbounded zone skips the
        // test.
        if (!zone.isUnbounded()
                && (got.minX() - 1 < zone.minX() || got.maxX() + 1 > zone.maxX()
                || got.minZ() - 1 < zone.minZ() || got.maxZ() + 1 > zone.maxZ())) {
            if (REPORTED.add(shape)) {
                LibWoverFeature.C.log.error(
                        "wover:sdf_feature "
                                + shape.identifier()
                                + " does not fit the write zone " + zone
                                + " of a feature at " + origin.toShortString()
                                + " with its box " + got
                                + " (one block to spare needed): use a smaller shape or ground reach; "
                                + "placements like this are skipped"
                );
            }
            return false;
        }
        // The whole piece box is passed, not the origin's chunk, so everything inside the box
        // checked above is written.
        piece.postProcess(
                level,
                level.getLevel().structureManager(),
                generator,
                random,
                got,
                ChunkPos.containing(origin),
                anchorPos
        );
        return true;
    }

    /** Generator base heights, shared when available, otherwise cached per column. */
    private static IntBinaryOperator naturalHeights(
            ChunkGenerator generator,
            WorldGenLevel level,
            RandomState randomState, Heightmap.Types type
    ) {
        // When no shared source exists, a new ColumnHeights is built, so its cache lasts only for
        // this placement.
        IntBinaryOperator shared = BaseHeights.shared(generator, level, randomState, type);
        if (shared != null) return shared;
        ColumnHeights columns = new ColumnHeights((x, z) -> generator.getBaseHeight(x, z, type, level, randomState));
        return columns::height;
    }

    /**
     * Blocks a shape may replace when checking for room: non-opaque blocks,
     * leaves, blocks replaceable by trees and replaceable blocks.
     */
    private static boolean mayReplace(BlockState state) {
        // Any block the OCEAN_FLOOR heightmap treats as not opaque counts as replaceable, whatever
        // its other traits.
        return !Heightmap.Types.OCEAN_FLOOR.isOpaque().test(state)
                || state.is(BlockTags.LEAVES)
                || state.is(BlockTags.REPLACEABLE_BY_TREES)
                || state.canBeReplaced();
    }

    @Override
    public @NotNull String toString() {
        return "wover:sdf_feature " + shape.identifier();
    }
}
