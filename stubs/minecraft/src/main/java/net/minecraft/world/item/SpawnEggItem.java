// Stand-in for Minecraft (not served from Maven Central): an item that spawns its entity type.
package net.minecraft.world.item;

import net.minecraft.world.entity.EntityType;

public class SpawnEggItem extends Item {
    public SpawnEggItem(Item.Properties properties) {
        super(properties);
    }

    /** The type the stack's item spawns; null for no spawn egg. */
    public static EntityType<?> getType(ItemStack stack) {
        return stack.getItem().spawnEggType();
    }
}
