package de.seltavel.wover.story.api;

/// Building pieces of a {@link BeautyRuleSet}.
///
/// @see BeautyRuleSet
/// @see BeautyMatcher
@SuppressWarnings("unused")
public final class BeautyRules {
    private BeautyRules() {}


    /// Starts a [BeautyRuleBuilder].
    ///
    /// Validation of the finished rule is done by {@link BeautyRuleBuilder#build()}.
    ///
    /// The domain is fixed by the test.
    public static BeautyRuleBuilder rule(String id) {
        // The id is not checked here; an invalid id fails only in `build`.
        return new BeautyRuleBuilder(id);
    }
}
