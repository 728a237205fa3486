package de.seltavel.wover.story.api;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/// A registered {@link BeautyRuleSet}: typed access to the key.
///
/// @see BeautyRuleSetKeys
public interface BeautyRuleSetKey {
    /// Access to the {@link ResourceKey}.
    ResourceKey<BeautyRuleSet> key();

    /// The id of the rule set.
    default Identifier identifier() {
        // Derived from `key()`: this is the entry's id inside the registry, not the id of the
        // registry itself.
        return key().identifier();
    }

    /// Holder access during bootstrap.
    Holder<BeautyRuleSet> getHolder(BootstrapContext<?> ctx);

    /// Holder access on the [BeautyRuleSets#REGISTRY].
    Holder<BeautyRuleSet> getHolder(RegistryAccess registries);

    /// The rule set of this key for the given level, if present.
    Optional<BeautyRuleSet> get(Level level);

    /// A builder that registers the rule set.
    BeautyRuleSetBuilder bootstrap(BootstrapContext<BeautyRuleSet> ctx);
}
