/*
 * Keeps a registry that maps ids to link strategy codecs and fills it with the eight built-in
 * strategies, each under an id from LibWoverPortal.C. The registry is created through
 * BuiltInRegistryManager with onBootstrap as its callback. onBootstrap is also run from the static
 * initializer and from initialize(). Because onBootstrap stops early once its final entry exists,
 * these repeated runs register each codec only once.
 */
package de.seltavel.wover.portal.impl.link;

import com.mojang.serialization.MapCodec;

import de.seltavel.wover.core.api.registry.BuiltInRegistryManager;
import de.seltavel.wover.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wover.entrypoint.LibWoverPortal;
import de.seltavel.wover.portal.api.link.LinkStrategy;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.ApiStatus;

public class LinkStrategyRegistryImpl {
    public static final ResourceKey<Registry<MapCodec<? extends LinkStrategy>>> LINK_STRATEGY_REGISTRY = DatapackRegistryBuilder.createRegistryKey(LibWoverPortal.C.id(
            "wover/portal_link_strategies"));

    public static final Registry<MapCodec<? extends LinkStrategy>> LINK_STRATEGIES = BuiltInRegistryManager.createRegistry(
            LINK_STRATEGY_REGISTRY,
            LinkStrategyRegistryImpl::onBootstrap
    );

    static {
        // Bootstraps as soon as the class loads, so the codecs are present even before
        // initialize() is called.
        onBootstrap(LINK_STRATEGIES);
    }

    public static MapCodec<? extends LinkStrategy> register(
            Registry<MapCodec<? extends LinkStrategy>> registry,
            Identifier location,
            MapCodec<? extends LinkStrategy> codec
    ) {
        // Delegates to the vanilla Registry.register, which hands back the codec it was given, so
        // callers can chain on the result.
        return Registry.register(registry, location, codec);
    }

    @ApiStatus.Internal
    public static void initialize() {
        onBootstrap(LINK_STRATEGIES);
    }

    private static MapCodec<? extends LinkStrategy> onBootstrap(Registry<MapCodec<? extends LinkStrategy>> registry) {
        Identifier last = LibWoverPortal.C.id("return");
        // the last registered entry being present means the registry is already bootstrapped
        if (registry.containsKey(last)) {
            // Returns the already stored ReturnLink codec, so a repeated bootstrap yields the same
            // value as the first run.
            return ((Holder.Reference<MapCodec<? extends LinkStrategy>>) registry.get(last).orElseThrow()).value();
        }
        register(registry, LibWoverPortal.C.id("existing_portal"), ExistingPortalLink.CODEC);
        register(registry, LibWoverPortal.C.id("create_portal"), CreatePortalLink.CODEC);
        register(registry, LibWoverPortal.C.id("known_location"), KnownLocationLink.CODEC);
        register(registry, LibWoverPortal.C.id("fixed"), FixedLink.CODEC);
        register(registry, LibWoverPortal.C.id("teleport"), TeleportLink.CODEC);
        register(registry, LibWoverPortal.C.id("respawn"), RespawnLink.CODEC);
        register(registry, LibWoverPortal.C.id("world_spawn"), WorldSpawnLink.CODEC);
        // The "return" entry stays the final registration so that its presence implies every
        // earlier entry was registered; a strategy added below it would not be covered by the
        // check at the top.
        return register(registry, last, ReturnLink.CODEC);
    }
}
