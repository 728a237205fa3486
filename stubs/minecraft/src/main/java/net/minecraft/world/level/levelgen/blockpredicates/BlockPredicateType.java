// Stand-in for Minecraft (not served from Maven Central): the type of a block predicate: its codec, registered by id.
package net.minecraft.world.level.levelgen.blockpredicates;

import com.mojang.serialization.MapCodec;

public interface BlockPredicateType<P extends BlockPredicate> {
    MapCodec<P> codec();
}
