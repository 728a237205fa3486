/*
 * Data generator that fills the DEFAULT beauty rule set by handing its bootstrapped builder to
 * DefaultBeautyRules and registering the result.
 */
package de.seltavel.wover.story.datagen;

import de.seltavel.wunderlib.core.api.ModCore;
import de.seltavel.wover.datagen.api.provider.WoverBeautyRuleSetProvider;
import de.seltavel.wover.story.api.BeautyRuleSet;
import de.seltavel.wover.story.api.BeautyRuleSetKeys;

import net.minecraft.data.worldgen.BootstrapContext;

/**
 * Generates the default home beauty rule set.
 */
public class BeautyDefaultProvider extends WoverBeautyRuleSetProvider {
    public BeautyDefaultProvider(ModCore modCore) {
        super(modCore, "Home Beauty Rules");
    }

    @Override
    protected void bootstrap(BootstrapContext<BeautyRuleSet> context) {
        // define only adds rules to the builder; register has to follow for the set to be written
        // out.
        DefaultBeautyRules.define(BeautyRuleSetKeys.DEFAULT.bootstrap(context)).register();
    }
}
