package de.seltavel.wover.tag.api.predefined;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;

/** Biome tags shared between mods, in the common {@code c} namespace. */
public final class CommonBiomeTags {
    public static final TagKey<Biome> SPAWNS_COLORFUL_SHEEP = TagKey.create(Registries.BIOME,
            Identifier.fromNamespaceAndPath("c", "spawns_colorful_sheep"));

    private CommonBiomeTags() {
    }
}
