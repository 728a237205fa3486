/*
 * Checks the client's layout and timing math with fixed inputs and no running game: speech bubble
 * sizes, bed label visibility and fade, quest marker fade and bounce, journal row placement and
 * summary parts, and where values and stage borders fall on the relationship bar. Each expected
 * number pins a formula that a change must keep.
 */
package de.seltavel.wover.story.impl.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.seltavel.wover.story.api.RelationshipStage;
import de.seltavel.wover.story.impl.client.model.BubbleLayout;
import de.seltavel.wover.story.impl.net.QuestMarkersPayload;

import java.util.List;

import org.junit.jupiter.api.Test;

class StoryClientMathTest {
    @Test
    void speechBubbleFitsItsWidestLineAndNeverShrinksBelowTheMinimum() {
        // Widths run 12 past the widest line (30 gives 42, 50 gives 62) and a second line adds 9
        // to the height (15 to 24); with no lines the minimum of 24 by 10 holds.
        assertEquals(new BubbleLayout(42, 15, 30), BubbleLayout.of(30));
        assertEquals(new BubbleLayout(62, 24, 50), BubbleLayout.of(10, 50));
        assertEquals(new BubbleLayout(24, 10, 0), BubbleLayout.of());
    }

    @Test
    void bedLabelsShowNearOrLookedAtAndFadeOverAQuarterSecond() {
        // The first argument is compared inclusively against 36.0, so 36.1 hides the label unless
        // it is looked at, as the 400.0 case shows.
        assertTrue(BedLabelMath.shouldShow(36.0, false));
        assertFalse(BedLabelMath.shouldShow(36.1, false));
        assertTrue(BedLabelMath.shouldShow(400.0, true));
        // A quarter second fade moves 4 per second, so 0.125 seconds takes 0 to 0.5.
        assertEquals(0.5f, BedLabelMath.approach(0.0f, true, 0.125f), 1e-6);
        // The value is clamped at 1 and, below, at 0; a negative time step leaves it unchanged.
        assertEquals(1.0f, BedLabelMath.approach(0.9f, true, 1.0f), 1e-6);
        assertEquals(0.0f, BedLabelMath.approach(0.1f, false, 1.0f), 1e-6);
        assertEquals(0.3f, BedLabelMath.approach(0.3f, true, -1.0f), 1e-6);
    }

    @Test
    void questMarkersFadeBetween48And64BlocksAndBounceOnceInTheirPeriod() {
        // Alpha takes a squared distance: full at 48 blocks, half at 56, none at 64, and full for
        // a negative input.
        assertEquals(1.0f, QuestMarkerMath.alpha(48.0 * 48.0), 1e-6);
        assertEquals(0.5f, QuestMarkerMath.alpha(56.0 * 56.0), 1e-6);
        assertEquals(0.0f, QuestMarkerMath.alpha(64.0 * 64.0), 1e-6);
        assertEquals(1.0f, QuestMarkerMath.alpha(-1.0), 1e-6);
        // The bounce rises from 0 to BOUNCE_HEIGHT at 0.7 and is back to 0 at 1.4.
        assertEquals(0.0, QuestMarkerMath.bounce(0.0), 1e-9);
        assertEquals(QuestMarkerMath.BOUNCE_HEIGHT, QuestMarkerMath.bounce(0.7), 1e-9);
        assertEquals(0.0, QuestMarkerMath.bounce(1.4), 1e-9);
    }

    @Test
    void journalRowsCentreWhatTheyShowAndTheSummarySaysWhatIsDue() {
        // The name row sits higher when both flags are set (7) than with neither (16).
        assertEquals(7, JournalLayout.nameY(true, true));
        assertEquals(16, JournalLayout.nameY(false, false));
        assertEquals(26, JournalLayout.lineY(true, true));
        assertEquals(21, JournalLayout.lineY(false, true));
        assertTrue(JournalLayout.fits());
        // An outlook of 3 offers with two flags set, for one quest, yields three parts in this
        // order: turn-in, many offers carrying the count 3, and one quest; -1 marks a part with no
        // count.
        assertEquals(List.of(new JournalLayout.Part("wover.story.journal.characters.turn_in", -1),
                        new JournalLayout.Part("wover.story.journal.characters.offer.many", 3),
                        new JournalLayout.Part("wover.story.journal.characters.quests.one", -1)),
                JournalLayout.parts(new QuestMarkersPayload.Outlook(3, true, false, true), 1));
        assertEquals(List.of(new JournalLayout.Part("wover.story.journal.characters.step", -1)),
                JournalLayout.parts(new QuestMarkersPayload.Outlook(0, false, false, true), 0));
        assertEquals(List.of(new JournalLayout.Part("wover.story.journal.characters.quests.none", -1)),
                JournalLayout.parts(QuestMarkersPayload.Outlook.NONE, 0));
        // A relationship value of 30 reads as the medium stage.
        assertEquals("wover.story.journal.characters.relationship.medium", JournalLayout.relationshipKey(30));
    }

    @Test
    void relationshipBarPlacesValuesAndStagesOnItsWidth() {
        // Values from -100 to 100 are spread over the width, so 0 lands in the middle and 250 is
        // clamped to the right end.
        assertEquals(0, RelationshipBarMath.x(-100, 100));
        assertEquals(50, RelationshipBarMath.x(0, 100));
        assertEquals(100, RelationshipBarMath.x(250, 100));
        // A stage below zero starts just above its maximum, the others at their minimum.
        assertEquals(RelationshipBarMath.x(-50, 200), RelationshipBarMath.stageStart(RelationshipStage.VERY_LOW, 200));
        assertEquals(RelationshipBarMath.x(61, 200), RelationshipBarMath.stageStart(RelationshipStage.VERY_HIGH, 200));
        // The lower border of VERY_LOW lies at the position of -80.
        assertEquals(RelationshipBarMath.x(-80, 200), RelationshipBarMath.lowerBorder(RelationshipStage.VERY_LOW, 200));
        // Only these four stages get markers on the bar.
        assertEquals(List.of(RelationshipStage.ABYSMAL, RelationshipStage.VERY_LOW, RelationshipStage.VERY_HIGH, RelationshipStage.EXCEPTIONAL),
                RelationshipBarMath.markers());
    }
}
