package de.seltavel.wover.story.impl.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.seltavel.wover.story.impl.client.model.BubbleLayout;

import org.junit.jupiter.api.Test;

class StoryClientMathTest {
    @Test
    void speechBubbleFitsItsWidestLineAndNeverShrinksBelowTheMinimum() {
        assertEquals(new BubbleLayout(42, 15, 30), BubbleLayout.of(30));
        assertEquals(new BubbleLayout(62, 24, 50), BubbleLayout.of(10, 50));
        assertEquals(new BubbleLayout(24, 10, 0), BubbleLayout.of());
    }

    @Test
    void bedLabelsShowNearOrLookedAtAndFadeOverAQuarterSecond() {
        assertTrue(BedLabelMath.shouldShow(36.0, false));
        assertFalse(BedLabelMath.shouldShow(36.1, false));
        assertTrue(BedLabelMath.shouldShow(400.0, true));
        assertEquals(0.5f, BedLabelMath.approach(0.0f, true, 0.125f), 1e-6);
        assertEquals(1.0f, BedLabelMath.approach(0.9f, true, 1.0f), 1e-6);
        assertEquals(0.0f, BedLabelMath.approach(0.1f, false, 1.0f), 1e-6);
        assertEquals(0.3f, BedLabelMath.approach(0.3f, true, -1.0f), 1e-6);
    }

    @Test
    void questMarkersFadeBetween48And64BlocksAndBounceOnceInTheirPeriod() {
        assertEquals(1.0f, QuestMarkerMath.alpha(48.0 * 48.0), 1e-6);
        assertEquals(0.5f, QuestMarkerMath.alpha(56.0 * 56.0), 1e-6);
        assertEquals(0.0f, QuestMarkerMath.alpha(64.0 * 64.0), 1e-6);
        assertEquals(1.0f, QuestMarkerMath.alpha(-1.0), 1e-6);
        assertEquals(0.0, QuestMarkerMath.bounce(0.0), 1e-9);
        assertEquals(QuestMarkerMath.BOUNCE_HEIGHT, QuestMarkerMath.bounce(0.7), 1e-9);
        assertEquals(0.0, QuestMarkerMath.bounce(1.4), 1e-9);
    }
}
