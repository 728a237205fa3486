/*
 * Reports that a property another source already decided is being written a second time. It keeps
 * the property name and both source names as public fields so callers can inspect them.
 */
package de.seltavel.wover.block.api.classify;

/**
 * Two sources tried to write the same property.
 */
public final class SealedValueException extends RuntimeException {
    public final String property;
    public final String firstSource;
    public final String secondSource;

    public SealedValueException(String property, String firstSource, String secondSource) {
        super(
                "'" + property + "' was already decided by " + firstSource +
                        " and cannot be written again by " + secondSource +
                        "; use an override of the material value instead"
        );
        this.property = property;
        this.firstSource = firstSource;
        this.secondSource = secondSource;
    }
}
