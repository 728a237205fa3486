package de.seltavel.wover.core.api.template;

import com.mojang.serialization.MapCodec;

import java.util.function.Function;

import net.minecraft.resources.Identifier;

/**
 * A registered recipe for building an {@code R} from typed arguments {@code A}. A {@link TemplateCall} pairs a
 * template with its arguments; it is written as the template's id with the argument fields beside it.
 *
 * @param <A> the arguments
 * @param <R> what the template builds
 */
public class Template<A, R> {
    public final Identifier id;
    final MapCodec<A> argsCodec;
    private final Function<A, R> build;

    Template(Identifier id, MapCodec<A> argsCodec, Function<A, R> build) {
        this.id = id;
        this.argsCodec = argsCodec;
        this.build = build;
    }

    /** The call of this template with {@code args}. */
    public TemplateCall<A, R> call(A args) {
        return new TemplateCall<>(this, args);
    }

    R build(A args) {
        return build.apply(args);
    }

    @Override
    public String toString() {
        return "Template[" + id + "]";
    }
}
