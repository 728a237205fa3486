// Stand-in for Minecraft (not served from Maven Central): which pool an alias stands for in one placement.
package net.minecraft.world.level.levelgen.structure.pools.alias;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

@FunctionalInterface
public interface PoolAliasLookup {
    ResourceKey<StructureTemplatePool> lookup(ResourceKey<StructureTemplatePool> alias);
}
