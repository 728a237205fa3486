package de.seltavel.wunderlib.poi.api;

import java.util.ArrayList;
import java.util.List;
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

import org.jetbrains.annotations.Nullable;

/**
 * Registers point-of-interest types. A type registered with a block tag also matches the states of the tag's blocks
 * once the tags are loaded ({@link #bindTags()}).
 */
public final class PoiManager {
    private static final List<WunderPoiType> TYPES = new ArrayList<>();

    private PoiManager() {
    }

    /** Registers a type matching the given states. */
    public static WunderPoiType register(Identifier id, Set<BlockState> states, int maxTickets, int validRange) {
        return register(id, states, maxTickets, validRange, null);
    }

    /** Registers a type matching the given states and those of the tag's blocks. */
    public static synchronized WunderPoiType register(Identifier id, Set<BlockState> states, int maxTickets, int validRange,
                                                      @Nullable TagKey<Block> tag) {
        ResourceKey<PoiType> key = ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE, id);
        PoiType type = PoiTypes.register(key, states, maxTickets, validRange);
        WunderPoiType registered = new WunderPoiType(key, type, tag);
        TYPES.add(registered);
        return registered;
    }

    /** Adds the states of each tagged type's blocks to the type. */
    public static synchronized void bindTags() {
        for (WunderPoiType type : TYPES) {
            if (type.tag == null) continue;
            Holder<PoiType> holder = BuiltInRegistries.POINT_OF_INTEREST_TYPE.wrapAsHolder(type.type);
            BuiltInRegistries.BLOCK.get(type.tag).ifPresent(blocks -> blocks.forEach(
                    block -> PoiTypes.registerBlockStates(holder, WunderPoiType.getBlockStates(block.value()))));
        }
    }
}
