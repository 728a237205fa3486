/*
 * Wraps one key into the beauty rule set registry and resolves it in three settings: a bootstrap
 * context, a loaded registry access and a running level. Both holder lookups throw when the entry
 * is missing, while the level lookup returns empty instead.
 */
package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.BeautyRuleSet;
import de.seltavel.wover.story.api.BeautyRuleSetBuilder;
import de.seltavel.wover.story.api.BeautyRuleSetKey;
import de.seltavel.wover.story.api.BeautyRuleSets;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
public record BeautyRuleSetKeyImpl(ResourceKey<BeautyRuleSet> key) implements BeautyRuleSetKey {
    @Override
    public Holder<BeautyRuleSet> getHolder(BootstrapContext<?> ctx) {
        return ctx.lookup(BeautyRuleSets.REGISTRY).getOrThrow(this.key);
    }

    @Override
    public Holder<BeautyRuleSet> getHolder(RegistryAccess access) {
        return access.lookupOrThrow(BeautyRuleSets.REGISTRY).getOrThrow(this.key);
    }

    @Override
    public Optional<BeautyRuleSet> get(Level level) {
        // Only a missing registry throws here; an unregistered key gives an empty Optional.
        return level.registryAccess().lookupOrThrow(BeautyRuleSets.REGISTRY).getOptional(this.key);
    }

    @Override
    public BeautyRuleSetBuilder bootstrap(BootstrapContext<BeautyRuleSet> ctx) {
        return new BeautyRuleSetBuilder(ctx, this);
    }
}
