/*
 * Wires NPC gift definitions into a datapack registry: initialize registers the key and
 * NpcGiftDefinition.CODEC with onBootstrap as the bootstrap step, which forwards its context to
 * the BOOTSTRAP_NPC_GIFTS listeners.
 */
package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.NpcGiftDefinition;
import de.seltavel.wover.story.api.NpcGiftRegistry;
import de.seltavel.wunderlib.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wunderlib.events.api.types.OnBootstrapRegistry;
import de.seltavel.wunderlib.events.impl.EventImpl;

import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.ApiStatus;

public class NpcGiftRegistryImpl {
    public static final EventImpl<OnBootstrapRegistry<NpcGiftDefinition>> BOOTSTRAP_NPC_GIFTS = new EventImpl<>(
            "BOOTSTRAP_NPC_GIFTS"
    );

    private static void onBootstrap(BootstrapContext<NpcGiftDefinition> ctx) {
        // This class adds no gifts itself; code subscribed to the event writes its gifts into ctx
        // through c.bootstrap(ctx).
        BOOTSTRAP_NPC_GIFTS.emit((c) -> c.bootstrap(ctx));
    }

    private static boolean didInit = false;

    @ApiStatus.Internal
    public static void initialize() {
        if (didInit) return;
        didInit = true;
        DatapackRegistryBuilder.register(
                NpcGiftRegistry.NPC_GIFT_REGISTRY,
                NpcGiftDefinition.CODEC,
                NpcGiftRegistryImpl::onBootstrap
        );
    }

    /**
     * Gives callers a key typed to the gift registry, for lookups or bootstrap entries; it does
     * not check that the gift exists.
     */
    public static ResourceKey<NpcGiftDefinition> createKey(Identifier id) {
        return ResourceKey.create(NpcGiftRegistry.NPC_GIFT_REGISTRY, id);
    }
}
