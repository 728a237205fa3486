// Stand-in for Minecraft under Fabric's intermediary names (not served from Maven Central): an item (Item), one
// instance for each item of the Mojang-named stand-in, so items compare by identity.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.item.Item;

public final class class_1792 {
    private static final Map<Item, class_1792> ALL = new ConcurrentHashMap<>();
    private final Item item;

    private class_1792(Item item) {
        this.item = item;
    }

    public static class_1792 of(Item item) {
        return ALL.computeIfAbsent(item, class_1792::new);
    }

    public Item unwrap() {
        return item;
    }

    @Override
    public String toString() {
        return item.toString();
    }
}
