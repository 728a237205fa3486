package de.seltavel.wover.story.api;

import java.util.Optional;

import net.minecraft.network.chat.Component;

/// Built via {@link BeautyRules#rule(String)}.
///
/// @see BeautyRule
/// @see BeautyRuleSetBuilder#rule(BeautyRuleBuilder)
@SuppressWarnings("UnusedReturnValue")
public final class BeautyRuleBuilder {
    private final String id;
    private Component label;
    private boolean suggest;
    /**
     * NaN marks "not set" because 0 is a legal factor; `build` rejects NaN, so
     * `points(Double.NaN)` also reads as missing.
     */
    private double points = Double.NaN;
    /**
     * Boxed so that null means unset; `build` maps null to an empty `Optional`.
     */
    private Double min;
    private Double max;
    private BeautyRule.Count count = BeautyRule.Count.BLOCK;
    private int skip;
    private BeautyMatcher test;
    private BeautyMatcher shareOf;

    BeautyRuleBuilder(String id) {this.id = id;}

    /// A label from a translation key.
    public BeautyRuleBuilder label(String translationKey) {
        return label(Component.translatable(translationKey));
    }

    /// A label as given.
    public BeautyRuleBuilder label(Component label) {
        this.label = label;
        return this;
    }

    public BeautyRuleBuilder points(double points) {
        this.points = points;
        return this;
    }

    public BeautyRuleBuilder max(double max) {
        this.max = max;
        return this;
    }

    public BeautyRuleBuilder min(double min) {
        this.min = min;
        return this;
    }

    /// Counts only distinct matches, see [BeautyRule.Count#DISTINCT].
    public BeautyRuleBuilder distinct() {
        this.count = BeautyRule.Count.DISTINCT;
        return this;
    }

    /// Only matches beyond the first `matches` count.
    public BeautyRuleBuilder skip(int matches) {
        this.skip = matches;
        return this;
    }

    /// Marks the rule as suggested as an improvement; such a rule needs positive points and a max.
    public BeautyRuleBuilder suggest() {
        this.suggest = true;
        return this;
    }

    /// Scores the matches of the test as a share of the matches of `base`.
    public BeautyRuleBuilder shareOf(BeautyMatcher base) {
        this.shareOf = base;
        return this;
    }

    public BeautyRuleBuilder test(BeautyMatcher matcher) {
        this.test = matcher;
        return this;
    }

    /// Validates and builds the rule.
    ///
    /// @throws IllegalStateException if a required field is missing or a check of {@link BeautyRule#validate} fails
    public BeautyRule build() {
        // The required fields are checked before `validate`, which calls `test.domain()` and would
        // fail on a null test.
        if (label == null)
            throw new IllegalStateException("rule \"" + id + "\": label is missing");
        if (Double.isNaN(points))
            throw new IllegalStateException("rule \"" + id + "\": points is missing");
        if (test == null)
            throw new IllegalStateException("rule \"" + id + "\": test is missing");

        // The message of a failed check becomes the message of the `IllegalStateException`.
        return BeautyRule.validate(new BeautyRule(
                id, label, suggest, points, Optional.ofNullable(min), Optional.ofNullable(max),
                count, skip, test, Optional.ofNullable(shareOf)
        )).getOrThrow(IllegalStateException::new);
    }
}
