/*
 * At the start of the game's sheep colour choice, sheep in biomes tagged for colorful sheep get a
 * uniformly random colour from a fixed palette and the original logic is skipped. Sheep in other
 * biomes fall through to the original choice unchanged.
 */
package de.seltavel.wover.villager.mixin;

import de.seltavel.wover.tag.api.predefined.CommonBiomeTags;

import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.animal.sheep.SheepColorSpawnRules;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SheepColorSpawnRules.class)
public class SheepColorSpawnRulesMixin {
    /**
     * Eleven dyes, leaving out white, black, brown and both grays.
     */
    @Unique
    private static final DyeColor[] wover_COLORFUL = {
            DyeColor.ORANGE, DyeColor.MAGENTA, DyeColor.LIGHT_BLUE, DyeColor.YELLOW,
            DyeColor.LIME, DyeColor.PINK, DyeColor.CYAN, DyeColor.PURPLE,
            DyeColor.BLUE, DyeColor.GREEN, DyeColor.RED
    };

    @Inject(
            method = "getSheepColor",
            at = @At("HEAD"),
            cancellable = true
    )
    private static void wover_colorfulSheep(
            Holder<Biome> biome,
            RandomSource random,
            CallbackInfoReturnable<DyeColor> cir
    ) {
        if (biome.is(CommonBiomeTags.SPAWNS_COLORFUL_SHEEP)) {
            // nextInt(11) gives 0 to 10, so each palette colour is equally likely. Setting the
            // return value cancels the original method.
            cir.setReturnValue(wover_COLORFUL[random.nextInt(wover_COLORFUL.length)]);
        }
    }
}
