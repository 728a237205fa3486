/*
 * Registers the NPC trade datapack registry once, with its codec and a bootstrap hook that hands
 * the bootstrap context on to listeners of the BOOTSTRAP_NPC_TRADES event, and builds registry
 * keys for trade ids.
 */
package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.NpcTradeDefinition;
import de.seltavel.wover.story.api.NpcTradeRegistry;
import de.seltavel.wunderlib.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wunderlib.events.api.types.OnBootstrapRegistry;
import de.seltavel.wunderlib.events.impl.EventImpl;

import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.ApiStatus;

public class NpcTradeRegistryImpl {
    /**
     * Raised only from onBootstrap, so listeners hear it only after initialize has registered the
     * registry.
     */
    public static final EventImpl<OnBootstrapRegistry<NpcTradeDefinition>> BOOTSTRAP_NPC_TRADES =
            new EventImpl<>("BOOTSTRAP_NPC_TRADES");

    private static void onBootstrap(BootstrapContext<NpcTradeDefinition> ctx) {
        BOOTSTRAP_NPC_TRADES.emit(c -> c.bootstrap(ctx));
    }

    private static boolean didInit = false;

    @ApiStatus.Internal
    public static void initialize() {
        // A second call returns here, so the registry is never registered twice.
        if (didInit) return;
        didInit = true;
        // Links the registry key, the codec for reading datapack trade definitions, and the
        // bootstrap hook.
        DatapackRegistryBuilder.register(
                NpcTradeRegistry.NPC_TRADE_REGISTRY,
                NpcTradeDefinition.CODEC,
                NpcTradeRegistryImpl::onBootstrap
        );
    }

    /** The registry key of a trade living at {@code id}. */
    public static ResourceKey<NpcTradeDefinition> createKey(Identifier id) {
        return ResourceKey.create(NpcTradeRegistry.NPC_TRADE_REGISTRY, id);
    }
}
