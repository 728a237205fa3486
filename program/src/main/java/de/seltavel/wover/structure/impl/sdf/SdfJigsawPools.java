/*
 * Walks jigsaw template pools breadth-first to tell whether an SDF pool element can be reached
 * from a structure's start pool or its alias targets. reachesSdf seeds a queue with the bound
 * start pool and each alias target found in the registry. It then expands each pool once, queuing
 * its bound fallback and every pool named by its elements' jigsaw blocks. isSdf checks a single
 * element, looking inside list elements, and the walk stops at the first match.
 */
package de.seltavel.wover.structure.impl.sdf;

import de.seltavel.wover.entrypoint.LibWoverStructure;
import de.seltavel.wover.structure.api.structures.sdf.SdfPoolElement;

import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.pools.ListPoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.pools.alias.PoolAliasBinding;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Discovery of SDF pool elements in jigsaw pools.
 */
public final class SdfJigsawPools {
    private SdfJigsawPools() {
    }

    /**
     * Returns true if any pool element reachable from the start pool or the
     * pool alias targets is an {@link SdfPoolElement}, following fallback pools
     * and the jigsaw connections between pools.
     *
     * <p>
     * Jigsaw blocks are read with {@code getShuffledJigsawBlocks} and a random
     * with a fixed seed.
     */
    public static boolean reachesSdf(
            Structure.GenerationContext context,
            Holder<StructureTemplatePool> startPool,
            List<PoolAliasBinding> poolAliases
    ) {
        var pools = context.registryAccess().lookupOrThrow(Registries.TEMPLATE_POOL);
        var manager = context.structureTemplateManager();
        // The seed only fixes the shuffle order; every jigsaw block is followed whatever the
        // order, so the result does not depend on it.
        var random = RandomSource.create(0);

        // Pools are keyed by reference, so a pool reached by several routes is expanded once,
        // which also ends cycles between pools.
        var visited = new IdentityHashMap<StructureTemplatePool, Boolean>();
        var queue = new ArrayDeque<StructureTemplatePool>();
        if (startPool.isBound()) {
            queue.add(startPool.value());
        }
        for (var binding : poolAliases) {
            binding.allTargets().forEach(resourceKey -> pools.getOptional(resourceKey).ifPresent(queue::add));
        }

        while (!queue.isEmpty()) {
            StructureTemplatePool pool = queue.poll();
            // put returns the previous mapping, so a non-null result means the pool was already
            // expanded; marking on dequeue makes duplicate queue entries harmless.
            if (visited.put(pool, Boolean.TRUE) != null) continue;
            if (pool.getFallback().isBound()) {
                queue.add(pool.getFallback().value());
            }
            for (var weighted : pool.getTemplates()) {
                StructurePoolElement element = weighted.getFirst();
                if (isSdf(element)) return true;

                // follow the pools the element's jigsaw blocks point to
                try {
                    // Pools named by jigsaw blocks but absent from the registry are dropped by
                    // getOptional.
                    for (StructureTemplate.JigsawBlockInfo jigsaw : element.getShuffledJigsawBlocks(
                            manager,
                            BlockPos.ZERO,
                            Rotation.NONE,
                            random
                    )) {
                        pools.getOptional(jigsaw.pool()).ifPresent(queue::add);
                    }
                } catch (RuntimeException e) {
                    // Connections of an element whose jigsaw blocks cannot be read are not
                    // explored, but the remaining elements and pools still are.
                    LibWoverStructure.C.log.debug("The jigsaw blocks of the pool element " + element + " cannot be read: " + e.getMessage());
                }
            }
        }
        // Reached when the queue drains without a match, including when the start pool is unbound
        // and no alias targets resolve.
        return false;
    }

    private static boolean isSdf(StructurePoolElement element) {
        if (element instanceof SdfPoolElement) return true;
        if (element instanceof ListPoolElement list) {
            for (StructurePoolElement sub : list.getElements()) {
                // Recursion covers list elements nested inside list elements.
                if (isSdf(sub)) return true;
            }
        }
        return false;
    }
}
