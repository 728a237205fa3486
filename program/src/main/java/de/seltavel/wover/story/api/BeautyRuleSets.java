package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.impl.BeautyRuleSetsImpl;
import de.seltavel.wunderlib.core.api.registry.DatapackRegistryBuilder;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Beauty rule sets as datapack data.
 */
public final class BeautyRuleSets {

    /**
     * The datapack registry of home beauty rule sets.
     */
    public static final ResourceKey<Registry<BeautyRuleSet>> REGISTRY = DatapackRegistryBuilder.createRegistryKey(
            LibWoverStory.C.id("wover/home_beauty")
    );

    /**
     * Reads an id as a key into REGISTRY and writes a key back as its id.
     */
    public static final Codec<ResourceKey<BeautyRuleSet>> KEY_CODEC = ResourceKey.codec(REGISTRY);

    /** The id of the default rule set. */
    public static final Identifier DEFAULT_ID = LibWoverStory.C.id("default");

    private BeautyRuleSets() {}

    /** Shortcut for creating resource keys in this registry. */
    public static ResourceKey<BeautyRuleSet> key(Identifier id) {
        // Creating a key does not check that a set with this id is loaded.
        return ResourceKey.create(REGISTRY, id);
    }

    /** The rule set shipped as default. */
    public static BeautyRuleSet shippedDefault() {
        // The set built in code, as opposed to one loaded from a datapack.
        return BeautyRuleSetsImpl.shippedDefault();
    }
}
