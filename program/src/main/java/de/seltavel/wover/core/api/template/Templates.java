/*
 * A registry of the templates that build R, keyed by id, together with a codec for calls to them.
 * Each register overload wraps its functions in the matching TemplateN under the mod's id for the
 * path and hands it to add, which rejects a second template with the same id. The codec reads the
 * "template" key, looks the template up, and reads the remaining fields with that template's
 * argument codec. An unknown id gets a codec that fails both ways.
 */
package de.seltavel.wover.core.api.template;

import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Function4;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

import de.seltavel.wunderlib.core.api.ModCore;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

/**
 * The templates that build one sort of thing, by id. Its {@link #codec()} writes a call as
 * {@code {"template": id, ...args}}.
 */
public final class Templates<R> {
    /**
     * Names the kind of template in error messages, as in "Duplicate <what>: <id>".
     */
    private final String what;
    /**
     * Keeps registration order. Reads and writes go only through the synchronized add and get.
     */
    private final Map<Identifier, Template<?, R>> templates = new LinkedHashMap<>();

    public Templates(String what) {
        this.what = what;
    }

    public Template0<R> register(ModCore core, String path, Supplier<R> build) {
        return add(new Template0<>(core.id(path), build));
    }

    public <A1, A> Template1<A1, A, R> register(ModCore core, String path, MapCodec<A> argsCodec,
                                                Function<A1, A> make, Function<A, R> build) {
        return add(new Template1<>(core.id(path), argsCodec, make, build));
    }

    public <A1, A2, A> Template2<A1, A2, A, R> register(ModCore core, String path, MapCodec<A> argsCodec,
                                                        BiFunction<A1, A2, A> make, Function<A, R> build) {
        return add(new Template2<>(core.id(path), argsCodec, make, build));
    }

    public <A1, A2, A3, A> Template3<A1, A2, A3, A, R> register(ModCore core, String path, MapCodec<A> argsCodec,
                                                                Function3<A1, A2, A3, A> make, Function<A, R> build) {
        return add(new Template3<>(core.id(path), argsCodec, make, build));
    }

    public <A1, A2, A3, A4, A> Template4<A1, A2, A3, A4, A, R> register(ModCore core, String path, MapCodec<A> argsCodec,
                                                                        Function4<A1, A2, A3, A4, A> make,
                                                                        Function<A, R> build) {
        return add(new Template4<>(core.id(path), argsCodec, make, build));
    }

    /**
     * putIfAbsent keeps the first template. A second one with the same id throws and leaves the
     * map unchanged.
     */
    private synchronized <T extends Template<?, R>> T add(T template) {
        if (templates.putIfAbsent(template.id, template) != null) {
            throw new IllegalStateException("Duplicate " + what + ": " + template.id);
        }
        return template;
    }

    public synchronized Optional<Template<?, R>> get(Identifier id) {
        return Optional.ofNullable(templates.get(id));
    }

    /** Writes a call as its template's id under {@code "template"} and the arguments' fields beside it. */
    public MapCodec<TemplateCall<?, R>> codec() {
        // The id is looked up on each read and write, so a template registered after this codec
        // was made is still found.
        return Identifier.CODEC.<TemplateCall<?, R>>dispatchMap("template", call -> call.template().id, id -> argsCodec(id));
    }

    private MapCodec<TemplateCall<?, R>> argsCodec(Identifier id) {
        Template<?, R> template = get(id).orElse(null);
        if (template == null) {
            // unit reads no fields, so the flatXmap error is what both decoding and encoding of an
            // unknown id return.
            return MapCodec.<TemplateCall<?, R>>unit(() -> null).flatXmap(
                    call -> DataResult.error(() -> "Unknown " + what + " " + id),
                    call -> DataResult.error(() -> "Unknown " + what + " " + id));
        }
        return callCodec(template);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <A, R> MapCodec<TemplateCall<?, R>> callCodec(Template<A, R> template) {
        // The raw cast widens TemplateCall<A, R> to TemplateCall<?, R>. When encoding, call.args()
        // goes back to this template's argsCodec, which matches because dispatch picked this codec
        // from the call's own template id.
        return (MapCodec) template.argsCodec.xmap(template::call, call -> call.args());
    }
}
