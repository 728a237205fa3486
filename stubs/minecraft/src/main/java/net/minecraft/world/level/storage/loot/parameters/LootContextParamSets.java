// Stand-in for Minecraft (not served from Maven Central): the parameter sets of the loot table types, by name.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.util.context.ContextKeySet;

public final class LootContextParamSets {
    private static final Map<ContextKeySet, String> NAMES = new LinkedHashMap<>();

    public static final ContextKeySet BLOCK = register("block");
    public static final ContextKeySet GIFT = register("gift");
    public static final ContextKeySet ADVANCEMENT_ENTITY = register("advancement_entity");

    private LootContextParamSets() {
    }

    private static ContextKeySet register(String name) {
        ContextKeySet set = new ContextKeySet(Set.of());
        NAMES.put(set, name);
        return set;
    }

    /** The loot table type written for tables of this parameter set. */
    public static String name(ContextKeySet set) {
        return "minecraft:" + NAMES.getOrDefault(set, "generic");
    }
}
