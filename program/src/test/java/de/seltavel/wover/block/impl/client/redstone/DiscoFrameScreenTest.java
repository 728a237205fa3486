/*
 * Drives the disco lamp editor the way a player does: openEditor places a newly built lamp and
 * uses it. press clicks a button found by its label, and click renders a frame and then sends a
 * press and a release at a point. The positions of the "x" marks drawn in a rendered frame give
 * the swatch and frame cells, and other cells are reached by 20-pixel steps from them. After
 * "gui.done" and one tick, the lamp's block entity on the server holds the edit.
 */
package de.seltavel.wover.block.impl.client.redstone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import de.seltavel.wover.block.api.redstone.DiscoLampBlock;
import de.seltavel.wover.block.api.redstone.DiscoLampBlockEntity;
import de.seltavel.wover.client.ClientRun;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class DiscoFrameScreenTest {
    @Test
    void usingALampOpensTheEditorWhoseFramesAndOffsetReachTheLamp() {
        Minecraft client = ClientRun.client();
        ServerLevel level = ClientRun.server.overworld();
        BlockPos pos = new BlockPos(2, 64, 0);
        openEditor(client, "lamp", pos);
        DiscoFrameScreen screen = assertInstanceOf(DiscoFrameScreen.class, client.gui.screen());
        // Two "+" presses before Clear; the end asserts an offset of 2.
        press(client, "+");
        press(client, "+");
        press(client, "Clear");
        // The "x" marks state 0: first on its swatch, then on the one frame left. Cells are 20 pixels.
        List<GuiGraphicsExtractor.DrawnText> marks = client.renderFrame(0, 0).texts.stream().filter(t -> t.text().equals("x")).toList();
        GuiGraphicsExtractor.DrawnText swatch = marks.get(0);
        GuiGraphicsExtractor.DrawnText frame = marks.get(1);
        // The left button takes state 2 as the brush and paints it into the next slot; the right button deletes the first frame.
        click(client, swatch.x() + 40, swatch.y(), GLFW.GLFW_MOUSE_BUTTON_LEFT);
        // One cell right of the first frame is the second slot, so the frames become [0, 2].
        click(client, frame.x() + 20, frame.y(), GLFW.GLFW_MOUSE_BUTTON_LEFT);
        // Deleting the first frame leaves [2].
        click(client, frame.x(), frame.y(), GLFW.GLFW_MOUSE_BUTTON_RIGHT);
        press(client, "gui.done");
        // One tick lets the server take in what Done sent before the block entity is read.
        ClientRun.tick();

        DiscoLampBlockEntity entity = assertInstanceOf(DiscoLampBlockEntity.class, level.getBlockEntity(pos));
        assertEquals(List.of(2), entity.frames());
        assertEquals(2, entity.offset());
        // Done also closes the editor.
        assertEquals(null, client.gui.screen());
    }

    @Test
    void deletingTheFrameBeingDraggedLetsItGo() {
        Minecraft client = ClientRun.client();
        ServerLevel level = ClientRun.server.overworld();
        // A different position and name keep this lamp apart from the first test's lamp on the
        // shared server.
        BlockPos pos = new BlockPos(2, 64, 2);
        openEditor(client, "dragged_lamp", pos);
        press(client, "Clear");
        List<GuiGraphicsExtractor.DrawnText> marks = client.renderFrame(0, 0).texts.stream().filter(t -> t.text().equals("x")).toList();
        GuiGraphicsExtractor.DrawnText swatch = marks.get(0);
        GuiGraphicsExtractor.DrawnText frame = marks.get(1);
        // state 0 painted into the second slot, then the brush let go
        click(client, swatch.x(), swatch.y(), GLFW.GLFW_MOUSE_BUTTON_LEFT);
        // Painting state 0 into the second slot gives the frames [0, 0].
        click(client, frame.x() + 20, frame.y(), GLFW.GLFW_MOUSE_BUTTON_LEFT);
        click(client, swatch.x(), swatch.y(), GLFW.GLFW_MOUSE_BUTTON_LEFT);
        // the left button holds the second frame while the right one deletes it; the next frame draws the frames left
        client.renderFrame(frame.x() + 20, frame.y());
        // A press without a release holds the second frame as being dragged.
        client.gui.screen().mouseClicked(new MouseButtonEvent(frame.x() + 20, frame.y(), GLFW.GLFW_MOUSE_BUTTON_LEFT, 0), false);
        client.gui.screen().mouseClicked(new MouseButtonEvent(frame.x() + 20, frame.y(), GLFW.GLFW_MOUSE_BUTTON_RIGHT, 0), false);
        // This frame is drawn after the held frame is gone, which is the case under test.
        client.renderFrame(frame.x() + 20, frame.y());
        client.gui.screen().mouseReleased(new MouseButtonEvent(frame.x() + 20, frame.y(), GLFW.GLFW_MOUSE_BUTTON_RIGHT, 0));
        press(client, "gui.done");
        ClientRun.tick();

        // Only the first 0 is left, so the dragged frame was deleted and not put back.
        assertEquals(List.of(0), assertInstanceOf(DiscoLampBlockEntity.class, level.getBlockEntity(pos)).frames());
    }

    /** Places a lamp of the given name at the position and uses it, which opens its editor. */
    private static void openEditor(Minecraft client, String name, BlockPos pos) {
        // The lamp is built in place under the discotest namespace, not looked up in the registry;
        // each test gives its own name.
        DiscoLampBlock lamp = DiscoLampBlock.create(BlockBehaviour.Properties.of().setId(
                ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("discotest", name))),
                new DiscoLampBlock.Settings(4, ResourceKey.create(Registries.NOISE, Identifier.withDefaultNamespace("gravel")), 1.0F, 1.0F, 8));
        ClientRun.server.overworld().setBlock(pos, lamp.defaultBlockState(), 3);
        // The player stands beside both test positions before using the lamp.
        ClientRun.player.snapTo(0.5, 64, 0.5, 0, 0);
        // One tick runs between placing the lamp and using it.
        ClientRun.tick();
        client.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    /** A press and release at a point of the screen, as the game's mouse gives them after a frame. */
    private static void click(Minecraft client, int x, int y, int button) {
        // A frame is rendered first, so the screen sees the mouse at the point before it gets the
        // events.
        client.renderFrame(x, y);
        client.gui.screen().mouseClicked(new MouseButtonEvent(x, y, button, 0), false);
        client.gui.screen().mouseReleased(new MouseButtonEvent(x, y, button, 0));
    }

    private static void press(Minecraft client, String label) {
        // Takes the first button whose shown text equals the label exactly; orElseThrow fails the
        // test when none matches.
        Button button = client.gui.screen().children().stream().filter(Button.class::isInstance).map(Button.class::cast)
                .filter(b -> b.getMessage().getString().equals(label))
                .findFirst().orElseThrow();
        // A left press one pixel inside the button's corner, with no release sent.
        client.gui.screen().mouseClicked(new MouseButtonEvent(button.getX() + 1, button.getY() + 1, 0, 0), false);
    }
}
