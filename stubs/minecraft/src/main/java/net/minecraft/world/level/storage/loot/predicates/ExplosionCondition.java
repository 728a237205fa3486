// Stand-in for Minecraft (not served from Maven Central): the condition that the drop survives an explosion.
package net.minecraft.world.level.storage.loot.predicates;

import net.minecraft.world.level.storage.loot.LootJson;

public final class ExplosionCondition {
    private ExplosionCondition() {
    }

    public static LootItemCondition.Builder survivesExplosion() {
        return () -> LootItemCondition.of(LootJson.typed("condition", "minecraft:survives_explosion"));
    }
}
