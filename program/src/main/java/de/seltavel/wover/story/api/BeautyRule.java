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

/**
 * One beauty rule: what to find, what it is worth, and where it stops counting.
 *
 * <p>amount = clamp(counted hits × points, min, max)</p>
 *
 * <p>{@code count} decides which hits are counted: {@code block} (the default)
 * counts every matching block, {@code distinct} counts distinct matches.
 * {@code skip} is subtracted from the counted hits before scoring.
 * {@code share_of} turns a rule into a fraction: points times the blocks the
 * test finds, divided by the blocks the {@code share_of} test names.
 * {@code suggest} marks a rule as a suggested improvement; such a rule needs
 * positive points and a max.</p>
 */
public record BeautyRule(
    String id,
    Component label,
    boolean suggest,
    double points,
    Optional<Double> min,
    Optional<Double> max,
    BeautyRule.Count count,
    int skip,
    BeautyMatcher test,
    Optional<BeautyMatcher> shareOf
) {
    /**
     * The serialized names "block" and "distinct" are what data writes for count; renaming one
     * breaks packs that use it.
     */
    public enum Count implements StringRepresentable {
        BLOCK("block"),
        DISTINCT("distinct");

        public static final Codec<Count> CODEC = StringRepresentable.fromEnum(Count::values);

        private final String id;

        Count(String id) {
            this.id = id;
        }

        @Override
        public String getSerializedName() {
            return this.id;
        }
    }

    /**
     * Decoding runs validate, so a bad rule fails to load; encoding passes any rule through
     * unchecked.
     */
    public static final Codec<BeautyRule> CODEC = RecordCodecBuilder.<BeautyRule>create(i -> i.group(
                    Codec.STRING.fieldOf("id").forGetter(BeautyRule::id),
                    ComponentSerialization.CODEC.fieldOf("label").forGetter(BeautyRule::label),
                    Codec.BOOL.optionalFieldOf("suggest", false).forGetter(BeautyRule::suggest),
                    Codec.DOUBLE.fieldOf("points").forGetter(BeautyRule::points),
                    Codec.DOUBLE.optionalFieldOf("min").forGetter(BeautyRule::min),
                    Codec.DOUBLE.optionalFieldOf("max").forGetter(BeautyRule::max),
                    Count.CODEC.optionalFieldOf("count", Count.BLOCK).forGetter(BeautyRule::count),
                    Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("skip", 0)
                            .forGetter(BeautyRule::skip),
                    BeautyMatcher.CODEC.fieldOf("test").forGetter(BeautyRule::test),
                    BeautyMatcher.CODEC.optionalFieldOf("share_of")
                            .forGetter(BeautyRule::shareOf)
            ).apply(i, BeautyRule::new))
            .flatXmap(BeautyRule::validate, DataResult::success);

    /** Allowed characters of a rule id. */
    private static final Pattern ID = Pattern.compile("[a-z0-9_]+");

    /**
     * Checks run in order and the first failure is the only error reported.
     */
    public static DataResult<BeautyRule> validate(BeautyRule rule) {
        String at = "rule \"" + rule.id + "\": ";
        if (!ID.matcher(rule.id).matches()) {
            // This message names the id itself rather than using the "rule ...:" prefix.
            return DataResult.error(() -> "rule id \"" + rule.id + "\" may only use a-z, 0-9 and _");
        }
        // NaN or infinite points would carry straight into every score.
        if (Double.isNaN(rule.points) || Double.isInfinite(rule.points)) {
            return DataResult.error(() -> at + "points is not a number");
        }
        if (rule.min.isPresent() && rule.max.isPresent()
                && rule.min.get() > rule.max.get()) {
            return DataResult.error(() -> at + "min " + rule.min.get()
                                          + " is more than max " + rule.max.get());
        }
        // A suggested rule must have a bounded, positive amount.
        if (rule.suggest && (rule.points <= 0 || rule.max.isEmpty())) {
            return DataResult.error(() -> at + "a rule that is suggested as an improvement "
                                          + "needs positive points and a max");
        }
        BeautyMatcher.Domain domain = rule.test.domain();
        // A room test is pass or fail, so per-block counting options are rejected.
        if (domain == BeautyMatcher.Domain.ROOM
                && (rule.count == Count.DISTINCT || rule.skip != 0 || rule.shareOf.isPresent())) {
            return DataResult.error(() -> at + "a room test holds or not; count, skip and share_of do not apply");
        }
        if (rule.shareOf.isPresent()) {
            // The share is block counts over block counts, so both tests must be block tests.
            if (domain != BeautyMatcher.Domain.BLOCK
                    || rule.shareOf.get().domain() != BeautyMatcher.Domain.BLOCK) {
                return DataResult.error(() -> at + "share_of needs block tests in test and in share_of");
            }
            if (rule.count == Count.DISTINCT || rule.skip != 0) {
                return DataResult.error(() -> at + "a share is a fraction of blocks; "
                                                + "count \"distinct\" and skip do not apply");
            }
        }
        return DataResult.success(rule);
    }

    /**
     * The domain of this rule's test, e.g. whether it tests a room or blocks.
     */
    public BeautyMatcher.Domain domain() {
        return this.test.domain();
    }

    /** The rule's max, if it has one. */
    public OptionalDouble cap() {
        return this.max.isPresent() ? OptionalDouble.of(this.max.get()) : OptionalDouble.empty();
    }

    /**
     * The tags used by this rule's test, wherever nested.
     */
    public List<BeautyMatcher.Tag> tags() {
        return BeautyMatcher.tagsOf(this.test);
    }

    /**
     * amount = counted hits × points, clamped to min and max. With
     * {@code share_of} the amount is points × matches / denominator instead.
     *
     * @param matches     the matches of this rule's test.
     * @param counted     the hits counted per this rule's {@code count}.
     * @param denominator the blocks the {@code share_of} test names.
     */
    public double score(int matches, int counted, int denominator) {
        // With share_of, counted and skip are ignored and a zero denominator scores 0, not NaN.
        // E.g. points 2, matches 3, denominator 12 gives 0.5. Without it, skip is taken off
        // counted and floored at 0. E.g. points 1.5, counted 5, skip 2 gives 4.5.
        double value = this.shareOf.isPresent()
                ? (denominator == 0 ? 0D : this.points * matches / denominator)
                : this.points * Math.max(0, counted - this.skip);
        if (this.max.isPresent()) {
            value = Math.min(this.max.get(), value);
        }
        // Min is applied last, so it would win over max; validate keeps min at or below max for
        // decoded rules. E.g. min 2, max 10: 12 becomes 10 and -3 becomes 2.
        if (this.min.isPresent()) {
            value = Math.max(this.min.get(), value);
        }
        return value;
    }
}
