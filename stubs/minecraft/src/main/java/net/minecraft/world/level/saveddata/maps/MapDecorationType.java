// Stand-in for Minecraft (not served from Maven Central): a kind of map marker.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.resources.Identifier;

public record MapDecorationType(Identifier assetId, boolean showOnItemFrame, int mapColor, boolean explorationMapElement, boolean trackCount) {
    /** A marker type by its id in the registry. */
    public static final com.mojang.serialization.Codec<net.minecraft.core.Holder<MapDecorationType>> CODEC =
            net.minecraft.core.registries.BuiltInRegistries.MAP_DECORATION_TYPE.holderByNameCodec();
}
