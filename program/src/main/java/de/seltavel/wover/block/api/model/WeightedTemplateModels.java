package de.seltavel.wover.block.api.model;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.core.api.codec.WoverCodecs;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * The parts of weighted template models: each variant is a layer — a template parent with its textures, or an
 * explicit model — picked by weight; the item either shows a flat texture or the block's model.
 */
public final class WeightedTemplateModels {
    private WeightedTemplateModels() {
    }

    /** One weighted variant. */
    public record Layer(Identifier parent, Map<String, Identifier> textures, int weight, int xRot, int yRot,
                        boolean uvlock, @Nullable Identifier explicitModel) {
        public static final Codec<Layer> CODEC = RecordCodecBuilder.create(i -> i.group(
                Identifier.CODEC.optionalFieldOf("parent", Identifier.withDefaultNamespace("block/cube_all")).forGetter(Layer::parent),
                Codec.unboundedMap(Codec.STRING, Identifier.CODEC).optionalFieldOf("textures", Map.of()).forGetter(Layer::textures),
                Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("weight", 1).forGetter(Layer::weight),
                Codec.INT.optionalFieldOf("x", 0).forGetter(Layer::xRot),
                Codec.INT.optionalFieldOf("y", 0).forGetter(Layer::yRot),
                Codec.BOOL.optionalFieldOf("uvlock", false).forGetter(Layer::uvlock),
                Identifier.CODEC.optionalFieldOf("model").forGetter(l -> Optional.ofNullable(l.explicitModel()))
        ).apply(i, (parent, textures, weight, x, y, uvlock, model) ->
                new Layer(parent, textures, weight, x, y, uvlock, model.orElse(null))));
    }

    /** How the item of the block looks. */
    public enum ItemKind {
        FLAT,
        DELEGATE_MODEL;

        public static final Codec<ItemKind> CODEC = WoverCodecs.enumOf(ItemKind.class);
    }

    /** The item of the block: a flat item of the texture {@code ref}, or the model {@code ref}. */
    public static final class Item {
        public static final Codec<Item> CODEC = RecordCodecBuilder.create(i -> i.group(
                ItemKind.CODEC.fieldOf("kind").forGetter(item -> item.kind),
                Identifier.CODEC.fieldOf("ref").forGetter(item -> item.ref)
        ).apply(i, Item::new));

        public final ItemKind kind;
        public final Identifier ref;

        public Item(ItemKind kind, Identifier ref) {
            this.kind = kind;
            this.ref = ref;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Item other && kind == other.kind && ref.equals(other.ref);
        }

        @Override
        public int hashCode() {
            return 31 * kind.hashCode() + ref.hashCode();
        }
    }

    /** The layers shown for one value of a property. */
    public record Case<T extends Comparable<T>>(T value, List<Layer> variants) {
    }

    /** The layers shown for one pair of values of two properties. */
    public record Case2<T1 extends Comparable<T1>, T2 extends Comparable<T2>>(T1 value1, T2 value2, List<Layer> variants) {
    }

    /** The layers shown for one triple of values of three properties. */
    public record Case3<T1 extends Comparable<T1>, T2 extends Comparable<T2>, T3 extends Comparable<T3>>(
            T1 value1, T2 value2, T3 value3, List<Layer> variants) {
    }
}
