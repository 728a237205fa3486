// Stand-in for Minecraft (not served from Maven Central): an item type: its default components and the hooks items override.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class Item implements ItemLike {
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();
    public static final int DEFAULT_MAX_STACK_SIZE = 64;

    private final Holder.Reference<Item> builtInRegistryHolder = BuiltInRegistries.ITEM.createIntrusiveHolder(this);
    private DataComponentMap components;
    private final String descriptionId;
    private final net.minecraft.world.entity.EntityType<?> spawnEggType;

    public Item(Properties properties) {
        this.descriptionId = properties.effectiveDescriptionId();
        DataComponentMap.Builder builder = DataComponentMap.builder()
                .set(DataComponents.MAX_STACK_SIZE, DEFAULT_MAX_STACK_SIZE)
                .set(DataComponents.RARITY, Rarity.COMMON)
                .set(DataComponents.ITEM_NAME, Component.translatable(descriptionId));
        properties.componentInitializer.run(builder, null, properties.id);
        this.components = builder.build();
        this.spawnEggType = properties.spawnEggType;
    }

    public DataComponentMap components() {
        return components;
    }

    /** Replaces the default components (the Fabric API's default-component event does so once the items are registered). */
    public void setComponents(DataComponentMap components) {
        this.components = components;
    }

    public Holder.Reference<Item> builtInRegistryHolder() {
        return builtInRegistryHolder;
    }

    @Override
    public Item asItem() {
        return this;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    public Component getName(ItemStack stack) {
        // Reads the item's default components, so a name set on the stack itself is not seen;
        // Minecraft reads the stack's components.
        return stack.getItem().components.getOrDefault(DataComponents.ITEM_NAME, Component.translatable(descriptionId));
    }

    /** The entity type a spawn egg made with these properties spawns; null otherwise. */
    public net.minecraft.world.entity.EntityType<?> spawnEggType() {
        return spawnEggType;
    }

    public boolean allowComponentsUpdateAnimation(ItemStack oldStack, ItemStack newStack) {
        return oldStack.getItem() != newStack.getItem();
    }

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Always passes; Minecraft's default starts eating a consumable and swaps a swappable
        // equippable into its slot.
        return InteractionResult.PASS;
    }

    /** A tool with a block transformer (an axe) turns the block it is used on into the state of its first transform that applies. */
    public InteractionResult useOn(UseOnContext context) {
        Holder<net.minecraft.core.component.BlockTransformer> transformer = context.getItemInHand().get(DataComponents.BLOCK_TRANSFORMER);
        if (transformer == null) return InteractionResult.PASS;
        Level level = context.getLevel();
        return transformer.value().transform(level, level.getRandom(), context.getClickedPos())
                .map(state -> {
                    level.setBlock(context.getClickedPos(), state, 11);
                    return (InteractionResult) InteractionResult.SUCCESS;
                })
                .orElse(InteractionResult.PASS);
    }

    public boolean isFoil(ItemStack stack) {
        return false;
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> builder, TooltipFlag flag) {
    }

    public void inventoryTick(ItemStack stack, ServerLevel level, Entity owner, EquipmentSlot slot) {
    }

    @Override
    public String toString() {
        return BuiltInRegistries.ITEM.getResourceKey(this).map(k -> k.identifier().toString()).orElse(getClass().getSimpleName());
    }

    public interface TooltipContext {
    }

    public static class Properties {
        private net.minecraft.core.component.DataComponentInitializers.Initializer<Item> componentInitializer = (builder, registries, key) -> {
        };
        Item craftingRemainingItem;
        net.minecraft.world.entity.EntityType<?> spawnEggType;
        ResourceKey<Item> id;
        private String descriptionId;
        private boolean blockPrefix;

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            componentInitializer = componentInitializer.andThen((builder, registries, key) -> builder.set(type, value));
            return this;
        }

        public Properties stacksTo(int max) {
            return component(DataComponents.MAX_STACK_SIZE, max);
        }

        public Properties durability(int max) {
            component(DataComponents.MAX_DAMAGE, max);
            component(DataComponents.MAX_STACK_SIZE, 1);
            return component(DataComponents.DAMAGE, 0);
        }

        public Properties rarity(Rarity rarity) {
            return component(DataComponents.RARITY, rarity);
        }

        public Properties fireResistant() {
            return component(DataComponents.DAMAGE_RESISTANT, new net.minecraft.world.item.component.DamageResistant(net.minecraft.tags.DamageTypeTags.IS_FIRE));
        }

        public Properties craftRemainder(Item item) {
            // Only kept on the properties: this Item never reads it, while Minecraft's item
            // reports it as its crafting remainder.
            this.craftingRemainingItem = item;
            return this;
        }

        public Properties food(FoodProperties food) {
            return food(food, net.minecraft.world.item.component.Consumables.DEFAULT_FOOD);
        }

        public Properties food(FoodProperties food, Consumable consumable) {
            return component(DataComponents.FOOD, food).component(DataComponents.CONSUMABLE, consumable);
        }

        public Properties attributes(ItemAttributeModifiers modifiers) {
            return component(DataComponents.ATTRIBUTE_MODIFIERS, modifiers);
        }

        public Properties repairable(Item item) {
            // The bare holder set is the component value here; Minecraft wraps it in a Repairable.
            return component(DataComponents.REPAIRABLE, net.minecraft.core.HolderSet.direct(item.builtInRegistryHolder()));
        }

        public Properties spawnEgg(net.minecraft.world.entity.EntityType<?> type) {
            this.spawnEggType = type;
            return this;
        }

        /** Durability, repair items and the attack modifiers of a weapon of the material. */
        public Properties sword(ToolMaterial material, float attackDamage, float attackSpeed) {
            // Sets only durability and attack modifiers; Minecraft's tool materials also add
            // repair items, enchantability and tool components.
            return weapon(material, attackDamage, attackSpeed);
        }

        public Properties tool(ToolMaterial material, net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> mineable, float attackDamage,
                               float attackSpeed, float disableBlockingForSeconds) {
            // The mineable tag and blocking-disable time are ignored, so no tool or weapon
            // component is set, unlike Minecraft.
            return weapon(material, attackDamage, attackSpeed);
        }

        public Properties spear(ToolMaterial material, float attackDuration, float damageMultiplier, float delay, float dismountTime,
                                float dismountThreshold, float knockbackTime, float knockbackThreshold, float damageTime, float damageThreshold) {
            return weapon(material, damageMultiplier, 1.0F / Math.max(attackDuration, 0.05F) - 4.0F);
        }

        private Properties weapon(ToolMaterial material, float attackDamage, float attackSpeed) {
            durability(material.durability());
            return attributes(new net.minecraft.world.item.component.ItemAttributeModifiers(java.util.List.of(
                    modifier(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE, "base_attack_damage", attackDamage + material.attackDamageBonus(),
                            net.minecraft.world.entity.EquipmentSlotGroup.MAINHAND),
                    modifier(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_SPEED, "base_attack_speed", attackSpeed,
                            net.minecraft.world.entity.EquipmentSlotGroup.MAINHAND))));
        }

        private static net.minecraft.world.item.component.ItemAttributeModifiers.Entry modifier(
                net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute, String id, double amount,
                net.minecraft.world.entity.EquipmentSlotGroup slot) {
            return new net.minecraft.world.item.component.ItemAttributeModifiers.Entry(attribute, new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                    net.minecraft.resources.Identifier.withDefaultNamespace(id), amount, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE), slot);
        }

        /** Durability, the armour value and the equippable look of a piece of the material. */
        public Properties humanoidArmor(net.minecraft.world.item.equipment.ArmorMaterial material, net.minecraft.world.item.equipment.ArmorType type) {
            durability(type.getDurability(material.durability()));
            // Only the armour value becomes a modifier; Minecraft also adds toughness, any
            // knockback resistance, enchantability and repair items.
            return armor(material, type.getSlot(), material.defense().getOrDefault(type, 0));
        }

        public Properties wolfArmor(net.minecraft.world.item.equipment.ArmorMaterial material) {
            durability(net.minecraft.world.item.equipment.ArmorType.BODY.getDurability(4));
            // The equippable here has no entity limit, where Minecraft's fits wolves only.
            return armor(material, net.minecraft.world.entity.EquipmentSlot.BODY, material.defense().getOrDefault(net.minecraft.world.item.equipment.ArmorType.BODY, 0));
        }

        public Properties horseArmor(net.minecraft.world.item.equipment.ArmorMaterial material) {
            stacksTo(1);
            return armor(material, net.minecraft.world.entity.EquipmentSlot.BODY, material.defense().getOrDefault(net.minecraft.world.item.equipment.ArmorType.BODY, 0));
        }

        private Properties armor(net.minecraft.world.item.equipment.ArmorMaterial material, net.minecraft.world.entity.EquipmentSlot slot, int defense) {
            component(DataComponents.EQUIPPABLE, net.minecraft.world.item.equipment.Equippable.builder(slot)
                    .setEquipSound(material.equipSound()).setAsset(material.assetId()).build());
            // Modifier ids use the slot's name, such as armor.chest, where Minecraft uses the
            // armour type's, such as armor.chestplate.
            return attributes(new net.minecraft.world.item.component.ItemAttributeModifiers(java.util.List.of(
                    modifier(net.minecraft.world.entity.ai.attributes.Attributes.ARMOR, "armor." + slot.getName(), defense,
                            net.minecraft.world.entity.EquipmentSlotGroup.valueOf(slot.getName().toUpperCase(java.util.Locale.ROOT))))));
        }

        public Properties trimMaterial(net.minecraft.resources.ResourceKey<net.minecraft.world.item.equipment.trim.TrimMaterial> material) {
            // The key is dropped; Minecraft records it as the trim material the item provides.
            return this;
        }

        public Properties usingConvertsTo(net.minecraft.world.level.ItemLike item) {
            return component(net.minecraft.core.component.DataComponents.USE_REMAINDER, item.asItem());
        }

        public Properties jukeboxPlayable(net.minecraft.resources.ResourceKey<JukeboxSong> song) {
            return component(net.minecraft.core.component.DataComponents.JUKEBOX_PLAYABLE, song);
        }

        public Properties useBlockDescriptionPrefix() {
            this.blockPrefix = true;
            return this;
        }

        String effectiveDescriptionId() {
            if (descriptionId != null) return descriptionId;
            // A missing id gives a placeholder here, where Minecraft throws because the item id is
            // not set.
            if (id == null) return "item.unregistered";
            return (blockPrefix ? "block." : "item.") + id.identifier().getNamespace() + "." + id.identifier().getPath().replace('/', '.');
        }
    }
}
