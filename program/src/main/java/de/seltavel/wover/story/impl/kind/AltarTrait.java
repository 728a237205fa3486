/*
 * A datagen-only block trait for the story altar: during data generation it adds its block to the
 * vanilla mineable tag that matches its tool. TYPE registers it through Traits.datagenOnly with a
 * factory that builds a PICKAXE instance, and type() returns that same TYPE.
 */
package de.seltavel.wover.story.impl.kind;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.block.api.classify.BlockTrait;
import de.seltavel.wover.block.api.classify.DatagenContext;
import de.seltavel.wover.block.api.classify.MaterialValues;
import de.seltavel.wover.block.api.classify.TraitType;
import de.seltavel.wover.block.api.classify.Traits;

import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
public final class AltarTrait extends BlockTrait {
    /**
     * Datagen-only trait for a story altar block. {@code tool} decides which
     * vanilla mineable tag the block is added to.
     */
    public static final TraitType<AltarTrait> TYPE = Traits.datagenOnly(
            LibWoverStory.C,
            "story/altar",
            () -> new AltarTrait(MaterialValues.Tool.PICKAXE)
    );

    /**
     * Set once in the constructor. In datagen it picks one of four mineable tags: axe, pickaxe,
     * shovel or hoe.
     */
    private final MaterialValues.Tool tool;

    public AltarTrait(MaterialValues.Tool tool) {
        this.tool = tool;
    }

    @Override
    public TraitType<?> type() {
        return TYPE;
    }

    @Override
    public void datagen(DatagenContext ctx) {
        // Each case adds exactly one tag, as a one-element array. For example, AXE puts the block
        // into BlockTags.MINEABLE_WITH_AXE only.
        switch (tool) {
            case AXE -> ctx.addBlockTags(new TagKey[]{BlockTags.MINEABLE_WITH_AXE});
            case PICKAXE -> ctx.addBlockTags(new TagKey[]{BlockTags.MINEABLE_WITH_PICKAXE});
            case SHOVEL -> ctx.addBlockTags(new TagKey[]{BlockTags.MINEABLE_WITH_SHOVEL});
            case HOE -> ctx.addBlockTags(new TagKey[]{BlockTags.MINEABLE_WITH_HOE});
            // Any other tool value adds no tag, so the block joins no mineable tag.
            default -> {
            }
        }
    }

}
