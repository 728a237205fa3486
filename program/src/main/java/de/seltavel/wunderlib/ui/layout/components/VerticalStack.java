package de.seltavel.wunderlib.ui.layout.components;

import de.seltavel.wunderlib.ui.layout.values.Value;

/**
 * Children one below the other, top to bottom.
 */
public class VerticalStack extends AbstractStack<VerticalStack> {
    public VerticalStack(Value width, Value height) {
        super(width, height, false);
    }
}
