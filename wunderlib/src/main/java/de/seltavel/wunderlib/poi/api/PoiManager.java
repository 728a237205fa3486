package de.seltavel.wunderlib.poi.api;

import de.seltavel.wunderlib.loader.api.event.CommonLifecycleEvents;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Registers point of interest types with the host.
 */
public final class PoiManager {
    private PoiManager() {
    }

    /**
     * Registers a type for the given states and, each time the tags load, for every state of the
     * blocks in {@code blocks}.
     */
    public static WunderPoiType register(Identifier id, Set<BlockState> states, int maxTickets, int validRange, TagKey<Block> blocks) {
        ResourceKey<PoiType> key = ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE, id);
        PoiTypes.register(key, states, maxTickets, validRange);
        Holder<PoiType> holder = BuiltInRegistries.POINT_OF_INTEREST_TYPE.get(id).orElseThrow();
        CommonLifecycleEvents.TAGS_LOADED.register((registries, client) -> {
            Set<BlockState> tagged = new HashSet<>();
            for (Block block : BuiltInRegistries.BLOCK) {
                if (block.builtInRegistryHolder().is(blocks)) tagged.addAll(block.getStateDefinition().getPossibleStates());
            }
            PoiTypes.registerBlockStates(holder, tagged);
        });
        return new WunderPoiType(key, holder);
    }
}
