// Stand-in for Minecraft (not served from Maven Central): what a recipe slot accepts: items by id or an item tag
// ("minecraft:stick", "#minecraft:planks" or a list of ids); a tag is read when the ingredient is used.
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class Ingredient implements Predicate<ItemStack> {
    private static final Codec<Holder<Item>> ITEM = BuiltInRegistries.ITEM.holderByNameCodec().validate(h ->
            h.value() == net.minecraft.world.item.Items.AIR ? DataResult.error(() -> "Item must not be minecraft:air") : DataResult.success(h));
    private static final Codec<Ingredient> SINGLE = Codec.STRING.comapFlatMap(text -> {
        if (!text.startsWith("#")) return ITEM.parse(com.mojang.serialization.JsonOps.INSTANCE, new com.google.gson.JsonPrimitive(text)).map(h -> new Ingredient(List.of(h), null));
        Identifier id = Identifier.tryParse(text.substring(1));
        return id == null ? DataResult.error(() -> "Not a tag: " + text) : DataResult.success(new Ingredient(List.of(), TagKey.create(Registries.ITEM, id)));
    }, ingredient -> ingredient.tag != null ? "#" + ingredient.tag.location() : ingredient.items.getFirst().getRegisteredName());
    public static final Codec<Ingredient> CODEC = Codec.either(SINGLE, ITEM.listOf(1, Integer.MAX_VALUE)).xmap(
            either -> either.map(i -> i, items -> new Ingredient(items, null)),
            ingredient -> ingredient.tag == null && ingredient.items.size() > 1 ? Either.right(ingredient.items) : Either.left(ingredient));

    private final List<Holder<Item>> items;
    private final TagKey<Item> tag;

    private Ingredient(List<Holder<Item>> items, TagKey<Item> tag) {
        this.items = List.copyOf(items);
        this.tag = tag;
    }

    /** The accepted items; those of a tag as the tag is bound now. */
    public Stream<Holder<Item>> items() {
        if (tag == null) return items.stream();
        return BuiltInRegistries.ITEM.get(tag).map(HolderSet::stream).orElseGet(Stream::empty);
    }

    @Override
    public boolean test(ItemStack stack) {
        return !stack.isEmpty() && items().anyMatch(stack::is);
    }

    @Override
    public String toString() {
        return tag != null ? "#" + tag.location() : items.toString();
    }
}
