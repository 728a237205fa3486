// Stand-in for Minecraft (not served from Maven Central): a client particle: a place, a speed and a lifetime in ticks. The stand-in
// client makes none (nothing spawns them); ticking moves and ages one.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public abstract class Particle {
    protected final ClientLevel level;
    protected double x;
    protected double y;
    protected double z;
    protected double yd;
    protected int lifetime = 20;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
