package de.seltavel.wover.block.impl.classify;

import de.seltavel.wover.block.api.classify.DefaultFuelTicks;

/**
 * A binding that names the fuel duration of the block it configures.
 */
public interface FuelTicksSource {
    /**
     * The fuel duration, in ticks, of the block this binding configures.
     */
    DefaultFuelTicks ticks();
}
