/*
 * Gathers the tool tags in one place: the axe, hoe, pickaxe and shovel keys are the game's own
 * BlockTags constants, while shears uses a key built in the c namespace at mineable/shears.
 */
package de.seltavel.wover.tag.api.predefined;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

/** The blocks each tool mines fast. */
public final class MineableTags {
    /**
     * This is the same object as the game's constant, so comparing against either one works.
     */
    public static final TagKey<Block> AXE = BlockTags.MINEABLE_WITH_AXE;
    public static final TagKey<Block> HOE = BlockTags.MINEABLE_WITH_HOE;
    public static final TagKey<Block> PICKAXE = BlockTags.MINEABLE_WITH_PICKAXE;
    public static final TagKey<Block> SHOVEL = BlockTags.MINEABLE_WITH_SHOVEL;
    public static final TagKey<Block> SHEARS = TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("c", "mineable/shears"));

    private MineableTags() {
    }
}
