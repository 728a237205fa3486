// Stand-in for Minecraft (not served from Maven Central): a pool alias of a jigsaw structure: the pools an alias may stand for.
package net.minecraft.world.level.levelgen.structure.pools.alias;

import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

public interface PoolAliasBinding {
    Stream<ResourceKey<StructureTemplatePool>> allTargets();
}
