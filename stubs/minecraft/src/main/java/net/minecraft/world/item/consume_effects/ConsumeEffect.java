// Stand-in for Minecraft (not served from Maven Central): what happens when an item is consumed.
package net.minecraft.world.item.consume_effects;

import com.mojang.serialization.Codec;

public interface ConsumeEffect {
    Codec<ConsumeEffect> CODEC = ApplyStatusEffectsConsumeEffect.CODEC.xmap(e -> e, e -> (ApplyStatusEffectsConsumeEffect) e);
}
