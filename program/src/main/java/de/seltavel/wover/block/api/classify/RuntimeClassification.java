package de.seltavel.wover.block.api.classify;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * A {@link BlockClassification} combined with the flags of its {@link Kind}; the immutable view read off a block at
 * runtime.
 */
public record RuntimeClassification(
        Category category,
        Kind kind,
        Optional<Variant> variant,
        MaterialInstance material,
        Optional<Finish> finish,
        List<Flag> flags
) {
    public static RuntimeClassification of(BlockClassification classification, List<Flag> kindFlags) {
        // The classification's own flags come first, then the kind's flags. Duplicates are kept.
        List<Flag> flags = new ArrayList<>(classification.flags);
        flags.addAll(kindFlags);
        // List.copyOf makes the flags unmodifiable and rejects null entries.
        return new RuntimeClassification(
                classification.category,
                classification.kind,
                classification.variant,
                classification.material,
                classification.finish,
                List.copyOf(flags)
        );
    }

    /**
     * Compared by flag type, not by the flag instance.
     */
    public boolean has(Flag flag) {
        for (Flag stated : flags) {
            // Type is compared by reference. Two flags of one type with different contents both
            // match.
            if (stated.type == flag.type) {
                return true;
            }
        }
        return false;
    }
}
