/*
 * A two-argument template. Its from packs both arguments into the record A through make and wraps
 * that record in a TemplateCall.
 */
package de.seltavel.wover.core.api.template;

import com.mojang.serialization.MapCodec;

import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.resources.Identifier;

/** A template with two arguments, collected into the argument record {@code A}. */
public final class Template2<A1, A2, A, R> extends Template<A, R> {
    private final BiFunction<A1, A2, A> make;

    Template2(Identifier id, MapCodec<A> argsCodec, BiFunction<A1, A2, A> make, Function<A, R> build) {
        super(id, argsCodec, build);
        this.make = make;
    }

    public TemplateCall<A, R> from(A1 a1, A2 a2) {
        // Only make runs here. The build function waits until TemplateCall.build is called.
        return call(make.apply(a1, a2));
    }
}
