/*
 * Immutable record pairing a SlotType with a class_1792 value, both annotated non-null.
 */
package de.seltavel.wover.sets.api.items;

import de.seltavel.wover.sets.api.blocks.SlotType;

import net.minecraft.class_1792;

import org.jetbrains.annotations.NotNull;

public record ItemSlotData(@NotNull SlotType slot, @NotNull class_1792 item) {
}
