/*
 * Validates each furnishing's template against the structure templates and processor lists known
 * to the server, throwing an IllegalArgumentException that names the furnishing at the first
 * mismatch. The server-facing overload turns a StructureTemplateManager and a registry provider
 * into two plain lookups, a template-size function and a processor-list predicate, and passes them
 * to the generic overload, which does all the checking. Furnishings without a template are
 * skipped, and they are checked in list order.
 */
package de.seltavel.wover.structure.impl.sdf;

import de.seltavel.wover.structure.api.sdf.shape.Furnishing;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/// Checks the templates of furnishings: every furnishing's `size` must agree
/// with its structure template, and `processors` must name an existing
/// `StructureProcessorList`. A mismatch throws an [IllegalArgumentException].
public final class TemplateCheck {
    private TemplateCheck() {
    }

    /// Checks every furnishing against templates and server-side processor lists.
    public static void check(
        List<Furnishing> list,
        StructureTemplateManager templates,
        HolderLookup.Provider registries
    ) {
        // When the provider has no processor-list registry, the predicate below is false for every
        // id, so any furnishing that names processors fails.
        Optional<? extends HolderLookup.RegistryLookup<StructureProcessorList>> lists = registries.lookup(Registries.PROCESSOR_LIST);
        check(
            list,
            id -> templates.get(id).map(StructureTemplate::getSize),
            id -> lists.isPresent() && lists.get().get(ResourceKey.create(Registries.PROCESSOR_LIST, id)).isPresent()
        );
    }

    /// Checks every furnishing against lookups of template sizes and
    /// processor lists.
    public static void check(
        List<Furnishing> list,
        Function<Identifier, Optional<Vec3i>> sizes,
        Predicate<Identifier> processors
    ) {
        for (Furnishing f : list) {
            if (f.template().isEmpty()) {
                continue;
            }
            Furnishing.Template t = f.template().get();
            // An unnamed furnishing is reported as "template" in the error messages.
            String who = f.name().isEmpty() ? "template" : f.name();
            // tryParse yields null for a malformed id instead of throwing, which the next check
            // turns into a named error.
            Identifier id = Identifier.tryParse(t.id());
            if (id == null) {
                throw new IllegalArgumentException(who + ": '" + t.id() + "' is not a valid template id");
            }
            Optional<Vec3i> real = sizes.apply(id);
            if (real.isEmpty()) {
                throw new IllegalArgumentException(who + ": there is no structure template '" + id + "'");
            }
            Vec3i r = real.get();
            // The declared size is read by index as x, y, z; a 3 × 4 × 5 template declared as [3,
            // 4, 6] fails here.
            if (r.getX() != t.size().get(0) || r.getY() != t.size().get(1) || r.getZ() != t.size().get(2)) {
                throw new IllegalArgumentException(who + ": the structure template '" + id + "' is "
                    + r.getX() + " x " + r.getY() + " x " + r.getZ()
                    + " blocks, the shape gives its size as " + t.size() + " (fix \"size\")");
            }
            if (t.processors().isPresent()) {
                Identifier p = Identifier.tryParse(t.processors().get());
                // An unparsable processor id is reported the same way as one that names no
                // existing list.
                if (p == null || !processors.test(p)) {
                    throw new IllegalArgumentException(who + ": there is no processor list '"
                        + t.processors().get() + "' (for the template '" + id + "')");
                }
            }
        }
    }
}
