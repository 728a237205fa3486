/*
 * Holds an ordered list of rules and checks it as a whole, both when the codec decodes it and when
 * a builder builds it. Validation makes two passes: the first indexes the rules by id, and the
 * second resolves each rule reference collected from a rule's test against that index, so a rule
 * may refer to one listed after it.
 */
package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/// A set of rules.
///
/// Sets live in the datapack registry {@link de.seltavel.wover.story.api.BeautyRuleSets#REGISTRY}.
///
/// @see BeautyRuleSetBuilder
/// @see BeautyRule
@SuppressWarnings("unused")
public record BeautyRuleSet(
        List<BeautyRule> rules
) {
    /**
     * Decoding runs validate once the rule list is read, while encoding passes the set through
     * unchanged.
     */
    public static final Codec<BeautyRuleSet> CODEC = RecordCodecBuilder.<BeautyRuleSet>create(i -> i.group(
            BeautyRule.CODEC.listOf().fieldOf("rules").forGetter(BeautyRuleSet::rules)
    ).apply(i, BeautyRuleSet::new)).flatXmap(BeautyRuleSet::validate, DataResult::success);


    public static DataResult<BeautyRuleSet> validate(BeautyRuleSet set) {
        Map<String, BeautyRule> byId = new HashMap<>();
        for (var r : set.rules) {
            // put returns the earlier rule under the same id, so a non-null result marks a
            // duplicate and ends validation at the first one found.
            if (byId.put(r.id(), r) != null)
                return DataResult.error(() -> "rule id \"" + r.id() + "\" is used twice");
        }
        for (var r : set.rules) {
            var refs = new ArrayList<String>();
            r.test().collectRuleRefs(refs);
            for (String ref : refs) {
                var target = byId.get(ref);
                if (target == null)
                    return DataResult.error(() -> "rule \"" + r.id() + "\" refers to the unknown rule \"" + ref + "\"");
                // A reference must name a rule that counts blocks or entities, so a rule whose
                // test is a room test is refused as a target.
                if (target.domain() == BeautyMatcher.Domain.ROOM)
                    return DataResult.error(() -> "rule \"" + r.id() + "\" refers to the room rule \"" + ref + "\"; only rules that count blocks or entities can be referred to");
            }
        }
        return DataResult.success(set);
    }
}
