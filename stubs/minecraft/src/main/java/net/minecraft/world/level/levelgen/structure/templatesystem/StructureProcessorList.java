// Stand-in for Minecraft (not served from Maven Central): a list of processors, an entry of the processor_list registry.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import com.mojang.serialization.Codec;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;

public record StructureProcessorList(List<StructureProcessor> list) {
    public static final Codec<StructureProcessorList> DIRECT_CODEC = StructureProcessor.CODEC.listOf()
            .fieldOf("processors").xmap(StructureProcessorList::new, StructureProcessorList::list).codec();
    /** A processor list by id or written in place. */
    public static final Codec<Holder<StructureProcessorList>> LIST_CODEC = RegistryFileCodec.create(Registries.PROCESSOR_LIST, DIRECT_CODEC);
}
