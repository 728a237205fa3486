/*
 * Checks the screen shown for packs that cannot load. It opens over a running client with one
 * offending pack and renders a frame, then looks for the packs-folder path among the drawn texts
 * and checks that it sits at a centred x. Next it clicks the first two buttons in child order and
 * presses key 256. The first button should open the folder, and the second button and the key
 * should each call the back action once.
 */
package de.seltavel.wover.block.impl.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.Blaze3D;

import de.seltavel.wover.block.impl.packs.WorldPackCheck;
import de.seltavel.wover.block.impl.packs.WoverPacks;
import de.seltavel.wover.client.ClientRun;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

class WorldPackScreenTest {
    @Test
    void listsTheOffendingPacksOpensTheFolderAndGoesBack() {
        Minecraft client = ClientRun.client();
        AtomicInteger back = new AtomicInteger();
        WorldPackCheck.Offender offender = new WorldPackCheck.Offender("file/trees", "Trees",
                List.of(Identifier.parse("trees:oak"), Identifier.parse("trees:ash")), List.of());
        // The back action is the counter's incrementAndGet, so each call of it raises back by one
        // and the test can count the calls at the end.
        client.gui.setScreen(new WorldPackScreen(List.of(offender), back::incrementAndGet));

        GuiGraphicsExtractor frame = client.renderFrame(0, 0);
        String folder = WoverPacks.folder().toAbsolutePath().normalize().toString();
        // The folder line is one of the message's lines, centred in the screen.
        var line = frame.texts.stream().filter(t -> t.text().equals(folder)).findFirst().orElseThrow();
        // Centring takes each character as 6 units wide. For example, a 20-character path is 120
        // wide, so x is expected at (GUI_WIDTH - 120) / 2, with one unit allowed for rounding.
        assertEquals((Minecraft.GUI_WIDTH - folder.length() * 6) / 2, line.x(), 1);

        List<Button> buttons = client.gui.screen().children().stream().filter(Button.class::isInstance).map(Button.class::cast).toList();
        // Buttons are taken in child order, so the test relies on the folder button coming first
        // and the back button second.
        click(client, buttons.get(0));
        assertTrue(Blaze3D.OPENED.contains(WoverPacks.folder().toAbsolutePath().normalize()));
        click(client, buttons.get(1));
        client.pressKey(256);
        // One call comes from the second button and one from key 256 (Escape), which makes two.
        assertEquals(2, back.get());
    }

    private static void click(Minecraft client, Button button) {
        client.gui.screen().mouseClicked(new MouseButtonEvent(button.getX() + 1, button.getY() + 1, 0, 0), false);
    }
}
