package de.seltavel.wover.item;

import de.seltavel.wover.block.api.classify.BlockDefinitionsEntrypoint;
import de.seltavel.wover.block.api.classify.Functional;
import de.seltavel.wover.block.api.classify.KindTemplates;
import de.seltavel.wover.block.api.classify.Material;
import de.seltavel.wover.block.api.classify.MaterialValues;
import de.seltavel.wover.block.api.classify.Structural;
import de.seltavel.wover.datagen.api.PackBuilder;
import de.seltavel.wover.datagen.api.WoverDataGenEntryPoint;
import de.seltavel.wover.datagen.api.provider.WoverArmorMaterialProvider;
import de.seltavel.wover.item.api.ItemRegistry;
import de.seltavel.wover.item.api.armor.CustomArmorMaterial;
import de.seltavel.wover.item.api.classify.Consumable;
import de.seltavel.wover.item.api.classify.DefinitionContext;
import de.seltavel.wover.item.api.classify.DefinitionEvents;
import de.seltavel.wover.item.api.classify.Equipment;
import de.seltavel.wover.item.api.classify.Misc;
import de.seltavel.wover.item.api.classify.Vehicle;
import de.seltavel.wover.sets.api.classify.BlockSet;
import de.seltavel.wover.tabs.api.CreativeTabKey;
import de.seltavel.wunderlib.core.api.ModCore;

import java.util.EnumMap;
import java.util.Map;

import net.fabricmc.api.ModInitializer;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.item.equipment.EquipmentAssets;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.WoodType;

/**
 * The namespace itemtest of the test content mod: an item and two block sets defined in code when the registries freeze
 * (main), and a block set and items defined in code for data generation (wover.block.definitions), which writes them,
 * their recipes, a creative tab and an armor material as files. Its hand-written files are under data/itemtest/.
 */
public final class ItemTestContent implements ModInitializer, BlockDefinitionsEntrypoint {
    static final ModCore C = ModCore.create("itemtest");
    static final CreativeTabKey KITCHEN = CreativeTabKey.create(C, "kitchen", C.id("honey_cake"));

    @Override
    public void onInitialize() {
        DefinitionEvents.runtime(C).subscribe(ctx -> {
            ItemRegistry.forMod(C).key("apple_pie", Item.class).defineAs(ctx, Consumable.FOOD)
                    .input(Consumable.NUTRITION, 8)
                    .input(Consumable.SATURATION, 0.6f)
                    .buildAndRegister();
            BlockSet.of(C, Material.STONE.base()).named("slate")
                    .source(Structural.CUBE)
                    .kindsFromTemplate(KindTemplates.COMMON_STONE_SHAPES)
                    .register(ctx);
            // A wood set whose hanging sign also hangs on walls.
            BlockSet.of(C, Material.WOOD.instance(C, "larch").value(MaterialValues.WOOD_TYPE, WoodType.OAK).register())
                    .kind(Functional.HANGING_SIGN, sign -> sign.input(Functional.HANGING_SIGN.STRIPPED_LOG, Blocks.OAK_LOG))
                    .register(ctx);
        });
    }

    @Override
    public void defineBlocks(DefinitionContext ctx) {
        // The stairs are added before the cube they are made of: the set registers the cube first.
        BlockSet.of(C, Material.STONE.base()).named("basalt")
                .kinds(Structural.STAIRS)
                .source(Structural.CUBE)
                .register(ctx);
        // A wood set's boat is made of the set's planks.
        BlockSet.of(C, Material.WOOD.base()).named("maple").source(Structural.CUBE).itemKinds(Vehicle.BOAT).register(ctx);
        ItemRegistry items = ItemRegistry.forMod(C);
        items.key("honey_cake", Item.class).defineAs(ctx, Consumable.FOOD)
                .input(Consumable.NUTRITION, 6).creativeTab(KITCHEN).buildAndRegister();
        items.key("blue_ball", Item.class).defineAs(ctx, Misc.BALL)
                .input(Misc.BALL_MASS, 3f).creativeTab(KITCHEN).buildAndRegister();
        // repaired with an item of a mod that is not loaded: data generation stands a placeholder in for it
        Item feather = ctx.foreignItem(ItemRegistry.forMod(ModCore.create("birds")).key("feather", Item.class));
        items.key("wings", Item.class).defineAs(ctx, Equipment.ELYTRA).input(Equipment.REPAIR_ITEM, feather).buildAndRegister();
    }

    /** The namespace's data generation: wover's providers, and its armor material registered in code. */
    public static final class Datagen extends WoverDataGenEntryPoint {
        static final ArmorMaterial TIN = CustomArmorMaterial.register(C.id("tin"), new ArmorMaterial(9,
                new EnumMap<>(Map.of(ArmorType.HELMET, 2)), 5, SoundEvents.ARMOR_EQUIP_GENERIC, 0f, 0f,
                TagKey.create(Registries.ITEM, C.id("tin_ingots")), ResourceKey.create(EquipmentAssets.ROOT_ID, C.id("tin"))));

        @Override
        protected ModCore modCore() {
            return C;
        }

        @Override
        protected void onInitializeProviders(PackBuilder pack) {
            pack.addProvider(core -> new WoverArmorMaterialProvider(core, TIN));
        }
    }
}
