/*
 * Exposes CherryFoliagePlacer's private height and chance fields. CherryFoliagePlacerMixin's
 * replacement codec reads them through this interface when it encodes a placer.
 */
package de.seltavel.wover.feature.mixin;

import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.level.levelgen.feature.foliageplacers.CherryFoliagePlacer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(CherryFoliagePlacer.class)
public interface CherryFoliagePlacerAccessor {
    @Accessor("height")
    IntProvider wover_getHeight();

    @Accessor("wideBottomLayerHoleChance")
    float wover_getWideBottomLayerHoleChance();

    @Accessor("cornerHoleChance")
    float wover_getCornerHoleChance();

    @Accessor("hangingLeavesChance")
    float wover_getHangingLeavesChance();

    @Accessor("hangingLeavesExtensionChance")
    float wover_getHangingLeavesExtensionChance();
}
