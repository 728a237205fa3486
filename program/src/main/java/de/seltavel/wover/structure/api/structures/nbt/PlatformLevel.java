/*
 * Describes how a structure is leveled against terrain: a mode, a sampling spacing, a heightmap
 * type and an optional maximum height difference. The codec reads these from data and fills in
 * defaults for omitted fields, while of builds one in code using the same spacing and heightmap
 * defaults.
 */
package de.seltavel.wover.structure.api.structures.nbt;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jetbrains.annotations.NotNull;

public record PlatformLevel(
        @NotNull Mode mode,
        int spacing,
        @NotNull Heightmap.Types heightmap,
        @NotNull Optional<Integer> maxDifference
) {

    /**
     * Data must spell each mode in its lowercase serialized name, "center" or "min", not the
     * constant name.
     */
    public enum Mode implements StringRepresentable {
        CENTER("center"),
        MIN("min");

        public static final Codec<Mode> CODEC = StringRepresentable.fromEnum(Mode::values);

        private final String name;

        Mode(String name) {
            this.name = name;
        }

        @Override
        public @NotNull String getSerializedName() {
            return name;
        }
    }

    /**
     * Omitted keys default to center, spacing 4 and WORLD_SURFACE_WG, and an absent max_difference
     * stays empty. Decoding fails when spacing is outside 1 to 32 or max_difference is outside 0
     * to 384.
     */
    public static final Codec<PlatformLevel> CODEC = RecordCodecBuilder.create(builder -> builder
            .group(
                    Mode.CODEC.optionalFieldOf("mode", Mode.CENTER)
                            .forGetter(PlatformLevel::mode),
                    Codec.intRange(1, 32).optionalFieldOf("spacing", 4)
                            .forGetter(PlatformLevel::spacing),
                    Heightmap.Types.CODEC.optionalFieldOf("heightmap", Heightmap.Types.WORLD_SURFACE_WG)
                            .forGetter(PlatformLevel::heightmap),
                    Codec.intRange(0, 384).optionalFieldOf("max_difference")
                            .forGetter(PlatformLevel::maxDifference)
            )
            .apply(builder, PlatformLevel::new)
    );

    /**
     * Always wraps maxDifference, so instances built here never hold the empty case, and the
     * codec's 0 to 384 range check is not applied.
     */
    public static PlatformLevel of(Mode mode, int maxDifference) {
        return new PlatformLevel(mode, 4, Heightmap.Types.WORLD_SURFACE_WG, Optional.of(maxDifference));
    }

    @Override
    public @NotNull Mode mode() {
        return mode;
    }

    @Override
    public @NotNull Heightmap.Types heightmap() {
        return heightmap;
    }

    @Override
    public @NotNull Optional<Integer> maxDifference() {
        return maxDifference;
    }
}
