package de.seltavel.wover.structure.impl.sdf;

import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensitySamplerSet;

/**
 * A sampler set that carries an SDF beardifier alongside a base set; all
 * lookups are answered by the base set.
 */
public record SdfSamplers(
        DensitySamplerSet base, SdfBeardifier sdf
) implements DensitySamplerSet {
    @Override
    public DensitySampler.Bound get(DensityFunction function) {
        // Lookups never use sdf; the record only carries it next to the base set.
        return base.get(function);
    }
}
