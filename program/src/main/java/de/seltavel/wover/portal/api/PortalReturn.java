package de.seltavel.wover.portal.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.portal.api.link.LinkStrategy;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Where a portal sends you back to, if it goes both ways.
 *
 * <p>{@link #dimension()} is the way back, {@link #scale()} the scaling and {@link #link()} the way arrival
 * places are found. Every field is optional.
 */
public record PortalReturn(Optional<ResourceKey<Level>> dimension, Optional<PortalScale> scale, List<LinkStrategy> link) {
    /**
     * A return with every field left empty.
     */
    public static final PortalReturn DEFAULT = new PortalReturn(Optional.empty(), Optional.empty(), List.of());

    /**
     * A missing dimension or scale decodes as an empty Optional, and a missing link list as an
     * empty list, so an empty object decodes like DEFAULT.
     */
    public static final Codec<PortalReturn> CODEC = RecordCodecBuilder.create(instance -> instance
            .group(
                    Level.RESOURCE_KEY_CODEC.optionalFieldOf("dimension").forGetter(PortalReturn::dimension),
                    PortalScale.CODEC.optionalFieldOf("scale").forGetter(PortalReturn::scale),
                    LinkStrategy.CODEC.listOf().optionalFieldOf("link", List.of()).forGetter(PortalReturn::link)
            )
            .apply(instance, PortalReturn::new));
}
