package de.seltavel.wover.core.api.template;

import com.mojang.serialization.MapCodec;

import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

/** A template without arguments. */
public final class Template0<R> extends Template<Template0.NoArgs, R> {
    /** The arguments of a template that takes none. */
    public enum NoArgs {
        INSTANCE
    }

    Template0(Identifier id, Supplier<R> build) {
        super(id, MapCodec.unit(NoArgs.INSTANCE), args -> build.get());
    }

    public TemplateCall<NoArgs, R> from() {
        return call(NoArgs.INSTANCE);
    }
}
