/*
 * Registers the NPC definition registry and its codec once, routing its bootstrap context through
 * BOOTSTRAP_NPCS so listeners can add NPCs; createKey turns an id into a key for that registry.
 */
package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wunderlib.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wunderlib.events.api.types.OnBootstrapRegistry;
import de.seltavel.wunderlib.events.impl.EventImpl;

import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.ApiStatus;

public class NpcRegistryImpl {
    public static final EventImpl<OnBootstrapRegistry<NpcDefinition>> BOOTSTRAP_NPCS = new EventImpl<>(
            "BOOTSTRAP_NPCS"
    );

    private static void onBootstrap(BootstrapContext<NpcDefinition> ctx) {
        BOOTSTRAP_NPCS.emit((c) -> c.bootstrap(ctx));
    }

    private static boolean didInit = false;

    @ApiStatus.Internal
    public static void initialize() {
        // The first call flips didInit and registers; any later call returns here without touching
        // DatapackRegistryBuilder.
        if (didInit) return;
        didInit = true;
        DatapackRegistryBuilder.register(NpcRegistry.NPC_REGISTRY, NpcDefinition.CODEC, NpcRegistryImpl::onBootstrap);
    }

    public static ResourceKey<NpcDefinition> createKey(Identifier id) {
        // Builds the key only; it does not check that the NPC is registered.
        return ResourceKey.create(NpcRegistry.NPC_REGISTRY, id);
    }
}
