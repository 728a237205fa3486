/*
 * Defines the equipment category with three kinds, armor, tool and elytra, each declaring its
 * accepted optional inputs and turning them into vanilla item properties during resolve. Armor and
 * elytra share applyArmor, which reads the armor material, type and target body, calls the
 * matching humanoid, wolf or horse armor method, and reports whether a material was given. Tools
 * need a tier and a slot together. They look up the tier's values for that slot and choose sword,
 * spear or generic tool properties plus the fitting model. Each kind creates its item through the
 * shared ItemInputs factory once resolve has filled the properties.
 */
package de.seltavel.wover.item.api.classify;

import de.seltavel.wover.block.api.classify.InputCodecs;
import de.seltavel.wover.block.api.model.ModelTraitLibrary;
import de.seltavel.wover.complex.api.equipment.ToolSlot;
import de.seltavel.wover.complex.api.equipment.ToolTier;
import de.seltavel.wover.core.api.codec.WoverCodecs;
import de.seltavel.wover.entrypoint.LibWoverSets;
import de.seltavel.wover.item.impl.armor.ArmorMaterialDefinitions;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.item.equipment.EquipmentAssets;
import net.minecraft.world.item.equipment.Equippable;

/**
 * The classified equipment category: armor, tools and elytra.
 *
 */
public final class Equipment {
    public static final ItemCategory CATEGORY = ItemCategory.register(LibWoverSets.C, "equipment");

    /**
     * Selects which armor properties method applyArmor calls. Only HUMANOID passes ARMOR_TYPE on,
     * yet applyArmor requires that type for every value.
     */
    public enum ArmorFor {
        HUMANOID,
        WOLF,
        HORSE
    }

    // ---- canonical inputs ----------------------------------------------

    public static final ItemInput<ArmorMaterial> ARMOR_MATERIAL = ItemInput.optional(
            LibWoverSets.C, "equipment/armor_material",
            ArmorMaterial.class, ArmorMaterialDefinitions.CODEC);
    /** which armor slot this piece occupies (vanilla {@link ArmorType}). */
    public static final ItemInput<ArmorType> ARMOR_TYPE = ItemInput.optional(
            LibWoverSets.C, "equipment/armor_type", ArmorType.class, ArmorType.CODEC);
    /**
     * Defaults to HUMANOID when unset, which is why applyArmor reads it with input and not
     * optional.
     */
    public static final ItemInput<ArmorFor> ARMOR_FOR = ItemInput.optional(
            LibWoverSets.C, "equipment/armor_for", ArmorFor.class, WoverCodecs.enumOf(ArmorFor.class), ArmorFor.HUMANOID);
    /** Optional trim material applied to the armor item. */
    public static final ItemInput<ResourceKey> TRIM_MATERIAL = ItemInput.optional(
            LibWoverSets.C, "equipment/trim_material", ResourceKey.class, InputCodecs.TRIM_MATERIAL);

    /** Tool tier; must be given together with {@link #TOOL_SLOT} **/
    public static final ItemInput<ToolTier> TOOL_TIER = ItemInput.optional(
            LibWoverSets.C, "equipment/tool_tier", ToolTier.class, ToolTier.CODEC);
    /**
     * Decoded by enum constant through WoverCodecs.enumOf; must be given together with TOOL_TIER.
     */
    public static final ItemInput<ToolSlot> TOOL_SLOT = ItemInput.optional(
            LibWoverSets.C, "equipment/tool_slot", ToolSlot.class, WoverCodecs.enumOf(ToolSlot.class));

    /** Repair item of the elytra kind (a single item, phantom membrane by default). */
    public static final ItemInput<Item> REPAIR_ITEM = ItemInput.optional(
            LibWoverSets.C, "equipment/repair_item", Item.class, WoverCodecs.ITEM, Items.PHANTOM_MEMBRANE);

    private Equipment() {
    }

    /**
     * Armor requires a material: resolve throws a MissingItemInputException naming ARMOR_MATERIAL
     * when applyArmor reports none.
     */
    public static final ItemKind ARMOR = new ItemKind(
            LibWoverSets.C, "equipment/armor", CATEGORY,
            List.of(ARMOR_MATERIAL, ARMOR_TYPE, ARMOR_FOR, TRIM_MATERIAL, ItemInputs.FACTORY)
    ) {
        @Override
        public void resolve(ItemContext ctx) {
            if (!applyArmor(ctx)) throw new MissingItemInputException(ctx.id(), this, ARMOR_MATERIAL);

            // The trim is optional and is applied only after the armor properties are set.
            ctx.optional(TRIM_MATERIAL).ifPresent(material -> ctx.properties().trimMaterial(material));
        }

        @Override
        public Item create(Item.Properties properties, ItemContext ctx) {
            return ItemInputs.create(properties, ctx);
        }
    };

    public static final ItemKind TOOL = new ItemKind(
            LibWoverSets.C, "equipment/tool",
            CATEGORY, List.of(TOOL_TIER, TOOL_SLOT, ItemInputs.FACTORY)
    ) {

        @Override
        public void resolve(ItemContext ctx) {
            //// ONLY configure with TOOL_SLOT AND TOOL_TIER
            ////   - or - neither of them
            var tierInput = ctx.optional(TOOL_TIER);
            var slotInput = ctx.optional(TOOL_SLOT);

            // Example: with neither input, the item gets no tool properties. With only a tier, the
            // slot lookup throws naming TOOL_SLOT; with only a slot, the tier lookup throws first,
            // naming TOOL_TIER.
            if (tierInput.isEmpty() && slotInput.isEmpty()) return; //// do nothing
            ToolTier tier = tierInput.orElseThrow(() -> new MissingItemInputException(ctx.id(), this, TOOL_TIER));
            ToolSlot slot = slotInput.orElseThrow(() -> new MissingItemInputException(ctx.id(), this, TOOL_SLOT));

            // A tier may have no values for a slot; a null result becomes an
            // IllegalArgumentException naming both the slot and the tier.
            ToolTier.ToolValues values = tier.getValues(slot);
            if (values == null) {
                throw new IllegalArgumentException("No values for slot " + slot + " in tier " + tier);
            }

            //// use the handheld model where the slot asks for it
            if (slot.handheldModel) {
                // This is chosen before the switch, so for the spear slot the spear model is set
                // after it.
                ctx.model(ModelTraitLibrary.handheld());
            }

            Item.Properties properties = ctx.properties();
            switch (slot) {
                // Like the other tool slots, the sword gets the attack damage unrounded.
                case SWORD_SLOT -> properties.sword(
                        tier.toolMaterial,
                        values.attackDamage(),
                        values.attackSpeed()
                );
                // The spear needs its own tuning inside the slot values; without it, resolve fails
                // instead of falling back to other values.
                case SPEAR_SLOT -> {
                    var t = values.spearTuning();
                    if (t == null) throw new IllegalArgumentException("No spear tuning configured for tier " + tier);

                    properties.spear(
                            tier.toolMaterial,
                            t.attackDuration(),
                            t.damageMultiplier(),
                            t.delay(),
                            t.dismountTime(),
                            t.dismountThreshold(),
                            t.knockbackTime(),
                            t.knockbackThreshold(),
                            t.damageTime(),
                            t.damageThreshold()
                    );
                    // Set after the spear properties and after any handheld model chosen above.
                    ctx.model(ModelTraitLibrary.spear());
                }
                // Every slot other than sword and spear becomes a generic tool, with the mineable
                // block tag taken from requireMinableTag for that slot, tier and values.
                default -> properties.tool(
                        tier.toolMaterial,
                        ToolTier.requireMinableTag(slot, tier, values),
                        values.attackDamage(),
                        values.attackSpeed(),
                        values.disableBlockingForSeconds()
                );
            }
        }

        @Override
        public Item create(Item.Properties properties, ItemContext ctx) {
            return ItemInputs.create(properties, ctx);
        }
    };

    /**
     * Unlike the armor kind, the elytra kind does not throw without an armor material, and it adds
     * the repair item input.
     */
    public static final ItemKind ELYTRA = new ItemKind(
            LibWoverSets.C, "equipment/elytra",
            CATEGORY, List.of(REPAIR_ITEM, ARMOR_MATERIAL, ARMOR_TYPE, ARMOR_FOR, ItemInputs.FACTORY)
    ) {
        @Override
        public void resolve(ItemContext ctx) {
            // The tags and the elytra model are added to every elytra, whether or not any armor
            // input is given.
            ctx.addTags(ItemTags.DURABILITY_ENCHANTABLE, ItemTags.EQUIPPABLE_ENCHANTABLE);
            ctx.model(ModelTraitLibrary.elytra());

            boolean hasEquipmentAssets = applyArmor(ctx);

            // REPAIR_ITEM is read with input, so the phantom membrane default applies when it is
            // unset.
            ctx.properties()
                    .component(DataComponents.GLIDER, Unit.INSTANCE)
                    .repairable(ctx.input(REPAIR_ITEM));

            // This chest equippable with the elytra asset is added only when no armor material was
            // given. With a material, the properties set by applyArmor are left as they are.
            if (!hasEquipmentAssets) {
                ctx.properties().component(DataComponents.EQUIPPABLE, Equippable.builder(EquipmentSlot.CHEST)
                        .setEquipSound(SoundEvents.ARMOR_EQUIP_ELYTRA)
                        .setAsset(EquipmentAssets.ELYTRA)
                        .setDamageOnHurt(false) //// vanilla elytra don't take damage when hurt
                        .build());
            }
        }

        @Override
        public Item create(Item.Properties properties, ItemContext ctx) {
            return ItemInputs.create(properties, ctx);
        }
    };

    /**
     * Returns false without touching the properties when no material is given. With a material,
     * ARMOR_TYPE becomes mandatory, and a missing one throws using ctx.kind(), so the error names
     * whichever kind, armor or elytra, is resolving.
     */
    private static boolean applyArmor(ItemContext ctx) {
        Optional<ArmorMaterial> material = ctx.optional(ARMOR_MATERIAL);
        if (material.isEmpty()) return false;

        ArmorType type = ctx.optional(ARMOR_TYPE).orElseThrow(() -> new MissingItemInputException(ctx.id(), ctx.kind(), ARMOR_TYPE));
        ArmorFor armorFor = ctx.input(ARMOR_FOR);
        switch (armorFor) {
            case WOLF -> ctx.properties().wolfArmor(material.get());
            case HORSE -> ctx.properties().horseArmor(material.get());
            case HUMANOID -> ctx.properties().humanoidArmor(material.get(), type);
        }
        return true;
    }
}
