// Stand-in for Minecraft (not served from Maven Central): creates the client particle for a particle option; the stand-in
// client simulates no particles.
package net.minecraft.client.particle;

import net.minecraft.core.particles.ParticleOptions;

public interface ParticleProvider<T extends ParticleOptions> {
}
