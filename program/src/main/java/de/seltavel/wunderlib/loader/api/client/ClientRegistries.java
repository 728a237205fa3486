/*
 * Forwards client-side registrations straight to the Fabric API: entity renderers to its entity
 * renderer registry, particle providers to the particle provider registry's shared instance, and
 * key mappings to its key mapping helper. The class keeps no state of its own, so each call takes
 * effect only in the Fabric API registry it forwards to.
 */
package de.seltavel.wunderlib.loader.api.client;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/**
 * Client registrations: entity renderers, particle providers and key mappings; on Fabric through the Fabric API.
 */
public final class ClientRegistries {
    private ClientRegistries() {
    }

    public static <E extends Entity> void registerEntityRenderer(EntityType<? extends E> type, EntityRendererProvider<E> provider) {
        EntityRendererRegistry.register(type, provider);
    }

    public static <T extends ParticleOptions> void registerParticleProvider(
            ParticleType<T> type, ParticleProviderRegistry.PendingParticleProvider<T> provider) {
        ParticleProviderRegistry.getInstance().register(type, provider);
    }

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        // The helper's result is handed back rather than the argument, so callers should keep what
        // this returns.
        return KeyMappingHelper.registerKeyMapping(mapping);
    }
}
