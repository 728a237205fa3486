// Stand-in for Minecraft (not served from Maven Central): the vanilla status effects the code names, registered under their ids.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class MobEffects {
    public static final Holder<MobEffect> STRENGTH = register("strength", true, 0xFFC700);

    private MobEffects() {
    }

    private static Holder<MobEffect> register(String id, boolean beneficial, int color) {
        return Registry.registerForHolder(BuiltInRegistries.MOB_EFFECT, Identifier.withDefaultNamespace(id), new MobEffect(beneficial, color));
    }
}
