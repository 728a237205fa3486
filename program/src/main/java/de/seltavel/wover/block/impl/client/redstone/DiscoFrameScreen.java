/*
 * Client screen that edits a list of frame states for a disco lamp or controller; each state runs
 * from 0 to colours. The upper grid shows one swatch per state. The lower grid shows up to 64
 * frame slots, plus a "+" slot for appending a frame. Pressing a swatch and releasing it on a
 * frame writes that state, and releasing it on the same swatch toggles a brush that paints while
 * dragging. Dragging a frame moves it, with shift to copy, and right-click deletes it. Done sends
 * the chase and wave only if they changed, and sends the frames only if they are valid and either
 * changed or belong to a block that does not follow. init computes the layout positions that the
 * hit tests and drawing read later.
 */
package de.seltavel.wover.block.impl.client.redstone;

import de.seltavel.wover.block.api.redstone.DiscoControllerBlock;
import de.seltavel.wover.block.api.redstone.DiscoControllerBlockEntity;
import de.seltavel.wover.block.api.redstone.DiscoFramesBlockEntity;
import de.seltavel.wover.block.api.redstone.DiscoLampBlock;
import de.seltavel.wover.block.api.redstone.DiscoLampBlockEntity;
import de.seltavel.wover.block.impl.redstone.SetDiscoControlsPayload;
import de.seltavel.wover.block.impl.redstone.SetDiscoFramesPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Edits the frames of a disco lamp or controller, and a controller's chase and wave, or a lamp's
 * offset.
 */
@Environment(EnvType.CLIENT)
public class DiscoFrameScreen extends Screen {
    /**
     * ICON is centred in CELL, leaving a (20 - 16) / 2 = 2 pixel margin on each side.
     */
    private static final int CELL = 20;
    private static final int ICON = 16;
    /**
     * Sixteen 20-pixel cells give the 320-pixel grid width that init centres.
     */
    private static final int PER_ROW = 16;
    /**
     * 64 frames fill 4 rows of 16, which is the 80-pixel frames area that bottom() assumes.
     */
    private static final int MAX_FRAMES = 64;
    private static final int MAX_CHASE = 63;

    private static final int PANEL = 0xE0101010;
    private static final int SLOT_USED = 0xFF4A4A4A;
    private static final int SLOT_FREE = 0xFF262626;
    private static final int SLOT_EDGE = 0xFF6E6E6E;
    private static final int SLOT_EDGE_FREE = 0xFF3C3C3C;
    private static final int SLOT_NEXT = 0xFF8A8A8A;
    private static final int HIGHLIGHT = 0xFFFFFFFF;
    private static final int PICKED = 0xFFFFD24A;
    private static final int TEXT = 0xFFFFFFFF;
    private static final int DIM = 0xFFB0B0B0;

    private final BlockPos pos;
    private final DiscoLampBlock block;
    private final boolean controller;
    private final boolean followsController;
    /**
     * The picker shows states 0 through colours, so it has colours + 1 swatches.
     */
    private final int colours;
    private final List<Integer> frames;
    /**
     * Whether the frames were touched. A lamp that follows its controller only sends frames when
     * this is set, so merely opening the screen does not break the link.
     */
    private boolean changed;
    /**
     * Holds the chase for a controller and the offset for a lamp; the same buttons edit both.
     */
    private int chase;
    private DiscoControllerBlock.Wave wave = DiscoControllerBlock.Wave.ROUND;
    private boolean controlsChanged;
    /**
     * Set only for a controller and null otherwise, which ring checks before relabelling it.
     */
    private Button roundButton;

    /**
     * A state being carried by the cursor, or -1 when nothing is held.
     * Holding one colour lets a whole run be painted in a single drag.
     */
    private int brush = -1;

    /**
     * The swatch state pressed with the left button, resolved on release; -1 when no swatch is
     * pressed.
     */
    private int dragState = -1;
    /**
     * Index of the frame being dragged. Its icon is hidden in the grid and drawn at the cursor
     * instead.
     */
    private int dragFrame = -1;
    /**
     * True from a left press that painted with the brush until release. While true, each drag
     * event and each rendered frame paints the slot under the cursor.
     */
    private boolean painting;

    /**
     * Last cursor position seen by rendering. The click handlers use it instead of the event's own
     * coordinates.
     */
    private int mouseX = -1;
    private int mouseY = -1;

    private int left;
    private int pickerTop;
    private int framesTop;

    public DiscoFrameScreen(
        BlockPos pos,
        BlockState state,
        @Nullable DiscoFramesBlockEntity entity
    ) {
        super(state.getBlock().getName());
        this.pos = pos;
        this.block = (DiscoLampBlock) state.getBlock();
        // Whether the screen edits a controller is decided by the block's class alone.
        this.controller = block instanceof DiscoControllerBlock;
        this.colours = block.settings().colours();
        // A lamp counts as following when its entity is missing or has no own frames. A controller
        // never follows.
        this.followsController = !controller
            && !(entity instanceof DiscoLampBlockEntity lamp && lamp.hasOwnFrames());

        // With no entity or no stored frames, the list is seeded from coloursInOrder(state). It is
        // copied into a new ArrayList so edits stay local until saved.
        this.frames = new ArrayList<>(entity == null || entity.frames().isEmpty()
            ? DiscoFramesBlockEntity.coloursInOrder(state)
            : entity.frames());

        // Without an entity, chase stays 0 and wave stays ROUND.
        if (entity instanceof DiscoControllerBlockEntity controls) {
            this.chase = controls.chase();
            this.wave = controls.wave();
        } else if (entity instanceof DiscoLampBlockEntity lamp) {
            this.chase = lamp.offset();
        }
    }

    private Component waveLabel() {
        return Component.translatable("wover.disco.wave." + wave.getSerializedName());
    }

    /**
     * Opens the editor for the given lamp or controller.
     */
    public static void open(BlockPos pos, BlockState state, @Nullable DiscoFramesBlockEntity entity) {
        Minecraft.getInstance().setScreenAndShow(new DiscoFrameScreen(pos, state, entity));
    }

    private int pickerRows() {
        // Rounds (colours + 1) / 16 up. For example, colours 16 gives 17 swatches, and (17 + 15) /
        // 16 = 2 rows.
        return (colours + 1 + PER_ROW - 1) / PER_ROW;
    }

    private int bottom() {
        return framesTop + 80;
    }

    @Override
    protected void init() {
        int width = 16 * CELL;
        this.left = (this.width - width) / 2;

        /* budget for the title, both grids with their headings and the button rows. */
        int height = 30 + pickerRows() * CELL + 24 + 80 + 60;

        /* leave a gap at the top for the title above the state picker. */
        this.pickerTop = Math.max(32, (this.height - height) / 2 + 30);
        // For example, with a 300-pixel screen and 2 picker rows the budget is 234, so pickerTop =
        // max(32, 33 + 30) = 63. framesTop is then 63 + 40 + 24 = 127, bottom() is 207, and the
        // first button row sits at 219.
        this.framesTop = pickerTop + pickerRows() * CELL + 24;

        int buttons = bottom() + 12;

        // Both buttons go through setChase, which clamps the value.
        addRenderableWidget(Button.builder(Component.literal("-"), b -> setChase(chase - 1))
            .bounds(left + 70, buttons, 20, 20).build());
        addRenderableWidget(Button.builder(Component.literal("+"), b -> setChase(chase + 1))
            .bounds(left + 112, buttons, 20, 20).build());

        if (controller) {
            roundButton = addRenderableWidget(Button.builder(waveLabel(), b -> {
                DiscoControllerBlock.Wave[] waves = DiscoControllerBlock.Wave.values();
                // Steps to the next enum constant and wraps to the first after the last.
                wave = waves[(wave.ordinal() + 1) % waves.length];
                controlsChanged = true;
                b.setMessage(waveLabel());
            }).bounds(left + 138, buttons, 100, 20).build());

            addRenderableWidget(Button.builder(Component.translatable("wover.disco.ring"), b -> ring())
                .bounds(left + 244, buttons, 76, 20).build());
        }

        buttons += 24;
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), b -> onClose())
            .bounds(this.width / 2 - 154, buttons, 100, 20).build());

        // Clear leaves a single 0 frame rather than an empty list, matching the rule that at least
        // one frame remains.
        addRenderableWidget(Button.builder(Component.translatable("wover.disco.clear"), b -> {
                frames.clear();
                frames.add(0);
                changed = true;
            })
            .bounds(this.width / 2 - 50, buttons, 100, 20).build());

        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> save())
            .bounds(this.width / 2 + 54, buttons, 100, 20).build());

        // Shown only for a lamp with its own frames. It sends an empty frame list and closes
        // without save, so chase changes are not sent.
        if (!controller && !followsController) {
            addRenderableWidget(Button.builder(Component.translatable("wover.disco.follow"), b -> {
                    ClientPlayNetworking.send(new SetDiscoFramesPayload(pos, List.of()));
                    onClose();
                })
                .bounds(this.width / 2 - 154, buttons + 24, 308, 20).build());
        }
    }

    private String[] speed() {
        // Returns the controller's fps, the fps scaled by the best neighbour signal over 15, and
        // that signal. For example, fps 10 and signal 6 give "10.0", "4.0" and "6". For a lamp,
        // fps is 0. Locale.ROOT keeps the decimal point fixed.
        float fps = block instanceof DiscoControllerBlock c ? c.controls().fps() : 0f;
        int signal = minecraft.level == null ? 0 : minecraft.level.getBestNeighborSignal(pos);
        return new String[]{
            String.format(Locale.ROOT, "%.1f", fps),
            String.format(Locale.ROOT, "%.1f", fps * signal / 15f),
            Integer.toString(signal)
        };
    }

    private void setChase(int value) {
        // Clamps to the range 0 to 63, so pressing - at 0 stays at 0.
        chase = Math.max(0, Math.min(MAX_CHASE, value));
        controlsChanged = true;
    }

    /**
     * One lead colour and the rest off.
     */
    private void ring() {
        frames.clear();
        // The lead frame is the held brush when it is above 0, otherwise state 1. Five 0 frames
        // follow, six frames in all.
        frames.add(brush > 0 ? brush : 1);
        for (int i = 0; i < 5; i++) {
            frames.add(0);
        }

        changed = true;
        chase = 1;
        wave = DiscoControllerBlock.Wave.ROUND;
        controlsChanged = true;
        if (roundButton != null) roundButton.setMessage(waveLabel());
    }

    private void save() {
        if (controlsChanged) {
            ClientPlayNetworking.send(new SetDiscoControlsPayload(pos, chase, wave));
        }

        // Frames are sent when touched, or when the screen is for a controller or a lamp with own
        // frames, and only if validFrames accepts them. List.copyOf gives the payload a fixed
        // snapshot.
        if ((changed || !followsController) && DiscoFramesBlockEntity.validFrames(frames, colours)) {
            ClientPlayNetworking.send(new SetDiscoFramesPayload(pos, List.copyOf(frames)));
        }
        onClose();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private int pickerX(int i) {
        // Both grids use the same layout: index 17 lands in column 1 of row 1.
        return left + (i % PER_ROW) * CELL;
    }

    private int pickerY(int i) {
        return pickerTop + (i / PER_ROW) * CELL;
    }

    private int frameX(int slot) {
        return left + (slot % PER_ROW) * CELL;
    }

    private int frameY(int slot) {
        return framesTop + (slot / PER_ROW) * CELL;
    }

    private int stateAt(int mx, int my) {
        // Scans every swatch and returns -1 when none is under the cursor.
        for (int i = 0; i <= colours; i++) {
            if (inside(mx, my, pickerX(i), pickerY(i))) {
                return i;
            }
        }
        return -1;
    }

    private int frameAt(int mx, int my) {
        // Covers the used slots plus the append slot at frames.size(), capped at index 63, so a
        // full list of 64 has no append slot.
        for (int slot = 0, last = Math.min(frames.size(), MAX_FRAMES - 1); slot <= last; slot++) {
            if (inside(mx, my, frameX(slot), frameY(slot))) {
                return slot;
            }
        }
        return -1;
    }

    private static boolean inside(int mx, int my, int x, int y) {
        return mx >= x && mx < x + CELL && my >= y && my < y + CELL;
    }

    private void put(int slot, int value) {
        // A -1 from frameAt or an unset brush is ignored here.
        if (slot < 0 || value < 0) return;
        if (slot < frames.size()) {
            frames.set(slot, value);
        } else if (frames.size() < MAX_FRAMES) {
            frames.add(value);
        } else {
            return;
        }
        changed = true;
    }

    private void move(int from, int to, boolean copy) {
        if (from < 0 || from >= frames.size() || to < 0) return;
        int value = frames.get(from);

        changed = true;
        // Copying inserts a duplicate at the target, but when the list is full it overwrites the
        // target through put instead.
        if (copy) {
            if (frames.size() >= MAX_FRAMES) {
                put(to, value);
            } else {
                frames.add(Math.min(to, frames.size()), value);
            }
        } else {
            // Removing first shifts later indexes. For example, moving index 0 of [a, b, c] to 2
            // removes a to give [b, c], then inserts at min(2, 2) = 2, giving [b, c, a].
            frames.remove(from);
            frames.add(Math.min(to, frames.size()), value);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubleClick) {
        // Widgets get the click first.
        if (super.mouseClicked(click, doubleClick)) return true;
        int state = stateAt(mouseX, mouseY);
        int slot = frameAt(mouseX, mouseY);

        // The right button deletes the frame under the cursor but never the last one, so at least
        // one frame always remains.
        if (click.button() == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
            if (slot >= 0 && slot < frames.size() && frames.size() > 1) {
                frames.remove(slot);
                // Keeps dragFrame on the same frame after later ones shift down. Deleting the
                // dragged frame cancels the drag.
                if (slot < dragFrame) dragFrame--;
                else if (slot == dragFrame) dragFrame = -1;
                changed = true;
            }
            return true;
        }
        // Only the left button picks, paints or drags. Other buttons are consumed with no effect.
        if (click.button() != GLFW.GLFW_MOUSE_BUTTON_LEFT) return true;

        // A swatch starts a state drag. With a brush held, a frame slot is painted and painting
        // begins. Without a brush, a used slot starts a frame drag. A click anywhere else drops
        // the brush.
        if (state >= 0) {
            dragState = state;
        } else if (slot >= 0) {
            if (brush >= 0) {
                put(slot, brush);
                painting = true;
            } else if (slot < frames.size()) {
                dragFrame = slot;
            }
        } else {
            brush = -1;
        }
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent click, double dx, double dy) {
        // Painting happens here as well as in rendering, so slots passed between frames are also
        // caught.
        if (painting) put(frameAt(mouseX, mouseY), brush);
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        super.mouseReleased(click);
        int slot = frameAt(mouseX, mouseY);

        if (dragState >= 0) {
            if (slot >= 0) {
                // Dropping on the append slot adds the state as a new frame.
                put(slot, dragState);
            } else if (stateAt(mouseX, mouseY) == dragState) {
                // click a swatch to hold that colour, or let it go
                brush = brush == dragState ? -1 : dragState;
            }
            dragState = -1;
        } else if (dragFrame >= 0) {
            if (slot >= 0 && slot != dragFrame) {
                // Dropping on the append slot moves or copies the frame to the end.
                move(dragFrame, slot, click.hasShiftDown());
            }
            dragFrame = -1;
        }

        painting = false;
        return true;
    }

    private TextureAtlasSprite spriteOf(int state) {
        // Maps a frame state to the block state that block.showing gives, and uses that state's
        // particle sprite as the icon.
        BlockState shown = block.showing(state);
        return minecraft.getModelManager().getBlockStateModelSet()
            .getParticleMaterial(shown).sprite();
    }

    private void icon(GuiGraphicsExtractor graphics, int state, int x, int y) {
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, spriteOf(state),
            x + (CELL - ICON) / 2, y + (CELL - ICON) / 2, ICON, ICON);
        // State 0 is marked with an "x" over its sprite.
        if (state == 0) {
            graphics.text(font, "x", x + CELL - 7, y + CELL - 10, TEXT);
        }
    }

    private static void slot(GuiGraphicsExtractor graphics, int x, int y, int fill, int edge) {
        // The edge colour is filled 1 pixel in and the fill colour 2 pixels in, leaving a 1-pixel
        // border.
        graphics.fill(x + 1, y + 1, x + CELL - 1, y + CELL - 1, edge);
        graphics.fill(x + 2, y + 2, x + CELL - 2, y + CELL - 2, fill);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mx, int my, float partialTick) {
        super.extractBackground(graphics, mx, my, partialTick);
        // The panel reaches 8 pixels past the grid sides and 34 above the picker, enough for the
        // title drawn at pickerTop - 30. It ends 6 pixels below the frames grid, so the buttons
        // sit outside it.
        graphics.fill(left - 8, pickerTop - 34, left + 16 * CELL + 8, bottom() + 6, PANEL);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mx, int my, float partialTick) {
        mouseX = mx;
        mouseY = my;
        // Painting continues on every render even when no drag events arrive.
        if (painting) put(frameAt(mx, my), brush);
        super.extractRenderState(graphics, mx, my, partialTick);

        graphics.centeredText(font, title, width / 2, pickerTop - 30, TEXT);
        graphics.text(font,
            Component.translatable(brush >= 0 ? "wover.disco.painting" : "wover.disco.states"),
            left, pickerTop - 12, brush >= 0 ? PICKED : DIM);

        for (int i = 0; i <= colours; i++) {
            int x = pickerX(i);
            int y = pickerY(i);
            slot(graphics, x, y, SLOT_USED, SLOT_EDGE);
            icon(graphics, i, x, y);
            // The brush outline takes priority over the hover outline.
            if (i == brush) {
                graphics.outline(x, y, CELL, CELL, PICKED);
            } else if (inside(mx, my, x, y)) {
                graphics.outline(x, y, CELL, CELL, HIGHLIGHT);
            }
        }

        /* an untouched lamp that follows its controller says so instead of counting frames. */
        Component heading = (followsController && !changed)
            ? Component.translatable("wover.disco.follows")
            : controller
            ? Component.translatable("wover.disco.frames",
                frames.size(), MAX_FRAMES,
                speed()[0], speed()[1], speed()[2])
            : Component.translatable("wover.disco.lamp_frames",
                frames.size(), MAX_FRAMES);
        graphics.text(font, heading, left, framesTop - 12, DIM);

        for (int slot = 0; slot < MAX_FRAMES; slot++) {
            int x = frameX(slot);
            int y = frameY(slot);
            // Slots below frames.size() are used. The slot at frames.size() is the append slot,
            // drawn with a brighter edge and "+". All later slots are drawn as free.
            boolean used = slot < frames.size();
            slot(graphics, x, y,
                used ? SLOT_USED : SLOT_FREE,
                used ? SLOT_EDGE : slot == frames.size() ? SLOT_NEXT : SLOT_EDGE_FREE);

            if (used && slot != dragFrame) {
                icon(graphics, frames.get(slot), x, y);
            }
            if (slot == frames.size()) {
                graphics.centeredText(font, "+", x + CELL / 2, y + 6, SLOT_NEXT);
            }
            // Hover outlines cover only the slots frameAt can return.
            if (slot <= frames.size() && inside(mx, my, x, y)) {
                graphics.outline(x, y, CELL, CELL, HIGHLIGHT);
            }
        }

        graphics.text(font,
            Component.translatable(controller ? "wover.disco.chase" : "wover.disco.offset", chase),
            left, bottom() + 18, DIM);

        // A dragged swatch icon follows the cursor only once it leaves its own swatch.
        if (dragState >= 0 && stateAt(mx, my) != dragState) {
            icon(graphics, dragState, mx - CELL / 2, my - CELL / 2);
        }
        if (dragFrame >= 0) {
            icon(graphics, frames.get(dragFrame), mx - CELL / 2, my - CELL / 2);
        }
    }
}
