package de.seltavel.wover.item.api.classify;

import net.minecraft.resources.Identifier;

/**
 * Signals that an item lacks one of the {@link ItemInput inputs} its {@link ItemKind Kind} requires.
 */
public final class MissingItemInputException extends IllegalStateException {

    public MissingItemInputException(Identifier item, ItemKind kind, ItemInput<?> input) {
        super(item + " is a " + kind.id + ", which requires the input " + input.id);
    }
}
