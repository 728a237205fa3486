// Stand-in for Minecraft (not served from Maven Central): the game's own tint sources.
package net.minecraft.client.color.block;

public final class BlockTintSources {
    /** The default water colour (the level's biome colours are not modelled). */
    public static final int WATER = 0xFF3F76E4;

    private BlockTintSources() {
    }

    public static BlockTintSource water() {
        return state -> WATER;
    }
}
