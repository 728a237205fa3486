/*
 * Swaps CherryFoliagePlacer's codec at the end of its static initialiser for one built here, so
 * that corner_hole_chance is written out too. @Mutable lets the final CODEC field be assigned
 * again. Each field is read through FoliagePlacerAccessor or CherryFoliagePlacerAccessor. Decoded
 * values pass to the constructor in the order the fields are grouped.
 */
package de.seltavel.wover.feature.mixin;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.valueproviders.IntProviders;
import net.minecraft.world.level.levelgen.feature.foliageplacers.CherryFoliagePlacer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CherryFoliagePlacer.class)
public abstract class CherryFoliagePlacerMixin {
    @Mutable
    @Shadow @Final
    public static MapCodec<CherryFoliagePlacer> CODEC;

    @Inject(
            method = "<clinit>",
            at = @At("TAIL")
    )
    private static void wover_writeTheCornerHoleChance(CallbackInfo ci) {
        // Bounds checked on decode: radius and offset 0 to 16, height 4 to 16, every chance 0 to
        // 1. A value outside these fails to decode.
        CODEC = RecordCodecBuilder.mapCodec(instance -> instance
                .group(
                        IntProviders.codec(0, 16).fieldOf("radius").forGetter(f -> ((FoliagePlacerAccessor)f).wover_getRadius()),
                        IntProviders.codec(0, 16).fieldOf("offset").forGetter(f -> ((FoliagePlacerAccessor)f).wover_getOffset()),
                        IntProviders.codec(4, 16).fieldOf("height").forGetter(f -> ((CherryFoliagePlacerAccessor)f).wover_getHeight()),
                        Codec.floatRange(0.0F, 1.0F).fieldOf("wide_bottom_layer_hole_chance").forGetter(f -> ((CherryFoliagePlacerAccessor)f).wover_getWideBottomLayerHoleChance()),
                        Codec.floatRange(0.0F, 1.0F).fieldOf("corner_hole_chance").forGetter(f -> ((CherryFoliagePlacerAccessor)f).wover_getCornerHoleChance()),
                        Codec.floatRange(0.0F, 1.0F).fieldOf("hanging_leaves_chance").forGetter(f -> ((CherryFoliagePlacerAccessor)f).wover_getHangingLeavesChance()),
                        Codec.floatRange(0.0F, 1.0F).fieldOf("hanging_leaves_extension_chance").forGetter(f -> ((CherryFoliagePlacerAccessor)f).wover_getHangingLeavesExtensionChance())
                )
                .apply(
                        instance,
                        (t1, t2, t3, t4, t5, t6, t7) -> new CherryFoliagePlacer(
                                t1,
                                t2,
                                t3,
                                t4,
                                t5,
                                t6,
                                t7
                        )
                )
        );
    }
}
