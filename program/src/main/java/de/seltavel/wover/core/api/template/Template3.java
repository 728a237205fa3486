/*
 * A three-argument template. Its from collects the arguments into the record A with make, then
 * pairs that record with this template as a call.
 */
package de.seltavel.wover.core.api.template;

import com.mojang.datafixers.util.Function3;
import com.mojang.serialization.MapCodec;

import java.util.function.Function;

import net.minecraft.resources.Identifier;

/** A template with three arguments, collected into the argument record {@code A}. */
public final class Template3<A1, A2, A3, A, R> extends Template<A, R> {
    private final Function3<A1, A2, A3, A> make;

    Template3(Identifier id, MapCodec<A> argsCodec, Function3<A1, A2, A3, A> make, Function<A, R> build) {
        super(id, argsCodec, build);
        this.make = make;
    }

    public TemplateCall<A, R> from(A1 a1, A2 a2, A3 a3) {
        // Nothing is built here. The call only holds the record, which is what the codec encodes.
        return call(make.apply(a1, a2, a3));
    }
}
