package de.seltavel.wover.block.impl.classify;

import de.seltavel.wover.block.api.classify.Kind;
import de.seltavel.wover.block.api.classify.MaterialInstance;
import de.seltavel.wover.block.api.classify.ValueKey;

import net.minecraft.resources.Identifier;

/**
 * One override of a block: a specific value supplied instead of the one its category or
 * material would otherwise have yielded.
 *
 * <p>
 * {@link OverrideAudit} groups identical records, which is how a value that keeps
 * appearing is found.
 */
public record OverrideRecord(
        /** The overridden block. */
        Identifier blockId,
        /** The block's kind, for grouping. */
        Kind kind,
        /** The material the override was written against. */
        MaterialInstance material,
        /** What is overridden, and what grammar the value is written in. */
        ValueKey<?> key,
        /** The chosen value. */
        Object value
) {
}
