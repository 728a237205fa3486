// Stand-in for Minecraft (not served from Maven Central): a kind of pool element, known by the codec of its JSON.
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.serialization.MapCodec;

public interface StructurePoolElementType<P extends StructurePoolElement> {
    MapCodec<P> codec();
}
