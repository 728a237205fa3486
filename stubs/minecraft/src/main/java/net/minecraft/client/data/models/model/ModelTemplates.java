// Stand-in for Minecraft (not served from Maven Central): the game's item model templates.
package net.minecraft.client.data.models.model;

import java.util.Optional;

import net.minecraft.resources.Identifier;

public final class ModelTemplates {
    public static final ModelTemplate FLAT_ITEM = new ModelTemplate(Optional.of(Identifier.withDefaultNamespace("item/generated")), Optional.empty(), TextureSlot.LAYER0);
    public static final ModelTemplate FLAT_HANDHELD_ITEM = new ModelTemplate(Optional.of(Identifier.withDefaultNamespace("item/handheld")), Optional.empty(), TextureSlot.LAYER0);

    private ModelTemplates() {
    }
}
