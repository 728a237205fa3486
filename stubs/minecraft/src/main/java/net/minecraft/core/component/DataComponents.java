// Stand-in for Minecraft (not served from Maven Central): the vanilla item components the code names, registered under their ids.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import java.util.function.UnaryOperator;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Unit;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.DamageResistant;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.LodestoneTracker;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.saveddata.maps.MapId;

public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data", b -> b.persistent(CustomData.CODEC));
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size", b -> b.persistent(Codec.intRange(1, 99)));
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage", b -> b.persistent(Codec.intRange(1, Integer.MAX_VALUE)));
    public static final DataComponentType<Integer> DAMAGE = register("damage", b -> b.persistent(Codec.intRange(0, Integer.MAX_VALUE)));
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name", b -> b.persistent(ComponentSerialization.CODEC));
    public static final DataComponentType<Component> ITEM_NAME = register("item_name", b -> b.persistent(ComponentSerialization.CODEC));
    public static final DataComponentType<ItemLore> LORE = register("lore", b -> b.persistent(ItemLore.CODEC));
    public static final DataComponentType<Rarity> RARITY = register("rarity", b -> b.persistent(Rarity.CODEC));
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = register("attribute_modifiers", b -> b.persistent(ItemAttributeModifiers.CODEC));
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = register("enchantment_glint_override", b -> b.persistent(Codec.BOOL));
    public static final DataComponentType<Unit> GLIDER = register("glider", b -> b.persistent(com.mojang.serialization.MapCodec.unit(Unit.INSTANCE).codec()));
    public static final DataComponentType<FoodProperties> FOOD = register("food", b -> b.persistent(FoodProperties.DIRECT_CODEC));
    public static final DataComponentType<Consumable> CONSUMABLE = register("consumable", b -> b.persistent(Consumable.CODEC));
    public static final DataComponentType<DamageResistant> DAMAGE_RESISTANT = register("damage_resistant", b -> b.persistent(DamageResistant.CODEC));
    /**
     * In this stub the value is the bare item set, so it is read directly as a tag or list of
     * items; Minecraft wraps it in a Repairable record whose codec reads the set from an "items"
     * field.
     */
    public static final DataComponentType<HolderSet<Item>> REPAIRABLE = register("repairable",
            b -> b.persistent(net.minecraft.core.registries.codec.RegistryCodecs.holderSet(Registries.ITEM)));
    public static final DataComponentType<MapId> MAP_ID = register("map_id", b -> b.persistent(MapId.CODEC));
    public static final DataComponentType<net.minecraft.world.level.saveddata.maps.MapDecorations> MAP_DECORATIONS = register("map_decorations",
            b -> b.persistent(net.minecraft.world.level.saveddata.maps.MapDecorations.CODEC));
    public static final DataComponentType<ItemContainerContents> CONTAINER = register("container", b -> b.persistent(ItemContainerContents.CODEC));
    public static final DataComponentType<BlockItemStateProperties> BLOCK_STATE = register("block_state", b -> b.persistent(BlockItemStateProperties.CODEC));
    public static final DataComponentType<BundleContents> BUNDLE_CONTENTS = register("bundle_contents", b -> b.persistent(BundleContents.CODEC));
    public static final DataComponentType<LodestoneTracker> LODESTONE_TRACKER = register("lodestone_tracker", b -> b.persistent(LodestoneTracker.CODEC));
    public static final DataComponentType<net.minecraft.world.item.equipment.Equippable> EQUIPPABLE = register("equippable",
            b -> b.persistent(net.minecraft.world.item.equipment.Equippable.CODEC));
    public static final DataComponentType<net.minecraft.world.item.component.Compostable> COMPOSTABLE = register("compostable", b -> b.persistent(net.minecraft.world.item.component.Compostable.CODEC));
    public static final DataComponentType<net.minecraft.world.item.component.CookingFuel> COOKING_FUEL = register("cooking_fuel", b -> b.persistent(net.minecraft.world.item.component.CookingFuel.CODEC));
    public static final DataComponentType<net.minecraft.core.Holder<BlockTransformer>> BLOCK_TRANSFORMER = register("block_transformer", b -> b);
    /**
     * In this stub the value is a plain item read by its id; Minecraft's use_remainder holds a
     * UseRemainder record whose codec reads a whole item stack, with count and components, from a
     * "convert_into" field.
     */
    public static final DataComponentType<Item> USE_REMAINDER = register("use_remainder", b -> b.persistent(BuiltInRegistries.ITEM.byNameCodec()));
    public static final DataComponentType<net.minecraft.resources.ResourceKey<net.minecraft.world.item.JukeboxSong>> JUKEBOX_PLAYABLE = register("jukebox_playable",
            b -> b.persistent(net.minecraft.resources.ResourceKey.codec(net.minecraft.core.registries.Registries.JUKEBOX_SONG)));
    public static final DataComponentType<SignText> SIGN_TEXT_FRONT = register("sign_text_front", b -> b.persistent(SignText.CODEC));
    public static final DataComponentType<SignText> SIGN_TEXT_BACK = register("sign_text_back", b -> b.persistent(SignText.CODEC));

    private DataComponents() {
    }

    private static <T> DataComponentType<T> register(String id, UnaryOperator<DataComponentType.Builder<T>> builder) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, Identifier.withDefaultNamespace(id), builder.apply(DataComponentType.builder()).build());
    }
}
