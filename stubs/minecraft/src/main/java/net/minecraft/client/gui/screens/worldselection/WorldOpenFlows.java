// Stand-in for Minecraft (not served from Maven Central): the client's flows that create or open a singleplayer world. The
// stand-in client joins its integrated server directly (Minecraft.joinWorld); these flows are not run.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.Minecraft;

public class WorldOpenFlows {
    private final Minecraft minecraft;

    public WorldOpenFlows(Minecraft minecraft) {
        this.minecraft = minecraft;
    }
}
