// Stand-in for Minecraft (not served from Maven Central): a list of processors, an entry of the processor_list registry.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import com.mojang.serialization.Codec;
import java.util.List;

public record StructureProcessorList(List<StructureProcessor> list) {
    public static final Codec<StructureProcessorList> DIRECT_CODEC = StructureProcessor.CODEC.listOf()
            .fieldOf("processors").xmap(StructureProcessorList::new, StructureProcessorList::list).codec();
}
