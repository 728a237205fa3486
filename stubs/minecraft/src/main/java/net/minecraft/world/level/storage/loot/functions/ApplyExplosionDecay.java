// Stand-in for Minecraft (not served from Maven Central): the function that loses dropped items in explosions.
package net.minecraft.world.level.storage.loot.functions;

import net.minecraft.world.level.storage.loot.LootJson;

public final class ApplyExplosionDecay {
    private ApplyExplosionDecay() {
    }

    public static LootItemFunction.Conditional explosionDecay() {
        return new LootItemFunction.Conditional(LootJson.typed("function", "minecraft:explosion_decay"));
    }
}
