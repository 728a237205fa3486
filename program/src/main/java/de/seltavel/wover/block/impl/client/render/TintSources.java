package de.seltavel.wover.block.impl.client.render;

import de.seltavel.wover.block.impl.classify.TintTrait;

import java.awt.Color;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * The tint sources a {@link TintTrait} describes: one colour, a gradient over an integer property,
 * or a palette cycled by position.
 */
@Environment(EnvType.CLIENT)
final class TintSources {
    private TintSources() {
    }

    static BlockTintSource constant(int color) {
        return state -> color;
    }

    /** From the gradient's first colour at its minimum to its last at {@code maxValue}; higher values keep the last. */
    static BlockTintSource gradient(TintTrait trait, Block block) {
        TintTrait.Gradient gradient = trait.gradient();
        IntegerProperty property = trait.gradientProperty(block);
        int span = Math.max(1, gradient.maxValue() - gradient.min());
        return state -> {
            float t = Math.clamp((state.getValue(property) - gradient.min()) / (float) span, 0.0F, 1.0F);
            return lerp(gradient.fromColor(), gradient.toColor(), t);
        };
    }

    /** A palette colour picked by the block's position, brought up to the palette's least saturation; its first colour away from the level. */
    static BlockTintSource palette(TintTrait.PaletteCycle palette) {
        List<Integer> colors = palette.colors().stream().map(c -> saturated(c, palette.minSaturation())).toList();
        return new BlockTintSource() {
            @Override
            public int color(BlockState state) {
                return colors.isEmpty() ? -1 : colors.getFirst();
            }

            @Override
            public int colorAt(BlockState state, BlockPos pos) {
                if (colors.isEmpty()) return -1;
                int index = switch (palette.mode()) {
                    case SUM_XYZ -> pos.getX() + pos.getY() + pos.getZ();
                    case HASH_XZ_PLUS_Y -> java.util.Objects.hash(pos.getX(), pos.getZ()) + pos.getY();
                };
                return colors.get(Math.floorMod(index, colors.size()));
            }
        };
    }

    private static int lerp(int from, int to, float t) {
        int out = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int a = from >>> shift & 0xFF;
            int b = to >>> shift & 0xFF;
            out |= Math.round(a + (b - a) * t) << shift;
        }
        return out;
    }

    private static int saturated(int argb, float minSaturation) {
        float[] hsb = Color.RGBtoHSB(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, null);
        if (hsb[1] >= minSaturation) return argb;
        return argb & 0xFF000000 | Color.HSBtoRGB(hsb[0], minSaturation, hsb[2]) & 0xFFFFFF;
    }
}
