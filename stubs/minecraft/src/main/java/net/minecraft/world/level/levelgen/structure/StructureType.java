// Stand-in for Minecraft (not served from Maven Central): a kind of structure, known by the codec of its JSON.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.MapCodec;

public interface StructureType<S extends Structure> {
    StructureType<net.minecraft.world.level.levelgen.structure.structures.JigsawStructure> JIGSAW =
            () -> net.minecraft.world.level.levelgen.structure.structures.JigsawStructure.CODEC;

    MapCodec<S> codec();
}
