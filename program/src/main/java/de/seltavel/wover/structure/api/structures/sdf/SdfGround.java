/*
 * Holds the ground settings of an SDF template and decodes them from data. CODEC reads fifteen
 * fields; every one except the inline profile is optional, and most take a default. Two private
 * codecs let `level` and `material` be given as either a keyword or a value. Mode tells callers
 * which pipelines to run. Underside groups the taper with the block placed beneath the stamp.
 * withMode and withLevel each return a new record with one setting replaced.
 */
package de.seltavel.wover.structure.api.structures.sdf;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.structure.api.processors.TerrainPlatformProcessor;
import de.seltavel.wunderlib.math.sdf.GroundProfile;
import de.seltavel.wunderlib.math.sdf.Taper;

import java.util.Optional;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;

/// The ground profile of an SDF template.
///
/// `mode` picks the pipeline (`blocks` default, `density`, or `both`);
/// `underside` sets the taper and the material placed under the stamp.
/// `level` is `"base"` or a number. `material: sample` (default) leaves the
/// covering material unset; a `{top, under}` table pins it.
public record SdfGround(
        @NotNull Mode mode,
        @NotNull GroundProfile profile,
        int level,
        @NotNull Optional<String> levelFrom,
        @NotNull Optional<String> footprintRole,
        int footprintHeight,
        double reachNoise,
        double noiseScale,
        int maxDepth,
        int maxHeight,
        @NotNull Optional<TerrainPlatformProcessor.FillBlocks> material,
        @NotNull TerrainPlatformProcessor.FillBlocks fallback,
        @NotNull Underside underside,
        double densityStrength,
        @NotNull String of
) {
    private static final Codec<BlockState> STATE = TerrainPlatformProcessor.STATE_CODEC;

    /**
     * Accepts the string "base" or an integer from -64 to 64. Because "base" decodes to 0, "base"
     * and 0 read the same. On encoding, 0 is written back as "base" and any other value as a plain
     * number, so 5 stays 5. Any other string is rejected.
     */
    private static final Codec<Integer> LEVEL = Codec.either(
                    Codec.STRING.comapFlatMap(
                            s -> s.equals("base")
                                    ? DataResult.success(0)
                                    : DataResult.error(() -> "level must be \"base\" or a number, not '" + s + "'"),
                            v -> "base"),
                    Codec.intRange(-64, 64))
            .xmap(e -> e.map(l -> l, r -> r),
                    v -> v == 0 ? Either.left(0) : Either.right(v));

    /// Accepts `"sample"` (empty) or an inline `{top, under}` table.
    private static final Codec<Optional<TerrainPlatformProcessor.FillBlocks>> MATERIAL = Codec.either(
                    Codec.STRING.<Optional<TerrainPlatformProcessor.FillBlocks>>comapFlatMap(
                            s -> s.equals("sample")
                                    ? DataResult.success(Optional.empty())
                                    : DataResult.error(() -> "material must be \"sample\" or {top, under}, not '" + s + "'"),
                            v -> "sample"),
                    TerrainPlatformProcessor.FillBlocks.CODEC)
            .xmap(e -> e.map(l -> l, Optional::of),
                    v -> v.<Either<Optional<TerrainPlatformProcessor.FillBlocks>, TerrainPlatformProcessor.FillBlocks>>map(Either::right)
                            .orElseGet(() -> Either.left(Optional.empty())));

    public enum Mode implements StringRepresentable {
        BLOCKS("blocks"),
        DENSITY("density"),
        BOTH("both");

        public static final Codec<Mode> CODEC = StringRepresentable.fromEnum(Mode::values);
        private final String name;

        Mode(String name) {
            this.name = name;
        }

        /**
         * Callers test a mode through usesDensity and usesBlocks rather than by name. BOTH passes
         * both tests, BLOCKS passes only usesBlocks, and DENSITY passes only usesDensity.
         */
        public boolean usesDensity() {
            return this != BLOCKS;
        }

        public boolean usesBlocks() {
            return this != DENSITY;
        }

        @Override
        public @NotNull String getSerializedName() {
            return name;
        }
    }

    /**
     * The taper's fields are read at the same level as `material`, because the taper uses a map
     * codec. `material` falls back to stone, the block DEFAULT also holds, so an underside that
     * gives only taper fields still places stone.
     */
    public record Underside(@NotNull Taper taper, @NotNull BlockState material) {
        public static final Underside DEFAULT =
                new Underside(Taper.DEFAULT, Blocks.STONE.defaultBlockState());

        public static final Codec<Underside> CODEC = RecordCodecBuilder.<Underside>create(i -> i.group(
                Taper.MAP_CODEC.forGetter(Underside::taper),
                TerrainPlatformProcessor.STATE_CODEC.optionalFieldOf("material", DEFAULT.material).forGetter(Underside::material)
        ).apply(i, Underside::new));
    }

    /**
     * Ranges are enforced while decoding: footprint_height 1 to 32, reach_noise 0 to 32,
     * noise_scale 1 to 256, max_depth 1 to 64, max_height 0 to 64, and density_strength 0.1 to
     * 100. A missing `material` gives an empty Optional, which means sample. A missing
     * `level_from` or `footprint_role` stays empty, and a missing `of` becomes "terrain".
     */
    public static final Codec<SdfGround> CODEC =
            RecordCodecBuilder.<SdfGround>create(inst -> inst.group(
                    Mode.CODEC.optionalFieldOf("mode", Mode.BLOCKS).forGetter(SdfGround::mode),
                    GroundProfile.MAP_CODEC.forGetter(SdfGround::profile),
                    LEVEL.optionalFieldOf("level", 0).forGetter(SdfGround::level),
                    Codec.STRING.optionalFieldOf("level_from").forGetter(SdfGround::levelFrom),
                    Codec.STRING.optionalFieldOf("footprint_role").forGetter(SdfGround::footprintRole),
                    Codec.intRange(1, 32).optionalFieldOf("footprint_height", 1).forGetter(SdfGround::footprintHeight),
                    Codec.doubleRange(0, 32).optionalFieldOf("reach_noise", 2.0).forGetter(SdfGround::reachNoise),
                    Codec.doubleRange(1, 256).optionalFieldOf("noise_scale", 5.0).forGetter(SdfGround::noiseScale),
                    Codec.intRange(1, 64).optionalFieldOf("max_depth", 16).forGetter(SdfGround::maxDepth),
                    Codec.intRange(0, 64).optionalFieldOf("max_height", 12).forGetter(SdfGround::maxHeight),
                    MATERIAL.optionalFieldOf("material", Optional.empty()).forGetter(SdfGround::material),
                    TerrainPlatformProcessor.FillBlocks.CODEC.optionalFieldOf("fallback",
                            TerrainPlatformProcessor.FillBlocks.GRASS).forGetter(SdfGround::fallback),
                    Underside.CODEC.optionalFieldOf("underside", Underside.DEFAULT).forGetter(SdfGround::underside),
                    Codec.doubleRange(0.1, 100).optionalFieldOf("density_strength", 1.0).forGetter(SdfGround::densityStrength),
                    SdfTerrains.REFERENCE.optionalFieldOf("of", "terrain").forGetter(SdfGround::of)
            ).apply(inst, (m, p, l, lf, fr, fh, r, n, d, h, mat, fb, us, ds, of) ->
                    new SdfGround(m, p, l, lf, fr, fh, r, n, d, h, mat, fb, us, ds, of)));

    /**
     * Sets `of` to "terrain", the same default CODEC uses, for grounds built in code rather than
     * decoded.
     */
    public SdfGround(@NotNull Mode mode, @NotNull GroundProfile profile, int level,
                     @NotNull Optional<String> levelFrom, @NotNull Optional<String> footprintRole, int footprintHeight,
                     double reachNoise, double noiseScale, int maxDepth, int maxHeight,
                     @NotNull Optional<TerrainPlatformProcessor.FillBlocks> material,
                     @NotNull TerrainPlatformProcessor.FillBlocks fallback,
                     @NotNull Underside underside, double densityStrength) {
        this(mode, profile, level, levelFrom, footprintRole, footprintHeight, reachNoise,
                noiseScale, maxDepth, maxHeight, material, fallback, underside, densityStrength,
                "terrain");
    }

    /**
     * Copies every field unchanged except the mode.
     */
    public SdfGround withMode(@NotNull Mode newMode) {
        return new SdfGround(newMode, profile, level, levelFrom, footprintRole, footprintHeight,
                reachNoise, noiseScale, maxDepth, maxHeight, material, fallback, underside,
                densityStrength, of);
    }

    /**
     * Also clears levelFrom, so the copy carries only the fixed block level passed in. withMode,
     * by contrast, keeps levelFrom.
     */
    public SdfGround withLevel(int blocks) {
        return new SdfGround(mode, profile, blocks, Optional.empty(), footprintRole,
                footprintHeight, reachNoise, noiseScale, maxDepth, maxHeight, material, fallback,
                underside, densityStrength, of);
    }
}
