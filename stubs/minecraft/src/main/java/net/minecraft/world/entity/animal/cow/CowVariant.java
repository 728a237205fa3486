// Stand-in for Minecraft (not served from Maven Central): a cow variant (its look), an entry of a data-pack registry
// (data/<namespace>/cow_variant/, {"asset_id": texture}; the game's temperate cow ships with the stand-in).
package net.minecraft.world.entity.animal.cow;

import com.mojang.serialization.Codec;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public record CowVariant(Identifier texture) {
    public static final Codec<CowVariant> DIRECT_CODEC = Identifier.CODEC.fieldOf("asset_id").xmap(CowVariant::new, CowVariant::texture).codec();
    /** The variant a cow has until it is given another. */
    public static final ResourceKey<CowVariant> TEMPERATE = ResourceKey.create(Registries.COW_VARIANT, Identifier.withDefaultNamespace("temperate"));
}
