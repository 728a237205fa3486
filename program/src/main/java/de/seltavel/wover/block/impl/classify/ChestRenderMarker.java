package de.seltavel.wover.block.impl.classify;

/**
 * Marker interface for chest blocks, used to recognize them when rendering.
 */
public interface ChestRenderMarker {
}
