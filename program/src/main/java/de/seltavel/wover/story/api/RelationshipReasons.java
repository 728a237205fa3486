/*
 * Shared translatable components that name why a relationship changed, each keyed under
 * wover.story.reason. They are created once and reused, so code that adjusts a relationship can
 * pass a ready reason.
 */
package de.seltavel.wover.story.api;

import net.minecraft.network.chat.Component;

/**
 * Translatable reasons for relationship changes, usable in custom code.
 */
public final class RelationshipReasons {
    public static final Component HURT = Component.translatable("wover.story.reason.hurt");
    public static final Component KNOCKED_OUT = Component.translatable("wover.story.reason.knocked_out");
    public static final Component BED_BROKEN = Component.translatable("wover.story.reason.bed_broken");
    public static final Component NEW_BED = Component.translatable("wover.story.reason.new_bed");
    public static final Component REVIVED = Component.translatable("wover.story.reason.revived");
    public static final Component SLEEPOVER = Component.translatable("wover.story.reason.sleepover");
    public static final Component UNWELCOME_STAY = Component.translatable("wover.story.reason.unwelcome_stay");

    /**
     * These two cover changes caused by quests and by rivals, as opposed to the bed, sleep and
     * injury events above.
     */
    public static final Component QUEST = Component.translatable("wover.story.reason.quest");
    public static final Component RIVAL = Component.translatable("wover.story.reason.rival");

    private RelationshipReasons() {
    }
}
