package de.seltavel.wover.story.api;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wunderlib.core.api.registry.DatapackRegistryBuilder;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

/**
 * Registry of {@link HomeBeautyRuleDefinition}s: beauty rules that add-on packs add to a rule set.
 * <p>
 * Datapack files live in {@code data/<namespace>/wover/home_beauty_rule/...}.
 */
public class HomeBeautyRuleRegistry {
    public static final ResourceKey<Registry<HomeBeautyRuleDefinition>> HOME_BEAUTY_RULE_REGISTRY =
            DatapackRegistryBuilder.createRegistryKey(LibWoverStory.C.id("wover/home_beauty_rule"));

    private HomeBeautyRuleRegistry() {
    }
}
