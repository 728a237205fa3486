// Stand-in for Minecraft (not served from Maven Central): makes an item immune to the damage types of a tag.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;

public record DamageResistant(TagKey<DamageType> types) {
    public static final Codec<DamageResistant> CODEC = TagKey.hashedCodec(Registries.DAMAGE_TYPE).fieldOf("types").codec()
            .xmap(DamageResistant::new, DamageResistant::types);

    public boolean isResistantTo(DamageSource source) {
        return source.is(types);
    }
}
