/*
 * Datagen-only trait that puts a block's item into one item tag, chosen by its material archetype.
 * The trait type is registered at class load with NONE as its default value. datagen asks tag()
 * for the matching tag and adds it only when one exists. A NONE archetype therefore contributes
 * nothing to the generated tags.
 */
package de.seltavel.wover.block.impl.classify;

import de.seltavel.wover.block.api.classify.BlockTrait;
import de.seltavel.wover.block.api.classify.DatagenContext;
import de.seltavel.wover.block.api.classify.MaterialValues;
import de.seltavel.wover.block.api.classify.TraitType;
import de.seltavel.wover.block.api.classify.Traits;
import de.seltavel.wover.entrypoint.LibWoverSets;

import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

import org.jetbrains.annotations.Nullable;

public final class ArchetypeTrait extends BlockTrait {
    /**
     * Registered without a codec argument; the supplier gives the default instance used when a
     * block declares no archetype.
     */
    public static final TraitType<ArchetypeTrait> TYPE = Traits.datagenOnly(
            LibWoverSets.C,
            "sulfur_cube_archetype",
            () -> new ArchetypeTrait(MaterialValues.Archetype.NONE)
    );

    private final MaterialValues.Archetype archetype;

    public ArchetypeTrait(MaterialValues.Archetype archetype) {
        this.archetype = archetype;
    }

    public MaterialValues.Archetype archetype() {
        return archetype;
    }

    /**
     * Null means "no tag"; datagen relies on this to skip NONE.
     */
    @Nullable
    public TagKey<Item> tag() {
        // As a switch expression over the enum with no default branch, it must cover every
        // constant, so adding an Archetype constant means adding its tag here before the code
        // compiles.
        return switch (archetype) {
            case NONE -> null;
            case REGULAR -> ItemTags.SULFUR_CUBE_ARCHETYPE_REGULAR;
            case BOUNCY -> ItemTags.SULFUR_CUBE_ARCHETYPE_BOUNCY;
            case SLOW_BOUNCY -> ItemTags.SULFUR_CUBE_ARCHETYPE_SLOW_BOUNCY;
            case SLOW_FLAT -> ItemTags.SULFUR_CUBE_ARCHETYPE_SLOW_FLAT;
            case FAST_FLAT -> ItemTags.SULFUR_CUBE_ARCHETYPE_FAST_FLAT;
            case LIGHT -> ItemTags.SULFUR_CUBE_ARCHETYPE_LIGHT;
            case FAST_SLIDING -> ItemTags.SULFUR_CUBE_ARCHETYPE_FAST_SLIDING;
            case SLOW_SLIDING -> ItemTags.SULFUR_CUBE_ARCHETYPE_SLOW_SLIDING;
            case STICKY -> ItemTags.SULFUR_CUBE_ARCHETYPE_STICKY;
            case HIGH_RESISTANCE -> ItemTags.SULFUR_CUBE_ARCHETYPE_HIGH_RESISTANCE;
            case EXPLOSIVE -> ItemTags.SULFUR_CUBE_ARCHETYPE_EXPLOSIVE;
            case HOT -> ItemTags.SULFUR_CUBE_ARCHETYPE_HOT;
        };
    }

    @Override
    public TraitType<?> type() {
        return TYPE;
    }

    @Override
    public void datagen(DatagenContext ctx) {
        TagKey<Item> tag = tag();
        // Only one item tag is ever added per block, matching its single archetype.
        if (tag != null) ctx.addItemTags(tag);
    }
}
