// Stand-in for Minecraft (not served from Maven Central): what items do when used on a cauldron, by its content.
package net.minecraft.core.cauldron;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.world.item.Item;

public final class CauldronInteractions {
    /** The interactions of one content, by item. */
    public record Dispatcher(String name, Map<Item, Object> map) {
    }

    public static final Dispatcher WATER = new Dispatcher("water", new IdentityHashMap<>());

    private CauldronInteractions() {
    }
}
