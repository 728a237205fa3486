// Stand-in for Minecraft (not served from Maven Central): a smithing template with its texts and the icons of its empty slots.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class SmithingTemplateItem extends Item {
    public SmithingTemplateItem(Component appliesTo, Component ingredients, Component baseSlotDescription,
                                Component additionsSlotDescription, List<Identifier> baseSlotEmptyIcons,
                                List<Identifier> additionalSlotEmptyIcons, Item.Properties properties) {
        super(properties);
    }
}
