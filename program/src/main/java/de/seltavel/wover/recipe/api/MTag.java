/*
 * Recipe material that stands for one item tag and passes that tag to a consumer; equality and
 * hashing follow the tag alone.
 */
package de.seltavel.wover.recipe.api;

import java.util.Objects;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

class MTag implements RecipeMaterial {
    private final TagKey<Item> tag;

    public MTag(TagKey<Item> tag) {
        this.tag = tag;
    }

    TagKey<Item> tag() {return tag;}

    @Override
    public boolean equals(Object o) {
        return o instanceof MTag that && Objects.equals(tag, that.tag);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(tag);
    }

    @Override
    public void consume(Consumer consumer) {
        consumer.apply(tag);
    }

    @Override
    public boolean isValid() {
        // A null tag makes the material invalid; equals and hashCode still accept it because they
        // go through Objects.
        return tag != null;
    }
}
