package de.seltavel.wover.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.terraformersmc.modmenu.api.ModMenuApi;

import de.seltavel.wover.screens.impl.MainMenu;
import de.seltavel.wover.story.impl.StoryConfig;
import de.seltavel.wover.story.impl.client.StoryClientConfig;
import de.seltavel.wunderlib.loader.api.WunderLoader;
import de.seltavel.wunderlib.loader.api.client.ConfigScreens;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

@Tag("client-side")
class ConfigScreenTest {
    @Test
    void mainMenuOpensBeforeAWorldWithTheClientAndStoryOptionsChangesThemAndReturnsToItsParent() throws Exception {
        // The client has started; no world is joined, so no server has read the story config yet.
        Minecraft client = ClientRun.started();
        Screen mods = new Screen(Component.literal("Mods")) {
        };
        client.gui.setScreen(mods);

        // WoverClient registered MainMenu as wover's config screen; Escape returns to the mod list.
        client.gui.setScreen(ConfigScreens.create("wover", mods).orElseThrow());
        assertInstanceOf(MainMenu.class, client.gui.screen());
        client.pressKey(256);
        assertSame(mods, client.gui.screen());

        // The "modmenu" entry point's factory builds it over the screen it is opened from; an option flips, Done saves and goes back.
        ModMenuApi modMenu = FabricLoaderImpl.INSTANCE.getEntrypoints("modmenu", ModMenuApi.class).getFirst();
        client.gui.setScreen(modMenu.getModConfigScreenFactory().create(mods));
        click(client, "Relationship popups: true");
        assertFalse(StoryClientConfig.get().showRelationshipPopups());
        click(client, "Speech bubble size: 1.0");
        assertEquals(1.25f, StoryClientConfig.get().speechBubbleScale(), 1e-6);
        click(client, "Placement hints: true");
        click(client, "Relationship popup on meeting: false");
        click(client, "gui.done");
        assertSame(mods, client.gui.screen());
        Path config = WunderLoader.getConfigDir().resolve("wover");
        assertTrue(Files.readString(config.resolve("story_client.json")).contains("\"show_relationship_popups\": false"));
        assertTrue(Files.readString(config.resolve("client.json")).contains("\"survives_on_hint\": false"));
        assertTrue(Files.readString(config.resolve("story.json")).contains("\"relationship_popup_on_meeting\": true"));

        // The world's server reads the story config again, which takes the place of the one read at the start.
        ClientRun.client();
        assertTrue(StoryConfig.settings().popupOnMeeting());
        client.gui.setScreen(new MainMenu(mods));
        assertEquals(1, client.gui.screen().children().stream().filter(b -> b instanceof Button button
                && button.getMessage().getString().startsWith("Relationship popup on meeting")).count());
    }

    private static void click(Minecraft client, String label) {
        Button button = client.gui.screen().children().stream().filter(Button.class::isInstance).map(Button.class::cast)
                .filter(b -> b.getMessage().getString().equals(label)).findFirst().orElseThrow();
        client.gui.screen().mouseClicked(new MouseButtonEvent(button.getX() + 1, button.getY() + 1, 0, 0), false);
    }
}
