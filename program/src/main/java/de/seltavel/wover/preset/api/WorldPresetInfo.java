package de.seltavel.wover.preset.api;

import com.mojang.serialization.Codec;

/**
 * What the preset module knows about a world preset beyond the game's own definition: its place in
 * the list of world types, lower first. The entry's id is the preset's.
 */
public record WorldPresetInfo(int sortOrder) {
    public static final Codec<WorldPresetInfo> CODEC = Codec.INT.optionalFieldOf("sort_order", 0)
            .xmap(WorldPresetInfo::new, WorldPresetInfo::sortOrder).codec();
}
