/*
 * Holds lists of block and item tags and hands them to the datagen context. A Builder collects the
 * tags in insertion-ordered sets, so duplicates are dropped, and build copies them into an
 * immutable trait.
 */
package de.seltavel.wover.block.impl.classify;

import de.seltavel.wover.block.api.classify.BlockTrait;
import de.seltavel.wover.block.api.classify.DatagenContext;
import de.seltavel.wover.block.api.classify.TraitType;
import de.seltavel.wover.block.api.classify.Traits;
import de.seltavel.wover.entrypoint.LibWoverSets;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/// Adds block and item tags to a block during datagen.
public final class TagsTrait extends BlockTrait {
    public static final TraitType<TagsTrait> TYPE =
            Traits.datagenOnly(LibWoverSets.C, "tags", () -> new TagsTrait(List.of(), List.of()));

    private final List<TagKey<Block>> blockTags;
    private final List<TagKey<Item>> itemTags;

    /**
     * List.copyOf makes unmodifiable copies and rejects null elements.
     */
    private TagsTrait(List<TagKey<Block>> blockTags, List<TagKey<Item>> itemTags) {
        this.blockTags = List.copyOf(blockTags);
        this.itemTags = List.copyOf(itemTags);
    }

    public static Builder builder() {return new Builder();}

    public List<TagKey<Block>> blockTags() {return blockTags;}

    public List<TagKey<Item>> itemTags() {return itemTags;}

    @Override public TraitType<?> type() {return TYPE;}

    /**
     * Empty lists are skipped so the context is called only when there is something to add.
     */
    @Override public void datagen(DatagenContext ctx) {
        if (!blockTags.isEmpty()) ctx.addBlockTags(blockTags.toArray(TagKey[]::new));
        if (!itemTags.isEmpty()) ctx.addItemTags(itemTags.toArray(TagKey[]::new));
    }

    public static final class Builder {
        /**
         * Sets drop duplicates while keeping first-seen order; for example, block(A, B) then
         * block(A) gives [A, B].
         */
        private final Set<TagKey<Block>> blockTags = new LinkedHashSet<>();
        private final Set<TagKey<Item>> itemTags = new LinkedHashSet<>();

        private Builder() {}

        @SafeVarargs
        public final Builder block(TagKey<Block>... tags) {
            blockTags.addAll(List.of(tags));
            return this;
        }

        public Builder block(Iterable<TagKey<Block>> tags) {
            // Unlike the varargs form, which fails at once through List.of, this adds no null
            // check, so a null tag is only rejected when build runs the constructor.
            tags.forEach(blockTags::add);
            return this;
        }

        @SafeVarargs
        public final Builder item(TagKey<Item>... tags) {
            itemTags.addAll(List.of(tags));
            return this;
        }

        public TagsTrait build() {
            // The builder keeps its sets, so it can be built again, and later additions do not
            // change traits already built.
            return new TagsTrait(new ArrayList<>(blockTags), new ArrayList<>(itemTags));
        }
    }
}
