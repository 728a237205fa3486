package de.seltavel.wover.story.api;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * The result of checking a home: what was found, the scored parts, and the {@link #outcome()}.
 */
public record HomeCheck(boolean placed, boolean enclosed, boolean sky, boolean capped, int doors, int volume,
                        int beauty, List<Part> parts, HomeOutcome outcome, HomeRules rules) {
    /** One scored part of the home. */
    public record Part(String key, double points, int count, Component label,
                       /** The most its rule could award — {@link Double#NaN} when there is none. */
                       double cap,
                       /** Whether to suggest improving this part to the player. */
                       boolean suggest,
                       List<Component> tags) {
        public Part(String key, double points, int count) {
            // The label uses the key "wover.story.home.rule." + key. A NaN cap makes such a part
            // never improvable.
            this(key, points, count, Component.translatable("wover.story.home.rule." + key), Double.NaN, false, List.of());
        }

        /** Still room to gain: the part is suggested and below its cap. */
        public boolean improvable() {
            // A NaN cap means no known maximum, so the part is never offered as improvable.
            return suggest && !Double.isNaN(cap) && points < cap;
        }
    }

    /** Not a place to live. */
    public static final HomeCheck NOT_PLACED = new HomeCheck(
            false, false, false, false, 0, 0, 0, List.of(), HomeOutcome.NOT_SUITABLE, HomeRules.NONE
    );

    public boolean hasDoor() {
        return doors() > 0;
    }

    /**
     * What is missing, by key — {@code not_placed}, {@code sky}, {@code open}, {@code door},
     * {@code volume}, {@code beauty}. Empty when the rules are met.
     */
    public List<String> problems() {
        List<String> out = new ArrayList<>();
        // An unplaced home reports only this one problem; the other checks are skipped.
        if (!placed()) {
            out.add("not_placed");
            return out;
        }
        if (rules.enclosed() && !enclosed()) {
            // Reports "sky" when the enclosure fails on the sky check, and "open" otherwise.
            out.add(sky ? "sky" : "open");
        }
        if (rules.needsDoor() && doors <= 0) {
            out.add("door");
        }
        // Volume and beauty are checked against the rules' minimums whatever the other results
        // are.
        if (volume < rules.minVolume()) {
            out.add("volume");
        }
        if (beauty < rules.minBeauty()) {
            out.add("beauty");
        }
        return out;
    }
}
