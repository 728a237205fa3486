package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;

import de.seltavel.wover.core.api.codec.WoverCodecs;

import java.util.Optional;

/**
 * Which hand a memory must come from: any, first or second hand. A missing
 * provenance counts as first hand.
 */
public enum MemoryHand {
    ANY,
    FIRST,
    SECOND;

    public static final Codec<MemoryHand> CODEC = WoverCodecs.enumOf(MemoryHand.class);

    public boolean matches(Optional<MemoryProvenance> provenance) {
        // FIRST accepts an empty provenance and SECOND rejects it.
        boolean second = provenance.map(MemoryProvenance::isSecondHand).orElse(false);
        return switch (this) {
            case ANY -> true;
            case FIRST -> !second;
            case SECOND -> second;
        };
    }
}
