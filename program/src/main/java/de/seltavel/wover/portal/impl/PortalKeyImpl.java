package de.seltavel.wover.portal.impl;

import de.seltavel.wover.portal.api.PortalDefinition;
import de.seltavel.wover.portal.api.PortalKey;

import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.ApiStatus;

/// The internal implementation of [PortalKey] for a registered portal definition.
@ApiStatus.Internal
public record PortalKeyImpl(ResourceKey<PortalDefinition> key) implements PortalKey {
}
