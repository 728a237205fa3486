package de.seltavel.wover.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.terraformersmc.modmenu.api.ModMenuApi;

import de.seltavel.wover.screens.impl.MainMenu;
import de.seltavel.wunderlib.loader.api.client.ConfigScreens;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

class ConfigScreenTest {
    @Test
    void mainMenuOpensFromWoverClientsRegistrationAndFromModMenuAndReturnsToItsParent() {
        Minecraft client = ClientRun.client();
        Screen mods = new Screen(Component.literal("Mods")) {
        };
        client.gui.setScreen(mods);

        // WoverClient registered MainMenu as wover's config screen; Escape returns to the mod list.
        client.gui.setScreen(ConfigScreens.create("wover", mods).orElseThrow());
        assertInstanceOf(MainMenu.class, client.gui.screen());
        client.pressKey(256);
        assertSame(mods, client.gui.screen());

        // The "modmenu" entry point's factory builds it over the screen it is opened from; Done goes back there.
        ModMenuApi modMenu = FabricLoaderImpl.INSTANCE.getEntrypoints("modmenu", ModMenuApi.class).getFirst();
        client.gui.setScreen(modMenu.getModConfigScreenFactory().create(mods));
        Button done = (Button) client.gui.screen().children().getLast();
        client.gui.screen().mouseClicked(new MouseButtonEvent(done.getX() + 1, done.getY() + 1, 0, 0), false);
        assertSame(mods, client.gui.screen());
    }
}
