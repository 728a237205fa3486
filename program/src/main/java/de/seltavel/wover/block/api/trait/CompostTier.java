package de.seltavel.wover.block.api.trait;

import net.minecraft.world.item.component.Compostable;

/** How likely an item raises a composter's level, in the composter's five tiers. */
public enum CompostTier {
    VERY_LOW(0.3F),
    LOW(0.5F),
    MEDIUM(0.65F),
    HIGH(0.85F),
    VERY_HIGH(1.0F);

    public final float chance;

    CompostTier(float chance) {
        this.chance = chance;
    }

    /** The tier whose chance is nearest to {@code chance}; the lower tier on a tie. */
    public static CompostTier nearest(float chance) {
        CompostTier best = VERY_LOW;
        for (CompostTier tier : values()) {
            if (Math.abs(tier.chance - chance) < Math.abs(best.chance - chance)) best = tier;
        }
        return best;
    }

    public Compostable asCompostableComponent() {
        return new Compostable(chance);
    }
}
