/*
 * Keeps one tint source per block for client rendering and for item colors. registerTinter stores
 * factories by tinter id, and apply registers each block and trait that TintTrait.bindTo supplies
 * with BlockColors. sourceFor and itemColor read the block's TintTrait and share the same cache.
 * The monitor of SOURCES guards both maps, so a factory registration and a cache fill never run at
 * the same time.
 */
package de.seltavel.wover.block.impl.client.render;

import de.seltavel.wover.block.impl.classify.TintTrait;
import de.seltavel.wover.entrypoint.LibWoverBlock;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

@Environment(EnvType.CLIENT)
public final class ClassifiedBlockTints {
    /**
     * Identity-keyed cache filled lazily by source(). Its lock also serialises access to TINTERS.
     */
    private static final Map<Block, BlockTintSource> SOURCES = new IdentityHashMap<>();
    private static final Map<Identifier, Function<Block, BlockTintSource>> TINTERS = new HashMap<>();

    private ClassifiedBlockTints() {
    }

    /**
     * Register the client-side tint factory for a {@link TintTrait#tinter()} id.
     */
    public static void registerTinter(
            Identifier id,
            Function<Block, BlockTintSource> factory
    ) {
        // Uses the SOURCES lock so this write cannot overlap a create() call that reads TINTERS
        // under the same lock.
        synchronized (SOURCES) {
            TINTERS.put(id, factory);
        }
    }

    public static void apply(BlockColors blockColors) {
        // Each block gets a one-element list holding its cached source, the same object that
        // sourceFor returns later.
        TintTrait.bindTo((block, trait) -> blockColors.register(
                List.of(source(block, trait)), block
        ));
    }

    /**
     * The classification-driven tint source for a block, or {@code null} if it has none.
     */
    @Nullable
    public static BlockTintSource sourceFor(Block block) {
        return TintTrait.TYPE.get(block)
                            .map(trait -> source(block, trait))
                            .orElse(null);
    }

    /**
     * The item color for this block, or {@code null} if it has no tint trait or the
     * trait does not tint items.
     */
    @Nullable
    public static Integer itemColor(Block block) {
        TintTrait trait = TintTrait.TYPE.get(block).orElse(null);
        if (trait == null || !trait.tintsItem()) return null;
        // Samples the cached block source at the state the trait chooses for items, so item and
        // block tints come from one source.
        return source(block, trait).color(trait.itemSampleState(block));
    }

    /**
     * One cached source per block.
     */
    private static BlockTintSource source(Block block, TintTrait trait) {
        synchronized (SOURCES) {
            // The first trait seen for a block decides its source. Later calls with another trait
            // get the cached one, and create() runs while the lock is held.
            return SOURCES.computeIfAbsent(block, b -> create(b, trait));
        }
    }

    private static BlockTintSource create(Block block, TintTrait trait) {
        // Order of precedence is tinter id, then fixed color, then gradient, then palette.
        if (trait.tinter() != null) {
            Function<Block, BlockTintSource> factory = TINTERS.get(trait.tinter());
            if (factory != null) return factory.apply(block);
            LibWoverBlock.C.LOG.error(
                    "No client tinter registered for " + trait.tinter()
                            + " (block " + block + ")"
            );
            // This fallback is cached too, so a factory registered for this id after this point is
            // never used for this block.
            return TintSources.constant(-1);
        }
        if (trait.color() != null) return TintSources.constant(trait.color());
        if (trait.gradient() != null) return TintSources.gradient(trait, block);
        return TintSources.palette(trait.palette());
    }
}
