package de.seltavel.wover.portal.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.portal.api.link.LinkStrategy;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Where a portal leads and how arrivals get placed there.
 *
 * @param dimension the target dimension
 * @param scale     how dimension coordinates relate to source coordinates
 * @param link      linking strategies, empty when unset
 */
public record PortalDestination(
    ResourceKey<Level> dimension,
    Optional<PortalScale> scale,
    List<LinkStrategy> link
) {
    /**
     * Only dimension is required. An absent scale stays empty, and an absent link list decodes as
     * an empty list, the same default PortalBuilder uses.
     */
    public static final Codec<PortalDestination> CODEC = RecordCodecBuilder
        .create(i -> i.group(
            Level.RESOURCE_KEY_CODEC.fieldOf("dimension").forGetter(PortalDestination::dimension),
            PortalScale.CODEC.optionalFieldOf("scale").forGetter(PortalDestination::scale),
            LinkStrategy.CODEC.listOf().optionalFieldOf("link", List.of()).forGetter(PortalDestination::link)
        ).apply(i, PortalDestination::new));
}
