/*
 * Holds the built-in registry that maps identifiers to the map codecs of the eight link
 * strategies, so a strategy type can be found by its id. onBootstrap fills the registry and can be
 * reached three ways: as the callback handed to createRegistry, from the static initializer and
 * from initialize. The check for the return entry lets every call after the first return early
 * without registering anything again.
 */
package de.seltavel.wover.portal.impl.link;

import com.mojang.serialization.MapCodec;

import de.seltavel.wover.entrypoint.LibWoverPortal;
import de.seltavel.wover.portal.api.link.LinkStrategy;
import de.seltavel.wunderlib.core.api.registry.BuiltInRegistryManager;
import de.seltavel.wunderlib.core.api.registry.DatapackRegistryBuilder;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.ApiStatus;

public class LinkStrategyRegistryImpl {
    public static final ResourceKey<Registry<MapCodec<? extends LinkStrategy>>> LINK_STRATEGY_REGISTRY =
            DatapackRegistryBuilder.createRegistryKey(LibWoverPortal.C.id("wover/portal_link_strategies"));

    public static final Registry<MapCodec<? extends LinkStrategy>> LINK_STRATEGIES =
            BuiltInRegistryManager.createRegistry(LINK_STRATEGY_REGISTRY, LinkStrategyRegistryImpl::onBootstrap);
    static {
        LinkStrategyRegistryImpl.onBootstrap(LINK_STRATEGIES);
    }

    public static MapCodec<? extends LinkStrategy> register(
            Registry<MapCodec<? extends LinkStrategy>> register,
            Identifier location, MapCodec<? extends LinkStrategy> codec
    ) {
        return Registry.register(register, location, codec);
    }

    @ApiStatus.Internal
    public static void initialize() {
        onBootstrap(LINK_STRATEGIES);
    }

    private static MapCodec<? extends LinkStrategy> onBootstrap(Registry<MapCodec<? extends LinkStrategy>> register) {
        // The return entry is registered last, so its presence means every earlier entry is
        // already in place. A first call and a repeat call both return the same ReturnLink codec.
        final Identifier last = LibWoverPortal.C.id("return");
        if (register.containsKey(last)) {
            return register.get(last).orElseThrow().value();
        }

        register(register, LibWoverPortal.C.id("existing_portal"), ExistingPortalLink.CODEC);
        register(register, LibWoverPortal.C.id("create_portal"), CreatePortalLink.CODEC);
        register(register, LibWoverPortal.C.id("known_location"), KnownLocationLink.CODEC);
        register(register, LibWoverPortal.C.id("fixed"), FixedLink.CODEC);
        register(register, LibWoverPortal.C.id("teleport"), TeleportLink.CODEC);
        register(register, LibWoverPortal.C.id("respawn"), RespawnLink.CODEC);
        register(register, LibWoverPortal.C.id("world_spawn"), WorldSpawnLink.CODEC);
        return register(register, last, ReturnLink.CODEC);
    }

}
