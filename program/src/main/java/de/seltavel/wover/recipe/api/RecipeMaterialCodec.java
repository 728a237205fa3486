/*
 * Converts recipe materials to and from their id forms. On decoding, a string starting with #
 * becomes an item tag, any other string becomes one item, and a list of ids becomes a multi-item
 * material. On encoding, suppliers are resolved first. Tags and single items are then written as
 * one string and other item groups as a list. Item stacks are reduced to their items only when
 * each stack holds exactly one item with no component changes.
 */
package de.seltavel.wover.recipe.api;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import de.seltavel.wover.core.api.codec.WoverCodecs;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/**
 * Shared codec for {@linkplain RecipeMaterial recipe materials}: a single item id or {@code #tag}, or a list of item ids.
 */
final class RecipeMaterialCodec {
    private RecipeMaterialCodec() {}

    /**
     * The encoder only ever gets tags or one-item materials, because CODEC sends every other group
     * to LIST, so reading the first item of an MItemLike is enough.
     */
    private static final Codec<RecipeMaterial> SINGLE = Codec.STRING.comapFlatMap(
            s -> {
                boolean tag = s.startsWith("#");
                // tryParse yields null for malformed text, which the next line turns into a decode
                // error instead of an exception.
                Identifier id = Identifier.tryParse(tag ? s.substring(1) : s);
                if (id == null) return DataResult.error(() -> "Not an id: " + s);
                return DataResult.success(
                        tag ? new MTag(TagKey.create(Registries.ITEM, id)) : new MItemLike(WoverCodecs.lazyItem(id))
                );
            },
            m -> m instanceof MTag tag
                    ? "#" + tag.tag().location()
                    : WoverCodecs.itemId(((MItemLike) m).items()[0].asItem()).toString()
    );

    private static final Codec<RecipeMaterial> LIST = Identifier.CODEC.listOf().xmap(
            ids -> {
                ItemLike[] items = ids.stream().map(WoverCodecs::lazyItem).toArray(ItemLike[]::new);
                return new MItemLike(items);
            },
            m -> {
                List<Identifier> ids = new ArrayList<>();
                // asItem turns each ItemLike into its Item so that its registry id can be written,
                // keeping list order.
                for (ItemLike item : ((MItemLike) m).items()) ids.add(WoverCodecs.itemId(item.asItem()));
                return ids;
            }
    );

    /**
     * Decoding tries the single string form first and then the list, and either branch returns the
     * decoded material unchanged.
     */
    static final Codec<RecipeMaterial> CODEC = Codec.either(SINGLE, LIST).flatXmap(
            either -> DataResult.success(either.map(m -> m, m -> m)),
            material -> {
                // A supplier is unwrapped first, so the encoded form reflects the material it
                // resolves to, not the supplier itself.
                RecipeMaterial resolved = material instanceof MSupplier s ? s.resolve() : material;
                if (resolved instanceof MTag) return DataResult.success(Either.left(resolved));
                if (resolved instanceof MItemStack stacks) {
                    ItemLike[] items = new ItemLike[stacks.stacks().length];
                    for (int i = 0; i < items.length; i++) {
                        ItemStack stack = stacks.stacks()[i];
                        // Only a bare single item has an id form; a stack with count 3, for
                        // example, fails the whole encode.
                        if (stack.getCount() != 1 || !stack.getComponentsPatch().isEmpty()) {
                            return DataResult.error(() -> "An item stack with a count or components has no id form");
                        }
                        items[i] = stack.getItem();
                    }
                    return encodeItems(new MItemLike(items));
                }
                if (resolved instanceof MItemLike items) return encodeItems(items);
                // Any other material type, such as an unresolvable one, cannot be written and
                // reports its class name.
                return DataResult.error(() -> "A recipe material of type " + resolved.getClass().getSimpleName() + " has no id form");
            }
    );

    /**
     * Only a length of exactly one picks the string form; an empty material takes the list branch
     * and encodes as an empty list, since SINGLE would have no first item to read.
     */
    private static DataResult<Either<RecipeMaterial, RecipeMaterial>> encodeItems(MItemLike items) {
        // A single item is written as a plain id, anything else as a list of ids.
        return DataResult.success(items.items().length == 1 ? Either.left(items) : Either.right(items));
    }
}
