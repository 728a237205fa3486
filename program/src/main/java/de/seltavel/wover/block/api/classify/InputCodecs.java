/*
 * Gathers the codecs that kind inputs use. Most are aliases of the WoverCodecs or trait codecs,
 * and a few are built here: a model supplier, registry keys, and RGB colours.
 */
package de.seltavel.wover.block.api.classify;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import de.seltavel.wover.block.api.model.BlockModel;
import de.seltavel.wover.block.impl.classify.LootOutputTrait;
import de.seltavel.wover.block.impl.classify.RecipeOutputTrait;
import de.seltavel.wover.core.api.codec.WoverCodecs;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.TagKey;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.JukeboxSong;
import net.minecraft.world.item.equipment.trim.TrimMaterial;
import net.minecraft.world.level.block.Block;

/**
 * Codecs for kind inputs.
 */
public final class InputCodecs {
    private InputCodecs() {
    }

    /**
     * Each alias is the very same codec instance as its source, not a copy.
     */
    public static final Codec<TagKey<Block>> BLOCK_TAG = WoverCodecs.BLOCK_TAG;
    public static final Codec<TagKey<Item>> ITEM_TAG = WoverCodecs.ITEM_TAG;
    public static final Codec<Supplier<Block>> BLOCK_SUPPLIER = WoverCodecs.BLOCK_SUPPLIER;
    public static final Codec<Supplier<Item>> ITEM_SUPPLIER = WoverCodecs.ITEM_SUPPLIER;
    /**
     * Decoding wraps the parsed model in a supplier that always returns it. Encoding calls
     * supplier.get() every time and returns an error result instead of encoding when the value is
     * not a BlockModel. The value is typed Object so that the instanceof check compiles for any
     * result.
     */
    public static final Codec<Supplier<BlockModel>> MODEL = BlockModel.CODEC.codec().flatXmap(
            model -> DataResult.success((Supplier<BlockModel>) () -> model),
            supplier -> {
                Object model = supplier.get();
                return model instanceof BlockModel withTemplate
                        ? DataResult.success(withTemplate)
                        : DataResult.error(() -> "The model is " + model + ", not a BlockModel with a template");
            }
    );
    /**
     * The trait's MapCodec is turned into a plain Codec here, whereas the recipe trait's codec is
     * already one.
     */
    public static final Codec<LootOutputTrait> LOOT = LootOutputTrait.CODEC.codec();
    public static final Codec<RecipeOutputTrait> RECIPE = RecipeOutputTrait.CODEC;
    public static final Codec<EntityType<?>> ENTITY_TYPE = WoverCodecs.ENTITY_TYPE;
    public static final Codec<Holder<SoundEvent>> SOUND_EVENT = WoverCodecs.SOUND_EVENT;
    /**
     * ResourceKey.codec only maps an id into a key of the given registry and does not check that
     * the entry exists.
     */
    public static final Codec<ResourceKey<TrimMaterial>> TRIM_MATERIAL =
            ResourceKey.codec(Registries.TRIM_MATERIAL);
    public static final Codec<ResourceKey<JukeboxSong>> JUKEBOX_SONG =
            ResourceKey.codec(Registries.JUKEBOX_SONG);
    public static final Codec<List<Identifier>> IDENTIFIERS = Identifier.CODEC.listOf();

    /**
     * An RGB colour, written as {@code "#RRGGBB"} or as a bare integer, stored as an {@code int} with alpha
     * discarded.
     */
    public static final Codec<Integer> RGB_COLOR = Codec.withAlternative(ExtraCodecs.STRING_RGB_COLOR, Codec.INT)
            .xmap(color -> color & 0x00FFFFFF, color -> color & 0x00FFFFFF);

    /**
     * Each element goes through RGB_COLOR's mask in both directions, so a bare integer 0xFF336699
     * is stored as 0x336699. Encoding writes the primary form, the "#RRGGBB" string.
     */
    public static final Codec<List<Integer>> RGB_COLORS = RGB_COLOR.listOf();

    /** A list of strings, as an array. */
    public static final Codec<String[]> STRING_ARRAY = WoverCodecs.array(Codec.STRING, String[]::new);
}
