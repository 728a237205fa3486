// Stand-in for Minecraft (not served from Maven Central): a kind of damage, by its message id.
package net.minecraft.world.damagesource;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record DamageType(String msgId, float exhaustion) {
    public static final Codec<DamageType> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("message_id").forGetter(DamageType::msgId),
            Codec.FLOAT.optionalFieldOf("exhaustion", 0.0F).forGetter(DamageType::exhaustion)
    ).apply(i, DamageType::new));
}
