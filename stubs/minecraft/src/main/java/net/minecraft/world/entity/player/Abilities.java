// Stand-in for Minecraft (not served from Maven Central): what a player may do.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean invulnerable;
    public boolean instabuild;
}
