/*
 * Declares methods for replacing surface rules with a given MaterialRule and for fetching the
 * original rule.
 */
package de.seltavel.wover.common.surface.api;

import net.minecraft.world.level.levelgen.material.rule.MaterialRule;

public interface SurfaceRuleProvider {
    void wover_overwriteSurfaceRules(final MaterialRule overWrite);

    MaterialRule wover_getOriginalSurfaceRules();
}
