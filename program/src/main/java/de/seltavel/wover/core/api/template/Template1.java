package de.seltavel.wover.core.api.template;

import com.mojang.serialization.MapCodec;

import java.util.function.Function;

import net.minecraft.resources.Identifier;

/** A template with one argument, collected into the argument record {@code A}. */
public final class Template1<A1, A, R> extends Template<A, R> {
    private final Function<A1, A> make;

    Template1(Identifier id, MapCodec<A> argsCodec, Function<A1, A> make, Function<A, R> build) {
        super(id, argsCodec, build);
        this.make = make;
    }

    public TemplateCall<A, R> from(A1 a1) {
        return call(make.apply(a1));
    }
}
