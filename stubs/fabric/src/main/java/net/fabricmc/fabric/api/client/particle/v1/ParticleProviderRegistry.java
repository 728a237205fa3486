// Stand-in for the Fabric API (not served from Maven Central): the client particle provider of a particle type, kept for the
// stand-in client (net.minecraft.standin.ClientHooks.PARTICLE_PROVIDERS), which simulates no particles.
package net.fabricmc.fabric.api.client.particle.v1;

import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.standin.ClientHooks;

public final class ParticleProviderRegistry {
    private static final ParticleProviderRegistry INSTANCE = new ParticleProviderRegistry();

    private ParticleProviderRegistry() {
    }

    public static ParticleProviderRegistry getInstance() {
        return INSTANCE;
    }

    public <T extends ParticleOptions> void register(ParticleType<T> type, PendingParticleProvider<T> provider) {
        ClientHooks.PARTICLE_PROVIDERS.put(type, provider);
    }

    /** Creates the provider once the type's sprites are known. */
    @FunctionalInterface
    public interface PendingParticleProvider<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }
}
