// Stand-in for Minecraft (not served from Maven Central): a kind of structure, known by the codec of its JSON.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.MapCodec;

public interface StructureType<S extends Structure> {
    MapCodec<S> codec();
}
