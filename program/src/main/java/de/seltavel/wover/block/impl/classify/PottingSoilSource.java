package de.seltavel.wover.block.impl.classify;

/**
 * Marker for a binding that makes a block a potting soil.
 */
public interface PottingSoilSource {
}
