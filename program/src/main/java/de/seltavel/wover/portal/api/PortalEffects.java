package de.seltavel.wover.portal.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

/**
 * Everything a portal does to be seen and heard.
 *
 * @param ignite   played when the portal is lit
 * @param collapse played when the portal breaks
 * @param arrive   played where a traveller arrives
 */
public record PortalEffects(
    Optional<PortalEffect> ignite,
    Optional<PortalEffect> collapse,
    Optional<PortalEffect> arrive
) {
    /**
     * The default when a definition has no effects field, and what PortalBuilder uses when
     * effects() is never called.
     */
    public static final PortalEffects NONE = new PortalEffects(
        Optional.empty(),
        Optional.empty(),
        Optional.empty()
    );

    /**
     * Each effect is independent; a missing one plays nothing at that moment.
     */
    public static final Codec<PortalEffects> CODEC = RecordCodecBuilder
        .create(i -> i.group(
            PortalEffect.CODEC.optionalFieldOf("ignite").forGetter(PortalEffects::ignite),
            PortalEffect.CODEC.optionalFieldOf("collapse").forGetter(PortalEffects::collapse),
            PortalEffect.CODEC.optionalFieldOf("arrive").forGetter(PortalEffects::arrive)
        ).apply(i, PortalEffects::new));
}
