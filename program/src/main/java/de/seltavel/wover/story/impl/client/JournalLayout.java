package de.seltavel.wover.story.impl.client;

import de.seltavel.wover.story.api.RelationshipStage;
import de.seltavel.wover.story.impl.net.QuestMarkersPayload;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.jetbrains.annotations.ApiStatus;

/**
 * Layout numbers for the character journal: the text stack of a character row, the relationship
 * bar and the task line, plus the keys of a character's summary line.
 */
@Environment(EnvType.CLIENT)
@ApiStatus.Internal
public final class JournalLayout {
    public static final int FRAME_TOP = 4;
    /**
     * The interior starts one row below the frame's top edge.
     */
    public static final int INTERIOR_TOP = FRAME_TOP + 1;
    public static final int AIR = 2;

    public static final int TAB_HEIGHT = 18;
    public static final int CAP_HEIGHT = 7;
    public static final int LINE_HEIGHT = 9;
    public static final int ROW_HEIGHT = 42;

    public static final int REL_ICON = 8;

    public static final double BOB = 1.0;

    public static final double BOB_SECONDS = 2.0;

    /** Row heights of the name, title and relationship text. */
    public static final int NAME_H = LINE_HEIGHT;
    public static final int TITLE_H = LINE_HEIGHT - 1;
    public static final int REL_H = LINE_HEIGHT;
    public static final int GAP = 1;

    public static final int BAR_BLOCK_H = LINE_HEIGHT + 6;
    public static final int TASK_H = CAP_HEIGHT;
    public static final int TASK_GAP = 2;

    public static final int CONTENT_TOP = 7;
    public static final int CONTENT_END = 35;

    public static int centredTextY(int height) {
        // E.g. height 18: interior 8, (8 - 7) / 2 = 0, so y = 5; the max stops a short interior
        // from pushing text above INTERIOR_TOP.
        int interior = height - 2 * INTERIOR_TOP;
        return INTERIOR_TOP + Math.max(0, (interior - CAP_HEIGHT) / 2);
    }

    private JournalLayout() {}

    /** Height of the text stack: name, optional title, optional quest line. */
    public static int stackHeight(boolean hasTitle, boolean hasLine) {
        // Both present: 9 + (8 + 1) + (9 + 1) = 28.
        return NAME_H + (hasTitle ? TITLE_H + GAP : 0) + (hasLine ? LINE_HEIGHT + GAP : 0);
    }

    /** Where the text stack starts, with whatever is present centred in the content area. */
    public static int nameY(boolean hasTitle, boolean hasLine) {
        // With both present, 7 + (35 - 7 - 28) / 2 = 7; with neither, 7 + (28 - 9) / 2 = 16.
        return CONTENT_TOP + (CONTENT_END - CONTENT_TOP - stackHeight(hasTitle, hasLine)) / 2;
    }

    public static int titleY(boolean hasTitle, boolean hasLine) {
        return nameY(hasTitle, hasLine) + NAME_H + GAP;
    }

    /** The quest line sits under the title, or under the name when no title follows it. */
    public static int lineY(boolean hasTitle, boolean hasLine) {
        // With both present, 7 + 9 + 1 + 9 = 26, so the line ends at 35, exactly CONTENT_END.
        return nameY(hasTitle, hasLine) + NAME_H + GAP + (hasTitle ? TITLE_H + GAP : 0);
    }

    /** Where the relationship bar starts. */
    public static int barTop() {
        return CONTENT_TOP + AIR;
    }

    /** Where the task reads, below the relationship bar. */
    public static int taskY() {
        return barTop() + BAR_BLOCK_H + TASK_GAP;
    }

    /** True when the full text stack, the bar and the task all fit the content area. */
    public static boolean fits() {
        // Checks the tallest case; the task ends at 9 + 15 + 2 + 7 = 33.
        int last = Math.max(lineY(true, true) + LINE_HEIGHT, taskY() + TASK_H);
        return nameY(true, true) >= CONTENT_TOP && barTop() >= CONTENT_TOP && last <= CONTENT_END;
    }

    /**
     * How far a face has been bobbed up, in px, above the baseline it idles on. Each row is offset
     * in phase so the faces do not move in step.
     */
    public static double iconBob(double seconds, int row) {
        // 0 → 1 → 0 over the cycle.
        double cycle = seconds / BOB_SECONDS + row * 0.173;
        // Each row is shifted by 0.173 of a cycle.
        return BOB * (0.5 - 0.5 * Math.cos(2 * Math.PI * cycle));
    }

    /** One part of a summary line: the key to fill, and the count it takes (negative for none). */
    public record Part(String key, int count) {}

    /**
     * What the summary line says, as keys to be filled in, in reading order. The step hint only
     * shows while no quest is open; with nothing else to say, the line says there are no quests.
     */
    public static List<Part> parts(QuestMarkersPayload.Outlook outlook, int openQuests) {
        List<Part> parts = new ArrayList<>();
        if (outlook.turnIn()) {
            // A count of -1 means the key takes no number.
            parts.add(new Part(K + "turn_in", -1));
        }
        if (outlook.offers() == 1) {
            parts.add(new Part(K + "offer.one", -1));
        } else if (outlook.offers() > 1) {
            parts.add(new Part(K + "offer.many", outlook.offers()));
        }
        if (outlook.gift()) {
            parts.add(new Part(K + "gift", -1));
        }
        // The step hint only shows while no quest is open.
        if (outlook.step() && openQuests <= 0) {
            parts.add(new Part(K + "step", -1));
        }
        if (openQuests == 1) {
            parts.add(new Part(K + "quests.one", -1));
        } else if (openQuests > 1) {
            parts.add(new Part(K + "quests.many", openQuests));
        }
        // With nothing else to say, the line reads as no quests.
        if (parts.isEmpty()) {
            parts.add(new Part(K + "quests.none", -1));
        }
        return parts;
    }

    /** The translation key for the relationship stage a value falls in. */
    public static String relationshipKey(int value) {
        return K + "relationship." + RelationshipStage.of(value).id();
    }

    private static final String K = "wover.story.journal.characters.";
}
