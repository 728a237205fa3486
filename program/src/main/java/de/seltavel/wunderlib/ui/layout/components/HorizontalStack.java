package de.seltavel.wunderlib.ui.layout.components;

import de.seltavel.wunderlib.ui.layout.values.Value;

/**
 * Children side by side, left to right.
 */
public class HorizontalStack extends AbstractStack<HorizontalStack> {
    public HorizontalStack(Value width, Value height) {
        super(width, height, true);
    }
}
