/*
 * Creates the NPC datapack registry and lets other code supply its built-in entries. initialize()
 * registers NpcRegistry.NPC_REGISTRY with NpcDefinition.CODEC, and gives onBootstrap as the
 * bootstrap step. onBootstrap passes the bootstrap context on through the BOOTSTRAP_NPCS event.
 * createKey builds keys in that same registry.
 */
package de.seltavel.wover.story.impl;

import de.seltavel.wover.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wover.events.api.types.OnBootstrapRegistry;
import de.seltavel.wover.events.impl.EventImpl;
import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcRegistry;

import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.ApiStatus;

public class NpcRegistryImpl {
    public static final EventImpl<OnBootstrapRegistry<NpcDefinition>> BOOTSTRAP_NPCS =
            new EventImpl<>("BOOTSTRAP_NPCS");

    /**
     * Emits BOOTSTRAP_NPCS, calling bootstrap(ctx) on the listeners.
     */
    private static void onBootstrap(BootstrapContext<NpcDefinition> ctx) {
        BOOTSTRAP_NPCS.emit(c -> c.bootstrap(ctx));
    }


    /**
     * Set on the first initialize() call, so the registry is registered only once.
     */
    private static boolean didInit = false;

    @ApiStatus.Internal
    public static void initialize() {
        // A repeated call returns early instead of registering the registry a second time.
        if (didInit) return;

        didInit = true;

        DatapackRegistryBuilder.register(
                NpcRegistry.NPC_REGISTRY,
                NpcDefinition.CODEC,
                NpcRegistryImpl::onBootstrap
        );
    }

    public static ResourceKey<NpcDefinition> createKey(Identifier id) {
        return ResourceKey.create(NpcRegistry.NPC_REGISTRY, id);
    }
}
