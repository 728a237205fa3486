package de.seltavel.wover.story.api;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.ConstantInt;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.util.valueproviders.IntProviders;
import net.minecraft.util.valueproviders.UniformInt;

import org.jetbrains.annotations.Nullable;

/**
 * A relationship value in story data files: a number ({@literal -100} to {@literal 100}) or a
 * human readable {@link RelationshipStage} (rolled when used).
 */
public final class RelationshipValue {
    /**
     * Numbers are tried first and must lie in -100 to 100. Anything else must be a stage name. A
     * stage value is written back as its name.
     */
    public static final Codec<RelationshipValue> CODEC = Codec.either(Relationship.CODEC, RelationshipStage.CODEC)
            .xmap(
                    e -> e.map(RelationshipValue::of, RelationshipValue::of),
                    v -> v.stage != null ? Either.right(v.stage) : Either.left(v.number)
            );

    /**
     * Minecraft's int provider shape or a stage name; uniform ranges matching a
     * {@link RelationshipStage} range are encoded as the stage name.
     */
    public static final Codec<IntProvider> PROVIDER_CODEC = Codec.either(
            IntProviders.codec(Relationship.MIN, Relationship.MAX),
            RelationshipStage.CODEC
    ).xmap(
            e -> e.map(p -> p, RelationshipValue::provider),
            RelationshipValue::providerOrStage
    );

    /**
     * Holds 0 and is ignored while stage is set.
     */
    private final int number;
    @Nullable
    private final RelationshipStage stage;

    private RelationshipValue(int number, @Nullable RelationshipStage stage) {
        this.number = number;
        this.stage = stage;
    }

    public static RelationshipValue of(int value) {
        return new RelationshipValue(value, null);
    }

    public static RelationshipValue of(RelationshipStage stage) {
        // The 0 is a placeholder that number() hides. It keeps equals and hashCode consistent for
        // stage values.
        return new RelationshipValue(0, stage);
    }

    /** Parses a {@link #toString()} value: a number or a {@link RelationshipStage} id. */
    public static DataResult<RelationshipValue> parse(String text) {
        // Stage ids are checked before numbers. Unlike CODEC, parsed numbers are not
        // range-checked, so "150" is accepted.
        Optional<RelationshipStage> stage = RelationshipStage.byId(text);
        if (stage.isPresent()) return DataResult.success(of(stage.get()));
        try {
            return DataResult.success(of(Integer.parseInt(text)));
        } catch (NumberFormatException e) {
            return DataResult.error(() -> "Not a number or a relationship stage: " + text);
        }
    }

    /** Rolls a value matching the given stage. */
    public static int roll(RelationshipStage stage, RandomSource random) {
        // nextInt(bound) returns 0 to bound-1, so the +1 keeps max reachable. For LOW, nextInt(30)
        // gives -50 to -21.
        return stage.min() + random.nextInt(stage.max() - stage.min() + 1);
    }

    /** A random int provider matching the given stage. */
    public static IntProvider provider(RelationshipStage stage) {
        return UniformInt.of(stage.min(), stage.max());
    }

    /**
     * A uniform range that exactly matches a stage is written as the stage name; for example,
     * UniformInt.of(-20, 20) becomes "neutral". Any other provider is written in Minecraft's
     * shape.
     */
    private static Either<IntProvider, RelationshipStage> providerOrStage(IntProvider provider) {
        if (provider instanceof UniformInt uniform) {
            for (RelationshipStage stage : RelationshipStage.values()) {
                if (uniform.minInclusive() == stage.min() && uniform.maxInclusive() == stage.max()) {
                    return Either.right(stage);
                }
            }
        }
        return Either.left(provider);
    }

    public boolean isStage() {
        return stage != null;
    }

    public Optional<RelationshipStage> stage() {
        return Optional.ofNullable(stage);
    }

    /** The set number, {@link OptionalInt#empty()} when this value is a stage (see {@link #resolve(RandomSource)}). */
    public OptionalInt number() {
        return stage == null ? OptionalInt.of(number) : OptionalInt.empty();
    }

    /** The number of this value, a stage is rolled with the given source. */
    public int resolve(RandomSource random) {
        return stage != null ? roll(stage, random) : number;
    }

    /**
     * A stage becomes a uniform range over its bounds, and a number becomes a constant.
     */
    public IntProvider toProvider() {
        return stage != null ? provider(stage) : ConstantInt.of(number);
    }

    @Override
    public boolean equals(Object o) {
        // Stage values always hold number 0, so two values with the same stage are equal.
        return o instanceof RelationshipValue v && v.number == number && v.stage == stage;
    }

    @Override
    public int hashCode() {
        // Matches equals, because stage values differ only by their stage.
        return stage != null ? stage.hashCode() : Integer.hashCode(number);
    }

    @Override
    public String toString() {
        // The output round-trips through parse.
        return stage != null ? stage.id() : Integer.toString(number);
    }
}
