/*
 * Holds the default home beauty rules in one place, so the data generator and runtime code build
 * the same set. define adds eleven rules to whatever builder it is given and returns that builder.
 * BeautyDefaultProvider passes it a bootstrapped builder and registers the result, while build
 * passes it a detached builder and builds a BeautyRuleSet directly. Each rule gets an id, a label
 * made from LABEL plus that id, points, optional bounds and a matcher.
 */
package de.seltavel.wover.story.datagen;

import de.seltavel.wover.story.api.BeautyMatcher;
import de.seltavel.wover.story.api.BeautyRuleSet;
import de.seltavel.wover.story.api.BeautyRuleSetBuilder;
import de.seltavel.wover.story.api.BeautyRuleSetKeys;
import de.seltavel.wover.story.api.BeautyRules;
import de.seltavel.wover.story.api.Matchers;
import de.seltavel.wover.story.api.StoryTags;

/**
 * The default home beauty rules. Every rule carries a translatable label.
 */
public final class DefaultBeautyRules {
    /**
     * Rule labels are this prefix plus the rule id, for example "wover.story.home.rule.variety".
     * Renaming an id therefore changes its translation key too.
     */
    private static final String LABEL = "wover.story.home.rule.";

    private DefaultBeautyRules() {
    }

    public static BeautyRuleSetBuilder define(BeautyRuleSetBuilder set) {
        // The variety rule matches with this, and the bare rule names it in shareOf. Changing it
        // affects both rules.
        BeautyMatcher wallBlock = Matchers.allOf(
                Matchers.in(BeautyMatcher.Area.WALL),
                Matchers.fullCube(),
                Matchers.not(Matchers.door()),
                Matchers.not(Matchers.trapdoor()));
        // Shared by the decor, light, plants, beautiful and ugly rules.
        BeautyMatcher wallOrRoom = Matchers.in(BeautyMatcher.Area.WALL, BeautyMatcher.Area.ROOM);

        // The rules are added in this order on the same builder. The dark rule names "light" and
        // "windows" by id in Matchers.unmatched, so renaming those two ids also requires changing
        // that call. The positive rules use max caps, while ugly uses negative points with
        // min(-5.0). Bare, dark and tiny carry no bound.
        return set
                .rule(BeautyRules.rule("variety").label(LABEL + "variety").suggest()
                        .points(1.0).max(5.0)
                        .distinct().skip(1)
                        .test(wallBlock))
                .rule(BeautyRules.rule("decor").label(LABEL + "decor").suggest()
                        .points(0.5).max(6.0)
                        .test(Matchers.anyOf(
                                Matchers.in(BeautyMatcher.Area.ITEM),
                                Matchers.allOf(
                                        wallOrRoom,
                                        Matchers.not(Matchers.fullCube()),
                                        Matchers.not(Matchers.door()),
                                        Matchers.not(Matchers.trapdoor()),
                                        Matchers.not(Matchers.air()),
                                        Matchers.not(Matchers.fluid())))))
                .rule(BeautyRules.rule("light").label(LABEL + "light").suggest()
                        .points(1.0).max(4.0)
                        .test(Matchers.allOf(wallOrRoom, Matchers.light())))
                .rule(BeautyRules.rule("windows").label(LABEL + "windows").suggest()
                        .points(0.5).max(3.0)
                        .test(Matchers.allOf(
                                Matchers.in(BeautyMatcher.Area.WALL),
                                Matchers.anyOf(
                                        Matchers.tag(StoryTags.HOME_WINDOWS),
                                        Matchers.allOf(
                                                Matchers.fullCube(),
                                                Matchers.seeThrough(),
                                                Matchers.not(Matchers.door()),
                                                Matchers.not(Matchers.trapdoor()))))))
                .rule(BeautyRules.rule("plants").label(LABEL + "plants").suggest()
                        .points(1.0).max(3.0)
                        .test(Matchers.allOf(wallOrRoom, Matchers.tag(StoryTags.HOME_PLANTS))))
                .rule(BeautyRules.rule("entities").label(LABEL + "entities").suggest()
                        .points(1.0).max(3.0)
                        .test(Matchers.entityTag(StoryTags.HOME_DECOR_ENTITIES)))
                .rule(BeautyRules.rule("beautiful").label(LABEL + "beautiful").points(1.0).max(5.0)
                        .test(Matchers.allOf(wallOrRoom, Matchers.tag(StoryTags.BEAUTIFUL))))
                .rule(BeautyRules.rule("ugly").label(LABEL + "ugly").points(-1.0).min(-5.0)
                        .test(Matchers.allOf(wallOrRoom, Matchers.tag(StoryTags.UGLY))))
                .rule(BeautyRules.rule("bare").label(LABEL + "bare").points(-4.0)
                        .test(Matchers.allOf(
                                Matchers.in(BeautyMatcher.Area.WALL),
                                Matchers.fullCube(),
                                Matchers.not(Matchers.door()),
                                Matchers.not(Matchers.trapdoor()),
                                Matchers.tag(StoryTags.HOME_BARE)))
                        .shareOf(wallBlock))
                .rule(BeautyRules.rule("dark").label(LABEL + "dark").points(-3.0)
                        .test(Matchers.unmatched("light", "windows")))
                .rule(BeautyRules.rule("tiny").label(LABEL + "tiny").points(-3.0)
                        .test(Matchers.volumeAtMost(11)));
    }

    /**
     * Uses a detached builder for the DEFAULT key, so the set is built in memory through the same
     * define call as the generator path.
     */
    public static BeautyRuleSet build() {
        return define(BeautyRuleSetBuilder.detached(BeautyRuleSetKeys.DEFAULT)).build();
    }
}
