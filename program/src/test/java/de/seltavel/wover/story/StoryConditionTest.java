/*
 * Opens the miller's dialog by command at each stage of the flour quest and compares the texts of
 * its pages. A page tied to a quest stage should appear only once the player has reached that
 * stage.
 */
package de.seltavel.wover.story;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.seltavel.wover.story.impl.net.DialogResultPayload;
import de.seltavel.wover.story.impl.net.OpenDialogPayload;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/** The story's loot conditions as the screens use them: a page of the miller's screen shows at one stage of the flour quest only. */
class StoryConditionTest {
    static List<String> millerPages() {
        // The result is dropped here. The read after the open command is the one handed to
        // opened().
        StoryRuntimeTest.sent();
        StoryStart.run("/wover dialog open Alex tale:miller_talk force");
        OpenDialogPayload screen = StoryRuntimeTest.opened(StoryRuntimeTest.sent());
        // Answers the session just opened with an empty choice. The texts returned below come from
        // the open payload read before this answer.
        StoryStart.player().connection.handleCustomPayload(new DialogResultPayload(screen.session(), Optional.empty()));
        return screen.pages().stream().map(c -> c.getString()).toList();
    }

    @Test
    void aPageOfTheQuestsStageShowsOnceThePlayerIsAtThatStage() {
        StoryStart.run("/wover quest tale:flour start Alex");
        assertEquals(List.of("The stones are turning. What brings you here?"), millerPages());
        StoryStart.run("/wover quest tale:flour advance Alex");
        assertEquals(List.of("The stones are turning. What brings you here?", "Has the flour reached the baker?"), millerPages());
    }
}
