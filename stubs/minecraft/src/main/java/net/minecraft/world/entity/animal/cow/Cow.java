// Stand-in for Minecraft (not served from Maven Central): a cow as plain state: its variant, the level's temperate one (the stand-in
// picks no variant by biome).
package net.minecraft.world.entity.animal.cow;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class Cow extends PathfinderMob {
    private Holder<CowVariant> variant;

    public Cow(EntityType<? extends Cow> type, Level level) {
        super(type, level);
        this.variant = level.registryAccess().lookupOrThrow(Registries.COW_VARIANT).getOrThrow(CowVariant.TEMPERATE);
    }

    public Holder<CowVariant> getVariant() {
        return variant;
    }
}
