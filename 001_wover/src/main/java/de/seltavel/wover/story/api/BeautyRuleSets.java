package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;

import de.seltavel.wover.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.impl.BeautyRuleSetsImpl;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/// Access to registered rule sets.
///
/// A datapack registry at `wover/home_beauty`.
///
/// You are probably looking for {@link BeautyRuleSetKeys#DEFAULT} or {@link BeautyRuleSetKeys#set(Identifier)}.
///
/// @see BeautyRuleSet
@SuppressWarnings("unused")
public final class BeautyRuleSets {
    /**
     * Holds only static members; no instances.
     */
    private BeautyRuleSets() {}


    /// Registry key of all rule sets.
    public static final ResourceKey<Registry<BeautyRuleSet>> REGISTRY = DatapackRegistryBuilder.createRegistryKey(
            LibWoverStory.C.id("wover/home_beauty")
    );

    /**
     * Encodes a set as its id alone, read as a key of `REGISTRY`.
     */
    public static final Codec<ResourceKey<BeautyRuleSet>> KEY_CODEC = ResourceKey.codec(REGISTRY);

    /// Id of the shipped default [BeautyRuleSet].
    public static final Identifier DEFAULT_ID = LibWoverStory.C.id("default");


    /// The [ResourceKey] for an Identifier.
    public static ResourceKey<BeautyRuleSet> key(Identifier id) {
        // Creating a key does not check that a set is registered under it.
        return ResourceKey.create(REGISTRY, id);
    }

    /// The default rule set the framework ships.
    public static BeautyRuleSet shippedDefault() {
        return BeautyRuleSetsImpl.shippedDefault();
    }
}
