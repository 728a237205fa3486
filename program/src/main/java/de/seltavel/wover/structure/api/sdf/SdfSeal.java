package de.seltavel.wover.structure.api.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

/**
 * The seal settings of the fluid a role carves, declared on the fluid's {@code "carve"}
 * material.
 * <p>
 * Keys: {@code role}, {@code bridge_depth} (0..32, default 8), {@code shell} (0..16, default 2),
 * {@code drains} (roles, default none), {@code open_to_fluid} (default false).
 */
public record SdfSeal(
        String role,
        int bridgeDepth,
        int shell,
        List<String> drains,
        boolean openToFluid
) {

    /**
     * Defaults match the codec: not open to fluid.
     */
    public SdfSeal(String role, int bridgeDepth, int shell, List<String> drains) {
        this(role, bridgeDepth, shell, drains, false);
    }

    /**
     * Defaults match the codec: no drains and not open to fluid.
     */
    public SdfSeal(String role, int bridgeDepth, int shell) {
        this(role, bridgeDepth, shell, List.of(), false);
    }

    /**
     * Only "role" is required. Bridge depth lies in 0..32 and shell in 0..16.
     */
    public static final Codec<SdfSeal> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("role").forGetter(SdfSeal::role),
            Codec.intRange(0, 32).optionalFieldOf("bridge_depth", 8).forGetter(SdfSeal::bridgeDepth),
            Codec.intRange(0, 16).optionalFieldOf("shell", 2).forGetter(SdfSeal::shell),
            Codec.STRING.listOf().optionalFieldOf("drains", List.of()).forGetter(SdfSeal::drains),
            Codec.BOOL.optionalFieldOf("open_to_fluid", false).forGetter(SdfSeal::openToFluid)
    ).apply(i, SdfSeal::new));

    /** The evaluation reach: the larger of bridge depth and shell. */
    public int reach() {return Math.max(bridgeDepth, shell);}
}
