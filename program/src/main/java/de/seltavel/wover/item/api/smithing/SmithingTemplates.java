/*
 * Builds SmithingTemplateItem instances through a fluent builder that collects icon lists, item
 * properties and an optional item key. It then derives all four tooltip texts from one translation
 * prefix made from the mod's namespace and the template name.
 */
package de.seltavel.wover.item.api.smithing;

import de.seltavel.wunderlib.core.api.ModCore;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SmithingTemplateItem;

/** Builds smithing template items, their texts named after the template. */
public final class SmithingTemplates {
    private SmithingTemplates() {
    }

    public static Builder create(ModCore core, String name) {
        return new Builder(core, name);
    }

    public static final class Builder {
        private final ModCore core;
        private final String name;
        /**
         * Both icon lists default to empty and are copied when set, so later changes to the
         * caller's list do not reach the builder.
         */
        private List<Identifier> baseSlotEmptyIcons = List.of();
        private List<Identifier> additionalSlotEmptyIcons = List.of();
        private Item.Properties properties = new Item.Properties();
        private ResourceKey<Item> itemKey;

        private Builder(ModCore core, String name) {
            this.core = core;
            this.name = name;
        }

        /** The item path of the template named {@code name}. */
        public static String itemPath(String name) {
            // For the name "copper" this gives "copper_smithing_template".
            return name + "_smithing_template";
        }

        public Builder setBaseSlotEmptyIcons(List<Identifier> icons) {
            this.baseSlotEmptyIcons = List.copyOf(icons);
            return this;
        }

        public Builder setAdditionalSlotEmptyIcons(List<Identifier> icons) {
            this.additionalSlotEmptyIcons = List.copyOf(icons);
            return this;
        }

        public Builder setProperties(Item.Properties properties) {
            this.properties = properties;
            return this;
        }

        public Builder itemKey(ResourceKey<Item> key) {
            this.itemKey = key;
            return this;
        }

        public SmithingTemplateItem build() {
            // With namespace "mymod" and name "copper" the prefix is
            // "item.mymod.smithing_template.copper", and the four texts add .applies_to,
            // .ingredients and the two slot descriptions to it.
            String prefix = "item." + core.namespace + ".smithing_template." + name;
            // Without an item key the properties are passed on unchanged; a key is set on the
            // caller's own Properties object, not on a copy.
            if (itemKey != null) properties.setId(itemKey);
            return new SmithingTemplateItem(
                    Component.translatable(prefix + ".applies_to"),
                    Component.translatable(prefix + ".ingredients"),
                    Component.translatable(prefix + ".base_slot_description"),
                    Component.translatable(prefix + ".additions_slot_description"),
                    baseSlotEmptyIcons,
                    additionalSlotEmptyIcons,
                    properties);
        }
    }
}
