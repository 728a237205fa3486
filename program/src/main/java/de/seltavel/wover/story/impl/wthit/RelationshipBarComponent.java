package de.seltavel.wover.story.impl.wthit;

import de.seltavel.wover.story.api.RelationshipStage;
import de.seltavel.wover.story.impl.client.RelationshipBarMath;

import mcp.mobius.waila.api.ITooltipComponent;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;

import org.jetbrains.annotations.ApiStatus;

/**
 * The {@link ITooltipComponent} drawn by WTHIT for a hovered story NPC.
 * Renders a horizontal <em>relationship-value bar</em>: an outlined track
 * with a small vertical pointer at the position of the player's current
 * relationship value.
 * <p>
 * The track also draws tick marks at every non-{@link RelationshipStage#ABYSMAL}
 * stage's lower border, so the player can see where each stage starts.
 * If the current stage has an icon, it is drawn to the right of the bar.
 */
@Environment(EnvType.CLIENT)
@ApiStatus.Internal
final class RelationshipBarComponent implements ITooltipComponent {

    /** Width of the bar track, in pixels. */
    private static final int WIDTH = 48;
    /** Height of the tooltip row, in pixels. */
    private static final int HEIGHT = 9;
    /** Visible bar height in pixels. */
    private static final int BAR_HEIGHT = 5;
    /** Side length of the per-tier icon, in pixels. */
    private static final int ICON = 8;
    /** Visual padding between the bar's right edge and the icon's left edge. */
    private static final int ICON_GAP = 2;

    /** Width of the pointer marker. */
    private static final int POINTER_WIDTH = 3;

    /**
     * POINTER_BG equals BG_COLOR, and POINTER_FG equals BORDER_COLOR.
     */
    private static final int BG_COLOR = 0xff1c1812;
    private static final int BORDER_COLOR = 0xffe8e2d0;
    private static final int TICK_COLOR = 0xff6a634f;
    private static final int POINTER_BG = 0xff1c1812;
    private static final int POINTER_FG = 0xffe8e2d0;

    private final int value;
    private final RelationshipStage stage;

    RelationshipBarComponent(int value) {
        this.value = value;
        // The stage is fixed at construction, and both getWidth() and the icon depend on it.
        this.stage = RelationshipStage.of(value);
    }

    /**
     * With WIDTH 48 this gives 50 without an icon, or 50 + 2 + 8 = 60 with one.
     */
    @Override
    public int getWidth() {
        // Track plus its 1-px outline on both sides, plus the optional icon.
        return WIDTH + 2 + (stage.icon().isPresent() ? ICON_GAP + ICON : 0);
    }

    @Override
    public int getHeight() {
        return HEIGHT;
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, int x, int y, DeltaTracker delta) {
        // Centre the bar vertically in the row and inset it 1 px so the
        // outline stays inside the component.
        int trackY = y + (HEIGHT - BAR_HEIGHT) / 2;
        int trackX = x + 1;
        // With a row height of 9, trackY is y+2. The outline fill is one pixel larger on each
        // side, covering x..x+50 and y+1..y+8.
        graphics.fill(trackX - 1, trackY - 1, trackX + WIDTH + 1, trackY + BAR_HEIGHT + 1, BORDER_COLOR);
        // This must come after the outline fill: it overwrites the outline's interior, which
        // leaves only a 1-px border.
        graphics.fill(trackX, trackY, trackX + WIDTH, trackY + BAR_HEIGHT, BG_COLOR);

        // One tick at the lower border of each stage except the lowest.
        for (RelationshipStage s : RelationshipStage.values()) {
            if (s == RelationshipStage.ABYSMAL) continue;
            // Ticks are drawn after the background and before the pointer, so the pointer covers
            // any tick it overlaps.
            int tx = trackX + RelationshipBarMath.lowerBorder(s, WIDTH);
            graphics.fill(tx, trackY, tx + 1, trackY + BAR_HEIGHT, TICK_COLOR);
        }

        // Pointer spans the full row height, centred on the value's position.
        int px = trackX + RelationshipBarMath.x(value, WIDTH) - POINTER_WIDTH / 2;
        // POINTER_WIDTH / 2 is 1, so the 3-px pointer is centred on the value. Its backing is one
        // pixel wider on each side and is drawn first. The foreground is then inset by one row at
        // the top and bottom.
        graphics.fill(px - 1, y, px + POINTER_WIDTH + 1, y + HEIGHT, POINTER_BG);
        graphics.fill(px, y + 1, px + POINTER_WIDTH, y + HEIGHT - 1, POINTER_FG);

        // The icon starts at x+52, just past the right outline plus ICON_GAP. It ends at x+60,
        // matching getWidth(). The whole 8x8 texture is drawn.
        stage.icon().ifPresent(tier -> graphics.blit(
                RenderPipelines.GUI_TEXTURED,
                tier.texture(),
                trackX + WIDTH + 1 + ICON_GAP, y + 0,
                0.0F, 0.0F,
                ICON, ICON, ICON, ICON, ICON, ICON
        ));
    }

}
