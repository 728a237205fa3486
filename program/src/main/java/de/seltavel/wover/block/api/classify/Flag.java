package de.seltavel.wover.block.api.classify;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

import de.seltavel.wunderlib.core.api.ModCore;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * A stated fact about a block: a {@link BlockTrait} of a given {@link TraitType}. Plain markers and property flags are
 * traits of their own codec-less type; trait-backed flags carry an instance of the trait's type.
 */
public final class Flag {
    /**
     * A flag is written as the id of its type when its trait is the type's plain one, and as the type's dispatched
     * trait ({@code {"type": id, ...}}) otherwise.
     */
    public static final Codec<Flag> CODEC = Codec.either(
            Traits.CODEC,
            Traits.CODEC.<BlockTrait>dispatch("type", BlockTrait::type, Flag::traitCodec)
    ).comapFlatMap(Flag::decode, Flag::encode);

    public final TraitType<?> type;
    private final BlockTrait trait;

    private Flag(TraitType<?> type, BlockTrait trait) {
        this.type = type;
        this.trait = trait;
    }

    /** A flag backed by a trait type that builds its own plain trait. */
    public static <T extends BlockTrait> Flag of(TraitType<T> type) {
        return new Flag(type, type.factory.orElseThrow(
                () -> new IllegalArgumentException(type + " has no plain trait; state one")).get());
    }

    /** A flag backed by the given trait of {@code type}. */
    public static <T extends BlockTrait> Flag of(TraitType<T> type, T trait) {
        if (trait.type() != type) throw new IllegalArgumentException(trait + " is not of " + type);
        return new Flag(type, trait);
    }

    /** A plain marker, adding the given block tags in datagen. */
    @SafeVarargs
    public static Flag marker(ModCore core, String path, TagKey<Block>... tags) {
        return property(core, path, null, null, tags);
    }

    /** A flag that writes one block property under {@code property}, adding the given block tags in datagen. */
    @SafeVarargs
    public static Flag property(ModCore core, String path, String property,
                                Consumer<BlockBehaviour.Properties> action, TagKey<Block>... tags) {
        TraitType<?>[] type = new TraitType<?>[1];
        type[0] = Traits.datagenOnly(core, path, MapCodec.unit(() -> new FlagTrait(type[0], property, action, List.of(tags))),
                () -> new FlagTrait(type[0], property, action, List.of(tags)));
        return Flag.of(type[0]);
    }

    /** The trait this flag adds to a block. */
    public BlockTrait trait() {
        return trait;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static MapCodec<? extends BlockTrait> traitCodec(TraitType<?> type) {
        return (MapCodec) type.codec.orElseThrow(() -> new IllegalStateException("Trait type " + type.id + " has no codec"));
    }

    private static DataResult<Flag> decode(Either<TraitType<?>, BlockTrait> either) {
        return either.map(
                type -> type.factory.isPresent()
                        ? DataResult.success(new Flag(type, type.factory.get().get()))
                        : DataResult.error(() -> "Flag " + type.id + " needs its fields"),
                trait -> DataResult.success(new Flag(trait.type(), trait)));
    }

    private Either<TraitType<?>, BlockTrait> encode() {
        return type.factory.isPresent() && trait.equals(type.factory.get().get()) || type.codec.isEmpty()
                ? Either.left(type)
                : Either.right(trait);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Flag other && type == other.type && trait.equals(other.trait);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type.id, trait);
    }

    @Override
    public String toString() {
        return "Flag[" + type.id + "]";
    }

    /** The trait of a marker or property flag: one optional property write and block tags. */
    private static final class FlagTrait extends BlockTrait {
        private final TraitType<?> type;
        private final String property;
        private final Consumer<BlockBehaviour.Properties> action;
        private final List<TagKey<Block>> tags;

        private FlagTrait(TraitType<?> type, String property, Consumer<BlockBehaviour.Properties> action,
                          List<TagKey<Block>> tags) {
            this.type = type;
            this.property = property;
            this.action = action;
            this.tags = tags;
        }

        @Override
        public TraitType<?> type() {
            return type;
        }

        @Override
        public void properties(PropertySink sink) {
            if (property != null) sink.write(property, action);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void datagen(DatagenContext ctx) {
            if (!tags.isEmpty()) ctx.addBlockTags(tags.toArray(TagKey[]::new));
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof FlagTrait other && type == other.type;
        }

        @Override
        public int hashCode() {
            return type.id.hashCode();
        }
    }
}
