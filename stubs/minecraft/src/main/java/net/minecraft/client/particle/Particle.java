// Stand-in for Minecraft (not served from Maven Central): a client particle: a place, a speed and a lifetime in ticks. The stand-in
// client makes none (nothing spawns them); ticking moves and ages one.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public abstract class Particle {
    protected double yd;
    protected int lifetime = 20;

    protected Particle(ClientLevel level, double x, double y, double z) {
    }
}
