package de.seltavel.wunderlib.poi.api;

import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * A point-of-interest type registered through {@link PoiManager}: its key, the type, and the block tag whose blocks'
 * states it also matches, if it was registered with one.
 */
public final class WunderPoiType {
    public final ResourceKey<PoiType> key;
    public final PoiType type;
    public final @Nullable TagKey<Block> tag;

    WunderPoiType(ResourceKey<PoiType> key, PoiType type, @Nullable TagKey<Block> tag) {
        this.key = key;
        this.type = type;
        this.tag = tag;
    }

    /** Every state of the block. */
    public static Set<BlockState> getBlockStates(Block block) {
        return Set.copyOf(block.getStateDefinition().getPossibleStates());
    }

    @Override
    public String toString() {
        return "WunderPoiType[" + key.identifier() + "]";
    }
}
