// Stand-in for Minecraft (not served from Maven Central): the game's own advancement triggers that the program uses.
package net.minecraft.advancements.triggers;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class CriteriaTriggers {
    public static final ChangeDimensionTrigger CHANGED_DIMENSION = register("changed_dimension", new ChangeDimensionTrigger());
    public static final PlayerTrigger LOCATION = register("location", new PlayerTrigger());

    private CriteriaTriggers() {
    }

    private static <T extends CriterionTrigger<?>> T register(String name, T trigger) {
        return Registry.register(BuiltInRegistries.TRIGGER_TYPES, Identifier.withDefaultNamespace(name), trigger);
    }
}
