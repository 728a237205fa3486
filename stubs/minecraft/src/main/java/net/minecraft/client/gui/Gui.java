// Stand-in for Minecraft (not served from Maven Central): the client's GUI: the open screen and the HUD switch.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    public final Hud hud = new Hud();
    private Screen screen;

    public Gui(Minecraft minecraft) {
    }

    public Screen screen() {
        return screen;
    }

    /** Replaces the open screen: the old one is told it was removed, the new one is laid out for the window. */
    public void setScreen(Screen screen) {
        Screen old = this.screen;
        this.screen = screen;
        if (old != null && old != screen) old.removed();
        if (screen != null) screen.init(Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT);
    }

    /** Whether the HUD is shown (F1 hides it). */
    public static class Hud {
        private boolean hidden;

        public boolean isHidden() {
            return hidden;
        }
    }
}
