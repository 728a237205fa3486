package de.seltavel.wover.item.api.classify;

import com.mojang.serialization.Codec;

import de.seltavel.wover.core.api.codec.WoverCodecs;
import de.seltavel.wover.entrypoint.LibWoverItem;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.ItemAttributeModifiers;

/**
 * The {@link ItemInput optional} inputs every item accepts. Each maps to a plain
 * vanilla {@link Item.Properties} call and is applied for any definition.
 */
public final class CommonItemInputs {
    private CommonItemInputs() {}

    /** The maximum stack size (e.g. 16 for ender pearls). */
    public static final ItemInput<Integer> STACKS_TO = ItemInput.optional(
            LibWoverItem.C,
            "stacks_to",
            Integer.class,
            ExtraCodecs.intRange(1, 99)
    );
    /** Make the item damageable with the given durability (most tools). */
    public static final ItemInput<Integer> DURABILITY = ItemInput.optional(LibWoverItem.C, "durability", Integer.class, ExtraCodecs.POSITIVE_INT);
    /** The hover-text rarity colour. */
    public static final ItemInput<net.minecraft.world.item.Rarity> RARITY = ItemInput.optional(
            LibWoverItem.C,
            "rarity",
            Rarity.class,
            WoverCodecs.enumOf(Rarity.class)
    );
    /** Whether the item survives fires and lava (netherite). */
    public static final ItemInput<Boolean> FIRE_RESISTANT = ItemInput.optional(LibWoverItem.C, "fire_resistant", Boolean.class, Codec.BOOL);
    /** The item an anvil repairs this item with (diamond tools → diamond). */
    public static final ItemInput<Item> REPAIRABLE = ItemInput.optional(LibWoverItem.C, "repairable", Item.class, WoverCodecs.ITEM);
    /** What this item becomes when "used up" (honey bottle → bottle). */
    public static final ItemInput<Item> USING_CONVERTS_TO = ItemInput.optional(LibWoverItem.C, "using_converts_to", Item.class, WoverCodecs.ITEM);
    /** Force the enchantment glint on or off. */
    public static final ItemInput<Boolean> GLINT = ItemInput.optional(LibWoverItem.C, "glint", Boolean.class, Codec.BOOL);
    /** Attribute modifiers granted by the item. Goes through
     * {@link ItemContext#addAttribute} so it adds to other contributions rather than
     * replacing them. */
    public static final ItemInput<ItemAttributeModifiers> ATTRIBUTES = ItemInput.optional(
            LibWoverItem.C,
            "attributes",
            ItemAttributeModifiers.class,
            ItemAttributeModifiers.CODEC
    );

    /** All common inputs. */
    public static final List<ItemInput<?>> ALL = List.of(
            STACKS_TO, DURABILITY, RARITY, FIRE_RESISTANT, REPAIRABLE, USING_CONVERTS_TO, GLINT,
            ATTRIBUTES
    );

    /// Apply whichever inputs are present as vanilla {@link Item.Properties} calls.
    static void apply(ItemContext ctx) {
        // Absent inputs leave the properties untouched, so whatever the kind set in prepare or
        // resolve stays in place.
        Item.Properties p = ctx.properties();
        // Durability goes before stacksTo because vanilla's durability call also sets the stack
        // size, and an explicit stacks_to value must win.
        ctx.optional(DURABILITY).ifPresent(p::durability);
        ctx.optional(STACKS_TO).ifPresent(p::stacksTo);
        ctx.optional(RARITY).ifPresent(p::rarity);
        // Only true calls fireResistant(); false changes nothing and never undoes a fire
        // resistance set earlier.
        ctx.optional(FIRE_RESISTANT).ifPresent(fireResistant -> {
            if (fireResistant) p.fireResistant();
        });

        ctx.optional(REPAIRABLE).ifPresent(p::repairable);
        ctx.optional(USING_CONVERTS_TO).ifPresent(p::usingConvertsTo);
        // Unlike fire_resistant, false matters here: it forces the glint off.
        ctx.optional(GLINT).ifPresent(glint -> p.component(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, glint));
        ctx.optional(ATTRIBUTES).ifPresent(attributes -> {
            // Each entry goes through addAttribute, so ItemDefinition.build merges it with entries
            // from prepare and resolve into one attributes component.
            attributes.modifiers().forEach(entry -> ctx.addAttribute(
                    entry.attribute(),
                    entry.modifier(),
                    entry.slot()
            ));
        });
    }
}
