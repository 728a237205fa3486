/*
 * Registers the NPC companion registry with its codec once, and lets other code add companion
 * definitions by listening on BOOTSTRAP_NPC_COMPANIONS, whose listeners get the BootstrapContext
 * passed to onBootstrap.
 */
package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.NpcCompanionDefinition;
import de.seltavel.wover.story.api.NpcCompanionRegistry;
import de.seltavel.wunderlib.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wunderlib.events.api.types.OnBootstrapRegistry;
import de.seltavel.wunderlib.events.impl.EventImpl;

import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.ApiStatus;

public class NpcCompanionRegistryImpl {
    public static final EventImpl<OnBootstrapRegistry<NpcCompanionDefinition>> BOOTSTRAP_NPC_COMPANIONS = new EventImpl<>(
            "BOOTSTRAP_NPC_COMPANIONS"
    );

    private static void onBootstrap(BootstrapContext<NpcCompanionDefinition> ctx) {
        BOOTSTRAP_NPC_COMPANIONS.emit((c) -> c.bootstrap(ctx));
    }

    /**
     * Set before registering in initialize and never reset, so repeat calls do nothing for the
     * life of the class.
     */
    private static boolean didInit = false;

    @ApiStatus.Internal
    public static void initialize() {
        if (didInit) return;
        didInit = true;
        DatapackRegistryBuilder.register(
                NpcCompanionRegistry.NPC_COMPANION_REGISTRY,
                NpcCompanionDefinition.CODEC,
                NpcCompanionRegistryImpl::onBootstrap
        );
    }

    public static ResourceKey<NpcCompanionDefinition> createKey(Identifier id) {
        // Only builds the key from the registry key and id; nothing checks that a companion with
        // that id exists.
        return ResourceKey.create(NpcCompanionRegistry.NPC_COMPANION_REGISTRY, id);
    }
}
