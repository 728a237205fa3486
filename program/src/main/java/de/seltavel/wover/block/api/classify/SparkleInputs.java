/*
 * Groups the five optional inputs that control a plant's particle effect, all stored under one
 * path prefix in the LibWoverSets.C set. The static factory creates the keys with their defaults,
 * keys returns them as an array, and read builds an AmbientSparkles from a FactoryContext in the
 * same order. The colour key can also be made on its own through colors, which of uses too, so
 * both produce the same key for a given path.
 */
package de.seltavel.wover.block.api.classify;

import com.mojang.serialization.Codec;

import de.seltavel.wover.block.api.plants.AmbientSparkles;
import de.seltavel.wover.entrypoint.LibWoverSets;

import java.util.List;

import net.minecraft.resources.Identifier;

/**
 * The five inputs that make a plant give off particles, with the keys and the read written once.
 *
 * <p>{@code path} is the prefix under which the keys are stored.
 */
public final class SparkleInputs {
    public final InputKey<Identifier> particle;
    public final InputKey<Float> chance;
    public final InputKey<Float> radius;
    public final InputKey<Integer> maxLight;
    public final InputKey<List> colors;

    private SparkleInputs(
            InputKey<Identifier> particle,
            InputKey<Float> chance,
            InputKey<Float> radius,
            InputKey<Integer> maxLight,
            InputKey<List> colors
    ) {
        this.particle = particle;
        this.chance = chance;
        this.radius = radius;
        this.maxLight = maxLight;
        this.colors = colors;
    }

    /**
     * Only the radius default varies per caller. The others are fixed: the end_rod particle,
     * chance 0, maximum light 15 and no colours. For example, path "plant/flower" gives keys such
     * as "plant/flower/particle_chance".
     */
    static SparkleInputs of(String path, float defaultRadius) {
        return new SparkleInputs(
                InputKey.optional(
                        LibWoverSets.C, path + "/particle", Identifier.class,
                        net.minecraft.resources.Identifier.CODEC,
                        Identifier.withDefaultNamespace("end_rod")
                ),
                InputKey.optional(LibWoverSets.C, path + "/particle_chance", Float.class, Codec.FLOAT, 0f),
                InputKey.optional(LibWoverSets.C, path + "/particle_radius", Float.class, Codec.FLOAT, defaultRadius),
                InputKey.optional(LibWoverSets.C, path + "/particle_max_light", Integer.class, Codec.INT, 15),
                colors(path)
        );
    }

    /**
     * Just the colours.
     */
    static InputKey<List> colors(String path) {
        return InputKey.optional(
                LibWoverSets.C, path + "/particle_colors", List.class, InputCodecs.RGB_COLORS, List.of()
        );
    }

    /**
     * A fresh array each call, in the same order as the constructor and read.
     */
    InputKey<?>[] keys() {
        return new InputKey<?>[]{particle, chance, radius, maxLight, colors};
    }

    /**
     * Each value comes from the context, so an input the block definition leaves out yields the
     * default set in of.
     */
    public AmbientSparkles read(FactoryContext ctx) {
        return new AmbientSparkles(
                ctx.input(particle),
                ctx.input(chance),
                ctx.input(radius),
                ctx.input(maxLight),
                ctx.input(colors)
        );
    }
}
