/*
 * Exposes FoliagePlacer's private radius and offset providers, so CherryFoliagePlacerMixin's codec
 * can encode them.
 */
package de.seltavel.wover.feature.mixin;

import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.level.levelgen.feature.foliageplacers.FoliagePlacer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(FoliagePlacer.class)
public interface FoliagePlacerAccessor {
    @Accessor("radius")
    IntProvider wover_getRadius();

    @Accessor("offset")
    IntProvider wover_getOffset();

}
