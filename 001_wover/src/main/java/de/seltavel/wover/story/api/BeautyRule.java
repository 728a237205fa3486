package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.util.StringRepresentable;

/// One counted or held quality of a house.
///
/// {@link #test} fixes the domain of the rule: a [BeautyMatcher.Domain#BLOCK] or [BeautyMatcher.Domain#ENTITY]
/// test counts matches, a [BeautyMatcher.Domain#ROOM] test holds or not.
///
/// `points` may be negative.
///
/// `min` and `max` bound the earned points. A rule with `suggest` needs positive `points` and a `max`.
///
/// @param id     lowercase letters, digits and `_` only.
/// @param skip   only counted matches above this amount pay: `skip: 2` with three counted matches pays once.
///
/// @see BeautyRuleBuilder
/// @see BeautyRuleSet
@SuppressWarnings("unused")
public record BeautyRule(
        String id,
        Component label,
        boolean suggest,
        double points,
        Optional<Double> min,
        Optional<Double> max,
        Count count,
        int skip,
        BeautyMatcher test,
        Optional<BeautyMatcher> shareOf
) {
    /**
     * Matched with `matches()`, so the whole id must use these characters, and an empty id fails
     * because `+` needs at least one.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_]+");

    /// How the matches of a rule are counted.
    public enum Count implements StringRepresentable {
        /// Every match counts.
        BLOCK("block"),
        /// Only distinct matches count.
        DISTINCT("distinct");

        public static final Codec<Count> CODEC = StringRepresentable.fromEnum(Count::values);

        private final String id;

        Count(String id) {this.id = id;}

        @Override
        public String getSerializedName() {return id;}
    }

    /**
     * `validate` runs only when decoding; encoding passes the record through unchanged, so a
     * record built by hand is written without checks.
     */
    public static final Codec<BeautyRule> CODEC = RecordCodecBuilder.<BeautyRule>create(i -> i.group(
            Codec.STRING.fieldOf("id").forGetter(BeautyRule::id),
            ComponentSerialization.CODEC.fieldOf("label").forGetter(BeautyRule::label),
            Codec.BOOL.optionalFieldOf("suggest", false).forGetter(BeautyRule::suggest),
            Codec.DOUBLE.fieldOf("points").forGetter(BeautyRule::points),
            Codec.DOUBLE.optionalFieldOf("min").forGetter(BeautyRule::min),
            Codec.DOUBLE.optionalFieldOf("max").forGetter(BeautyRule::max),
            Count.CODEC.optionalFieldOf("count", Count.BLOCK).forGetter(BeautyRule::count),
            Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("skip", 0).forGetter(BeautyRule::skip),
            BeautyMatcher.CODEC.fieldOf("test").forGetter(BeautyRule::test),
            BeautyMatcher.CODEC.optionalFieldOf("share_of").forGetter(BeautyRule::shareOf)
    ).apply(i, BeautyRule::new)).flatXmap(BeautyRule::validate, DataResult::success);


    public static DataResult<BeautyRule> validate(BeautyRule r) {
        var at = "rule \"" + r.id + "\": ";
        if (!ID.matcher(r.id).matches()) {
            return DataResult.error(() -> "rule id \"" + r.id + "\" may only use a-z, 0-9 and _");
        }
        // An infinite factor times zero counted matches gives NaN, so only finite points are
        // accepted.
        if (Double.isNaN(r.points) || Double.isInfinite(r.points)) {
            return DataResult.error(() -> at + "points is not a number");
        }
        // Equal bounds are allowed and fix the score at that value.
        if (r.min.isPresent() && r.max.isPresent() && r.min.get() > r.max.get()) {
            return DataResult.error(() -> at + "min " + r.min.get() + " is more than max " + r.max.get());
        }
        if (r.suggest && (r.points <= 0 || r.max.isEmpty())) {
            return DataResult.error(() -> at + "a rule that is suggested as an improvement needs positive points and a max");
        }

        var domain = r.test.domain();
        // Checked before the `share_of` block, so a room rule with `share_of` reports this
        // message.
        if (domain == BeautyMatcher.Domain.ROOM && (r.count == Count.DISTINCT || r.skip != 0 || r.shareOf.isPresent())) {
            return DataResult.error(() -> at + "a room test holds or not; count, skip and share_of do not apply");
        }
        if (r.shareOf.isPresent()) {
            if (domain != BeautyMatcher.Domain.BLOCK || r.shareOf.get().domain() != BeautyMatcher.Domain.BLOCK) {
                return DataResult.error(() -> at + "share_of needs block tests in test and in share_of");
            }
            if (r.count == Count.DISTINCT || r.skip != 0) {
                return DataResult.error(() -> at + "a share is a fraction of blocks; count \"distinct\" and skip do not apply");
            }
        }
        return DataResult.success(r);
    }

    /// The domain of {@link #test}.
    ///
    /// @see BeautyMatcher#domain
    public BeautyMatcher.Domain domain() {return test.domain();}

    /// The earnings cap, if the rule has one.
    public OptionalDouble cap() {
        // Unboxes the `Optional<Double>` into an `OptionalDouble`; an absent max gives an empty
        // result.
        return max.isPresent() ? OptionalDouble.of(max.get()) : OptionalDouble.empty();
    }

    /// The tags used by `test`.
    public List<BeautyMatcher.Tag> tags() {return BeautyMatcher.tagsOf(test);}

    /// Turns scan counts into points: what the rule pays, bounded by `max` and `min`.
    ///
    /// Counted rules pay `points` times the counted matches beyond `skip`.
    /// Rules with `share_of` pay `points` times the share `matches / shares`.
    ///
    /// @param matches block states or entities matched by `test`
    /// @param counted the counted matches
    /// @param shares matched block states of `share_of`
    public double score(int matches, int counted, int shares) {
        // This local shadows the field; the factor is read as `this.points`.
        double points;
        if (shareOf.isPresent()) {
            // No shares pays 0 rather than dividing by zero. The product is a double before the
            // division, so `points: 10`, 3 matches of 12 shares gives 2.5, not 0.
            points = shares == 0 ? 0 : this.points * matches / shares;
        } else {
            // Fewer counted matches than `skip` pay 0, never a negative amount: `points: 4`, 3
            // counted, `skip: 2` gives 4.
            points = this.points * Math.max(0, counted - skip);
        }

        // `max` is applied before `min`; `validate` keeps `min <= max`. For a penalty, `points:
        // -2` with 10 counted and `min: -5` gives -20, bounded to -5.
        if (max.isPresent()) points = Math.min(max.get(), points);
        if (min.isPresent()) points = Math.max(min.get(), points);
        return points;
    }
}
