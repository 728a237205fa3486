package de.seltavel.wover.block.api.classify;

import java.util.List;

/**
 * A {@link Kind}'s required inputs were not all supplied; {@link #missing} names the ones that were not.
 */
public final class MissingInputException extends RuntimeException {
    public final Kind kind;
    public final List<InputKey<?>> missing;

    public MissingInputException(Kind kind, List<InputKey<?>> missing) {
        super(
                "Kind " + kind.id + " requires inputs that are missing: " + missing
                        .stream()
                        .map(k -> k.id.toString())
                        .toList()
        );
        this.kind = kind;
        // Copied, so later changes to the caller's list do not show here. The message above is
        // fixed from the ids at construction.
        this.missing = List.copyOf(missing);
    }
}
