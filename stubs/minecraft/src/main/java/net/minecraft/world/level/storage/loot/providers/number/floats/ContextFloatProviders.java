// Stand-in for Minecraft (not served from Maven Central): the number providers.
package net.minecraft.world.level.storage.loot.providers.number.floats;

public final class ContextFloatProviders {
    public static final net.minecraft.resources.ResourceKey<ContextFloatProvider> COOKING_DEFAULT_SPEED_MULTIPLIER = net.minecraft.resources.ResourceKey.create(
            net.minecraft.core.registries.Registries.CONTEXT_FLOAT_PROVIDER, net.minecraft.resources.Identifier.withDefaultNamespace("cooking/default_speed_multiplier"));

    private ContextFloatProviders() {
    }
}
