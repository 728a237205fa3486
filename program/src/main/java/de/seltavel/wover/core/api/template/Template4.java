/*
 * A four-argument template. Its from turns the arguments into the record A through make, so calls,
 * equality and encoding all see that single record.
 */
package de.seltavel.wover.core.api.template;

import com.mojang.datafixers.util.Function4;
import com.mojang.serialization.MapCodec;

import java.util.function.Function;

import net.minecraft.resources.Identifier;

/** A template with four arguments, collected into the argument record {@code A}. */
public final class Template4<A1, A2, A3, A4, A, R> extends Template<A, R> {
    private final Function4<A1, A2, A3, A4, A> make;

    Template4(Identifier id, MapCodec<A> argsCodec, Function4<A1, A2, A3, A4, A> make, Function<A, R> build) {
        super(id, argsCodec, build);
        this.make = make;
    }

    public TemplateCall<A, R> from(A1 a1, A2 a2, A3 a3, A4 a4) {
        // The build function runs later, on TemplateCall.build, not in this method.
        return call(make.apply(a1, a2, a3, a4));
    }
}
