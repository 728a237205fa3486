/*
 * Holds the numbers, textures and kinship of a custom fluid, checks their ranges on construction
 * and keeps waterLike and the kinship in agreement. WoverFluid reads tickRate, spread, dropOff,
 * viscosity and waterLike from it, and the texture methods derive default paths from a fluid id.
 */
package de.seltavel.wover.block.api.fluid;

import java.util.Optional;

import net.minecraft.resources.Identifier;

public record FluidSettings(
        int tickRate,
        int spread,
        int dropOff,
        float viscosity,
        boolean waterLike,
        boolean infinite,
        Optional<Identifier> still,
        Optional<Identifier> flow,
        Optional<Identifier> overlay,
        boolean translucent,
        boolean bucket,
        FluidKinship.Settings kinship
) {

    /**
     * Runs for both constructors, so a value such as spread 9 or dropOff 0 throws
     * IllegalArgumentException before the record exists.
     */
    public FluidSettings {
        if (tickRate < 1) {
            throw new IllegalArgumentException("A fluid's tick_rate must be at least 1, not " + tickRate);
        }
        if (spread < 1 || spread > 8) {
            throw new IllegalArgumentException("A fluid's spread must be 1 to 8, not " + spread);
        }
        if (dropOff < 1 || dropOff > 7) {
            throw new IllegalArgumentException("A fluid's drop_off must be 1 to 7, not " + dropOff);
        }
        if (viscosity < 0f || viscosity > 1f) {
            throw new IllegalArgumentException("A fluid's viscosity must be 0 to 1, not " + viscosity);
        }
        // Treating null as no kinship lets later code call its methods without a null check.
        if (kinship == null) {
            kinship = FluidKinship.Settings.NONE;
        }
        // A declared base fluid decides the flag: a base of "minecraft:lava" with waterLike true
        // ends with waterLike false. Without a base, waterLike true makes water the base and keeps
        // the given notInherited list.
        if (kinship.worksLike().isPresent()) {
            waterLike = kinship.likeWater();
        } else if (waterLike) {
            kinship = new FluidKinship.Settings(FluidKinship.Settings.WATER.worksLike(), kinship.notInherited());
        }
    }

    public FluidSettings(
            int tickRate,
            int spread,
            int dropOff,
            float viscosity,
            boolean waterLike,
            boolean infinite,
            Optional<Identifier> still,
            Optional<Identifier> flow,
            Optional<Identifier> overlay,
            boolean translucent,
            boolean bucket
    ) {
            // The kinship follows the flag, so waterLike true alone makes water the base fluid.
            this(tickRate, spread, dropOff, viscosity, waterLike, infinite, still, flow, overlay, translucent, bucket, waterLike ? FluidKinship.Settings.WATER : FluidKinship.Settings.NONE);
    }

    /**
     * Settings for a fluid that behaves like water.
     */
    public static final FluidSettings WATER = new FluidSettings(
            5, 4, 1, 0f, true, true,
            Optional.empty(), Optional.empty(), Optional.empty(),
            true, true
    );

    /**
     * The fluid that this one works like, if {@linkplain FluidKinship any}.
     */
    public Optional<Identifier> worksLike() {
        return kinship.worksLike();
    }

    /**
     * The texture of a fluid's still {@link WoverFluid.Source}.
     * Defaults to {@code block/<fluid path>_still} in the fluid's namespace.
     */
    public Identifier stillTexture(Identifier fluidId) {
        // For the id "example:acid" with no override, this yields "example:block/acid_still".
        return still.orElseGet(() -> fluidId.withPath(p -> "block/" + p + "_still"));
    }

    /**
     * The texture of a fluid's {@link WoverFluid.Flowing}.
     * Defaults to {@code block/<fluid path>_flow} in the fluid's namespace.
     */
    public Identifier flowTexture(Identifier fluidId) {
        // For the id "example:acid" with no override, this yields "example:block/acid_flow".
        return flow.orElseGet(() -> fluidId.withPath(p -> "block/" + p + "_flow"));
    }
}
