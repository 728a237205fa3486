/*
 * Tags blocks by whether they block motion. prepareTags walks every registered block, optionally
 * limited to the namespaces in modIDs, and asks motionTag which tag, if any, the block belongs to.
 * Conditional blocks are added as optional entries, all others as plain entries. Counts per
 * category are logged at debug level. motionTag and blocksMotion are static, so they can classify
 * any block without a provider instance.
 */
package de.seltavel.wover.datagen.api.provider;

import de.seltavel.wover.block.impl.classify.ClassifiedBlocks;
import de.seltavel.wover.block.impl.classify.MotionTagSource;
import de.seltavel.wunderlib.core.api.ModCore;
import de.seltavel.wover.datagen.api.WoverAutoProvider;
import de.seltavel.wover.datagen.api.WoverTagProvider;
import de.seltavel.wover.entrypoint.LibWoverBlock;
import de.seltavel.wunderlib.tag.api.event.context.TagBootstrapContext;

import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.PlainSignBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class AutoMotionBlockingTagProvider
        extends WoverTagProvider.ForBlocks
        implements WoverAutoProvider {
    public AutoMotionBlockingTagProvider(ModCore modCore) {
        super(modCore);
    }

    @Override
    public void prepareTags(TagBootstrapContext<Block> context) {
        int solid = 0;
        int leaves = 0;
        int overridden = 0;
        for (Map.Entry<ResourceKey<Block>, Block> entry : BuiltInRegistries.BLOCK.entrySet()) {
            // A null modIDs means no namespace filter, so blocks from every namespace are
            // considered.
            if (this.modIDs != null && !this.modIDs.contains(entry.getKey().identifier().getNamespace())) continue;
            Block block = entry.getValue();
            // Count every explicit MotionTagSource, including ones that yield no tag.
            if (ClassifiedBlocks.findTrait(block, MotionTagSource.class).isPresent()) overridden++;
            TagKey<Block> tag = motionTag(block);
            if (tag == null) continue;
            // Only an identical BLOCKS_MOTION tag counts as leaves. Every other tag is counted as
            // solid, including tags returned by an explicit override.
            if (tag == BlockTags.BLOCKS_MOTION) leaves++;
            else solid++;
            // Conditional blocks go in as optional entries; all others go in as plain entries.
            if (ClassifiedBlocks.isConditional(block)) context.addOptional(block, tag);
            else context.add(block, tag);
        }
        LibWoverBlock.C.LOG.debug(
                "   AutoMotionBlockingTagProvider ({}): {} blocks_motion_no_leaves, {} blocks_motion (leaves), {} explicit overrides",
                this.modCore.namespace, solid, leaves, overridden
        );
    }

    /**
     * The motion tag a block should be categorized under:
     * <ul>
     *   <li>an explicit {@link MotionTagSource} override, if the block has one;</li>
     *   <li>otherwise {@code null} for blocks without any solid state and for plain signs;</li>
     *   <li>{@link BlockTags#BLOCKS_MOTION} for leaves,
     *       {@link BlockTags#BLOCKS_MOTION_NO_LEAVES} for other solid blocks.</li>
     * </ul>
     */
    @Nullable
    public static TagKey<Block> motionTag(Block block) {
        Optional<MotionTagSource> explicit = ClassifiedBlocks.findTrait(block, MotionTagSource.class);
        // An override wins even when it returns null, so a trait can keep an otherwise solid block
        // out of both tags.
        if (explicit.isPresent()) return explicit.get().motionTag();
        // Solidity is checked before the type checks. A non-solid leaves block therefore gets
        // null, and a solid sign reaches the next line and also gets null.
        if (!isSolid(block)) return null;
        if (block instanceof PlainSignBlock) return null;
        if (block instanceof LeavesBlock) return BlockTags.BLOCKS_MOTION;
        return BlockTags.BLOCKS_MOTION_NO_LEAVES;
    }

    /**
     * True exactly when motionTag finds any tag, whether from an override or from the default
     * rules.
     */
    public static boolean blocksMotion(Block block) {
        return motionTag(block) != null;
    }

    private static boolean isSolid(Block block) {
        // A block counts as solid if at least one of its possible states is solid. For example, a
        // block with one solid state among eight counts as solid.
        for (BlockState state : block.getStateDefinition().getPossibleStates()) {
            if (state.isSolid()) return true;
        }
        return false;
    }
}
