package de.seltavel.wover.story.impl.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.ApiStatus;

/**
 * A nine-slice sprite - corners drawn at natural size, the edges and centre
 * tiled - the way GUI panels grow without blurring.
 */
@Environment(EnvType.CLIENT)
@ApiStatus.Internal
public record NineSliceTexture(
        Identifier texture,
        int width,
        int height,
        int left,
        int top,
        int right,
        int bottom
) {
    public void draw(GuiGraphicsExtractor graphics, int x, int y, int w, int h) {
        // blit is given the far corner (px+pw, py+ph), not a size.
        this.patches(x, y, w, h, (px, py, pw, ph, u0, u1, v0, v1) -> graphics.blit(
                this.texture,
                px,
                py,
                px + pw,
                py + ph,
                u0,
                u1,
                v0,
                v1
        ));
    }

    @FunctionalInterface
    public interface PatchConsumer {
        void patch(int x, int y, int width, int height, float u0, float u1, float v0, float v1);
    }

    /**
     * Emits the drawn patches as UV-mapped quads - the draw math exactly
     * as {@link #draw}, without speaking the graphics API, so it is testable
     * against any consumer.
     */
    public void patches(int x, int y, int w, int h, PatchConsumer consumer) {
        // Corners are capped so they never overlap on a narrow target: the left corner takes at
        // most half, and the right corner takes what is left. For example, left=right=4 and w=6
        // give l=3, r=3 and a middle of 0.
        int l = Math.min(this.left, w / 2);
        int r = Math.min(this.right, w - l);
        int t = Math.min(this.top, h / 2);
        int b = Math.min(this.bottom, h - t);
        // The middle source cell; if left+right reaches the texture width, this is zero or less
        // and the middle column draws nothing.
        int innerSrcW = this.width - this.left - this.right;
        int innerSrcH = this.height - this.top - this.bottom;

        // dest x / dest w / src x / src w, and the same for y
        int[][] cols = {
                {x, l, 0, l},
                {x + l, w - l - r, this.left, innerSrcW},
                {x + w - r, r, this.width - r, r}
        };
        int[][] rows = {
                {y, t, 0, t},
                {y + t, h - t - b, this.top, innerSrcH},
                {y + h - b, b, this.height - b, b}
        };
        for (int[] col : cols) {
            for (int[] row : rows) {
                this.tile(consumer, col[0], row[0], col[1], row[1], col[2], row[2], col[3], row[3]);
            }
        }
    }

    /**
     * Fills one nine-slice region by REPEATING its source cell at natural size
     * instead of stretching it. The last row and column are clipped to the
     * region, both in the drawn quads and in the UVs (the source it covers is
     * the source it draws). Empty regions or cells draw nothing.
     */
    private void tile(PatchConsumer consumer, int dx, int dy, int dw, int dh, int sx, int sy, int sw, int sh) {
        // Zero or negative sizes come from clamped corners or a degenerate inner cell; skipping
        // them also keeps the loops below from running forever on sw or sh of 0.
        if (dw <= 0 || dh <= 0 || sw <= 0 || sh <= 0) {
            return;
        }
        for (int oy = 0; oy < dh; oy += sh) {
            int ph = Math.min(sh, dh - oy);
            for (int ox = 0; ox < dw; ox += sw) {
                int pw = Math.min(sw, dw - ox);
                // UVs are normalised by texture size, and the end uses the clipped pw/ph. For
                // example, width 16, sx=4 and pw=3 give u0=0.25 and u1=0.4375.
                consumer.patch(dx + ox, dy + oy, pw, ph,
                        sx / (float) this.width, (sx + pw) / (float) this.width,
                        sy / (float) this.height, (sy + ph) / (float) this.height
                );
            }
        }
    }
}
