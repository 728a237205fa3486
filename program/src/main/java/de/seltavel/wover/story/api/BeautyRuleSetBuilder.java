package de.seltavel.wover.story.api;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.data.worldgen.BootstrapContext;

/// Built via {@link BeautyRuleSetKey#bootstrap}, or {@link #detached} without registration.
///
/// @see BeautyRuleSet
/// @see BeautyRuleSetKey
@SuppressWarnings("UnusedReturnValue")
public final class BeautyRuleSetBuilder {
    /**
     * Null for a detached builder; only `register` uses it.
     */
    private final BootstrapContext<BeautyRuleSet> ctx;
    private final BeautyRuleSetKey key;
    private final List<BeautyRule> rules = new ArrayList<>();

    public BeautyRuleSetBuilder(BootstrapContext<BeautyRuleSet> ctx, BeautyRuleSetKey key) {
        this.ctx = ctx;
        this.key = key;
    }

    /// A builder without bootstrap context: it can build, but not register.
    public static BeautyRuleSetBuilder detached(BeautyRuleSetKey key) {
        return new BeautyRuleSetBuilder(null, key);
    }

    /// Adds the rules of the shipped default set.
    public BeautyRuleSetBuilder addDefaults() {
        // The defaults are appended where the list stands now. Adding them twice, or adding a rule
        // with a default id, gives a duplicate that `build` rejects.
        rules.addAll(BeautyRuleSets.shippedDefault().rules());
        return this;
    }

    public BeautyRuleSetBuilder rule(BeautyRule rule) {
        // No id check here; a duplicate id only surfaces in `build`.
        rules.add(rule);
        return this;
    }

    public BeautyRuleSetBuilder rule(BeautyRuleBuilder rule) {
        return rule(rule.build());
    }

    /// Puts the rule in the place of the rule of the same id, or adds it at the end if there is none.
    public BeautyRuleSetBuilder replace(BeautyRule rule) {
        // Only the first rule with the id is replaced, and it keeps its position.
        for (int i = 0; i < rules.size(); i++) {
            if (rules.get(i).id().equals(rule.id())) {
                rules.set(i, rule);
                return this;
            }
        }
        return rule(rule);
    }

    public BeautyRuleSetBuilder replace(BeautyRuleBuilder rule) {
        return replace(rule.build());
    }

    public BeautyRuleSetBuilder remove(String... ids) {
        var gone = List.of(ids);
        // Ids that match no rule are ignored.
        rules.removeIf(r -> gone.contains(r.id()));
        return this;
    }

    /// Validates and builds the set.
    ///
    /// @throws IllegalStateException if a check of {@link BeautyRuleSet#validate} fails
    public BeautyRuleSet build() {
        // The copy keeps a built set unchanged by later builder calls; `List.copyOf` throws on a
        // null element.
        return BeautyRuleSet.validate(new BeautyRuleSet(List.copyOf(rules)))
                .getOrThrow(IllegalStateException::new);
    }

    /// Registers the set at the bootstrap of the registry.
    ///
    /// @throws IllegalStateException on a detached builder
    public Holder.Reference<BeautyRuleSet> register() {
        // Checked before `build`, so a detached builder fails here without validating.
        if (ctx == null) throw new IllegalStateException("a detached builder cannot register");
        return ctx.register(key.key(), build());
    }
}
