/*
 * Defines codec-backed case records for dispatching model variants on one, two or three block
 * properties, plus helpers that resolve properties and values from their serialized names. Case
 * values are stored as strings, and property and value turn them back into a Property and its
 * Comparable value. Both throw IllegalStateException when a name does not resolve.
 */
package de.seltavel.wover.block.api.model;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Shared argument records and lookup helpers for property-dispatched
 * block models.
 */
public final class ModelArgs {
    private ModelArgs() {
    }

    /** Single-property dispatch case with its variants. */
    public record Case1<V>(String value, List<V> variants) {
        /**
         * Both fields use fieldOf, so they are required: "value" as a string and "variants" as a
         * list decoded with vCodec.
         */
        static <V> Codec<Case1<V>> codec(Codec<V> vCodec) {
            return RecordCodecBuilder.create(instance -> instance.group(
                    Codec.STRING.fieldOf("value").forGetter(Case1::value),
                    vCodec.listOf().fieldOf("variants").forGetter(Case1::variants)
            ).apply(instance, Case1::new));
        }
    }

    /** Two-property dispatch case with its variants. */
    public record Case2<V>(String value1, String value2, List<V> variants) {
        static <V> Codec<Case2<V>> codec(Codec<V> vCodec) {
            // Same layout as Case1, but with one required string per dispatched property.
            return RecordCodecBuilder.create(instance -> instance.group(
                    Codec.STRING.fieldOf("value1").forGetter(Case2::value1),
                    Codec.STRING.fieldOf("value2").forGetter(Case2::value2),
                    vCodec.listOf().fieldOf("variants").forGetter(Case2::variants)
            ).apply(instance, Case2::new));
        }
    }

    /** Three-property dispatch case with its variants. */
    public record Case3<V>(String value1, String value2, String value3, List<V> variants) {
        static <V> Codec<Case3<V>> codec(Codec<V> vCodec) {
            return RecordCodecBuilder.create(instance -> instance.group(
                    Codec.STRING.fieldOf("value1").forGetter(Case3::value1),
                    Codec.STRING.fieldOf("value2").forGetter(Case3::value2),
                    Codec.STRING.fieldOf("value3").forGetter(Case3::value3),
                    vCodec.listOf().fieldOf("variants").forGetter(Case3::variants)
            ).apply(instance, Case3::new));
        }
    }

    /** Serialized name of a property value. */
    static <T extends Comparable<T>> String name(Property<T> property, T value) {
        return property.getName(value);
    }

    /** Looks up a property by name on a block. */
    static Property<?> property(Block block, String name) {
        // A null lookup is turned into an exception here, so callers of this helper never receive
        // null.
        Property<?> p = block.getStateDefinition().getProperty(name);
        if (p == null) {
            throw new IllegalStateException("Block " + block + " has no property " + name);
        }
        return p;
    }

    /** Looks up a value of a property by its serialized name. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Comparable value(Property property, String name) {
        // Raw types let this accept the Property<?> returned by property(). The name is parsed by
        // getValue, for example "true" on a boolean property, and an empty result becomes an
        // exception that names both the property and the value.
        Optional<Comparable> v = property.getValue(name);
        return v.orElseThrow(() -> new IllegalStateException(
                "Property " + property.getName() + " has no value " + name
        ));
    }
}
