package de.seltavel.wover.sets.api.blocks;

/**
 * The kind of slot of a block set that an item fills (see {@code ItemSlotData}).
 */
public interface SlotType {
}
