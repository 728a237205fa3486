package de.seltavel.wover.block.impl.fluid;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import de.seltavel.wover.block.api.fluid.FluidKinship;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagEntry;
import net.minecraft.tags.TagLoader;

import org.jetbrains.annotations.ApiStatus;

/**
 * Adds fluids declared through {@link FluidKinship} links to every fluid tag that directly
 * lists the fluid they work like. An added entry is required when the base entry is
 * required, optional otherwise. A link is skipped when the fluid is already listed, or when
 * the tag is in {@link FluidKinship#DEFAULT_NOT_INHERITED} or in the link's own exclusions.
 */
@ApiStatus.Internal
public final class FluidTagInheritance {
    /**
     * Recorded as the source of every entry added here.
     */
    public static final String SOURCE = "wover";

    private FluidTagInheritance() {
    }

    private record Parsed(Identifier id, boolean tag, boolean required) {
    }

    private static Optional<Parsed> parse(TagEntry entry) {
        // The entry is read through its JSON form. An entry that fails to encode or has an
        // unparsable id is ignored.
        JsonElement json = TagEntry.CODEC.encodeStart(JsonOps.INSTANCE, entry).result().orElse(null);
        if (json == null) return Optional.empty();

        boolean required;
        String text;
        if (json instanceof JsonObject object) {
            // In object form a missing "required" means required. The plain string form is always
            // required.
            required = !object.has("required") || object.get("required").getAsBoolean();
            text = object.get("id").getAsString();
        } else {
            required = true;
            text = json.getAsString();
        }

        boolean tag = text.startsWith("#");
        Identifier id = Identifier.tryParse(tag ? text.substring(1) : text);
        return id == null ? Optional.empty() : Optional.of(new Parsed(id, tag, required));
    }

    /**
     * Repeats the inheritance passes over all tags until one adds nothing (at most one pass
     * more than there are links) and returns the number of added entries.
     */
    public static int apply(Map<Identifier, List<TagLoader.EntryWithSource>> tags, List<FluidKinship.Link> links) {
        if (links.isEmpty()) return 0;

        int added = 0;
        // A fluid added in one pass can be the base of another link in the next, for A like B like
        // C. There are at most links.size() + 1 passes, and the loop stops at the first pass that
        // adds nothing.
        for (int pass = 0; pass <= links.size(); pass++) {
            int addedInPass = 0;
            for (var tag : tags.entrySet()) {
                addedInPass += inherit(tag.getKey(), tag.getValue(), links);
            }
            added += addedInPass;
            if (addedInPass == 0) break;
        }
        return added;
    }

    private static int inherit(
            Identifier tagId,
            List<TagLoader.EntryWithSource> entries,
            List<FluidKinship.Link> links
    ) {
        Set<Identifier> listed = new HashSet<>();
        Map<Identifier, Boolean> requiredOf = new HashMap<>();
        for (TagLoader.EntryWithSource source : entries) {
            parse(source.entry()).ifPresent(parsed -> {
                // Only directly listed fluids count. Fluids reached through a nested tag reference
                // do not trigger inheritance.
                if (parsed.tag()) return;
                listed.add(parsed.id());
                // With duplicate entries, the fluid counts as required if any of them is required.
                requiredOf.merge(parsed.id(), parsed.required(), Boolean::logicalOr);
            });
        }

        List<TagLoader.EntryWithSource> added = new ArrayList<>();
        for (FluidKinship.Link link : links) {
            if (!listed.contains(link.base())
                || listed.contains(link.like())
                || FluidKinship.DEFAULT_NOT_INHERITED.contains(tagId)
                || link.notInherited().contains(tagId)) {
                continue;
            }

            // The added entry is required exactly when the base entry is.
            TagEntry entry = requiredOf.get(link.base()) ? TagEntry.element(link.like()) : TagEntry.optionalElement(link.like());
            added.add(new TagLoader.EntryWithSource(entry, SOURCE));
            // Marking it listed stops a second link adding the same fluid in this pass and lets
            // later links chain off it.
            listed.add(link.like());
            requiredOf.put(link.like(), requiredOf.get(link.base()));
        }
        entries.addAll(added);
        return added.size();
    }
}
