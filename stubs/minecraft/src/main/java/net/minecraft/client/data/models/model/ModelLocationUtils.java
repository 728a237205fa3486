// Stand-in for Minecraft (not served from Maven Central): where the model of an item lives: <namespace>:item/<path>.
package net.minecraft.client.data.models.model;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

public final class ModelLocationUtils {
    private ModelLocationUtils() {
    }

    public static Identifier getModelLocation(Item item) {
        return BuiltInRegistries.ITEM.getKey(item).withPrefix("item/");
    }

    public static Identifier getModelLocation(Item item, String suffix) {
        return getModelLocation(item).withSuffix(suffix);
    }
}
