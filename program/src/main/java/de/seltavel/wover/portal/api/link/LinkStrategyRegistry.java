/*
 * Public facade over the link-strategy codec registry. It republishes the key and registry held by
 * the implementation class and forwards registration to it. Codecs added here are the ones
 * LinkStrategy.CODEC resolves from a "type" name.
 */
package de.seltavel.wover.portal.api.link;

import com.mojang.serialization.MapCodec;

import de.seltavel.wover.portal.impl.link.LinkStrategyRegistryImpl;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class LinkStrategyRegistry {

    public static final ResourceKey<Registry<MapCodec<? extends LinkStrategy>>> LINK_STRATEGY_REGISTRY =
            LinkStrategyRegistryImpl.LINK_STRATEGY_REGISTRY;

    public static final Registry<MapCodec<? extends LinkStrategy>> LINK_STRATEGIES =
            LinkStrategyRegistryImpl.LINK_STRATEGIES;

    public static MapCodec<? extends LinkStrategy> register(Identifier location, MapCodec<? extends LinkStrategy> codec) {
        return LinkStrategyRegistryImpl.register(LINK_STRATEGIES, location, codec);
    }

    /**
     * Not instantiable; all members are static.
     */
    private LinkStrategyRegistry() {}
}
