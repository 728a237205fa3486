// Stand-in for Minecraft (not served from Maven Central): a cow as plain state: its variant.
package net.minecraft.world.entity.animal.cow;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class Cow extends PathfinderMob {
    private Holder<CowVariant> variant;

    public Cow(EntityType<? extends Cow> type, Level level) {
        super(type, level);
    }

    public Holder<CowVariant> getVariant() {
        return variant;
    }
}
