package de.seltavel.wover.test.api.gametest;

import de.seltavel.wover.structure.api.StructureNBT;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.class_2338;
import net.minecraft.class_2343;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2505;
import net.minecraft.class_2507;
import net.minecraft.class_2512;
import net.minecraft.class_2520;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3298;
import net.minecraft.class_3499;
import net.minecraft.class_3551;
import net.minecraft.class_4284;
import net.minecraft.class_7923;

/**
 * Verifies the structures a mod ships as {@code StructureTemplate} {@code .nbt} files: that
 * {@link de.seltavel.wover.structure.api.StructureNBT} loads them like vanilla does, that
 * their data version is current, that no palette entry loads as air, and that every block
 * entity id matches the block on that position.
 */
public final class StructureTemplateAudit {
    private StructureTemplateAudit() {
    }

    /**
     * Every structure shipped as a {@code .nbt} file under {@code structure/} in the given
     * namespace, as sorted structure ids.
     */
    public static List<class_2960> shippedTemplates(class_3218 level, String namespace) {
        List<class_2960> ids = new ArrayList<>();
        level
            .method_8503()
            .method_34864()
            .method_14488("structure", id -> id.method_12832().endsWith(".nbt"))
            .keySet()
            .stream()
            .filter(id -> id.method_12836().equals(namespace))
            .sorted()
            .forEach(id -> ids.add(
                id.method_45134(path -> path.substring("structure/".length(), path.length() - ".nbt".length()))
            ));

        return ids;
    }

    /**
     * The data version a freshly saved tag carries.
     */
    public static int currentDataVersion() {
        // A fresh tag is stamped with the version and read back. The 0 shows only if nothing was
        // stored.
        return class_2512.method_48309(class_2512.method_48310(new class_2487()), 0);
    }

    /**
     * A template as read off disk, before any data fixing.
     */
    public static class_2487 readRaw(class_3218 level, class_2960 template) throws IOException {
        class_2960 file = template.method_45134(path -> "structure/" + path + ".nbt");
        class_3298 resource = level
            .method_8503()
            .method_34864()
            .method_14486(file)
            .orElseThrow(() -> new IOException("missing resource " + file));
        try (InputStream in = resource.method_14482()) {
            return class_2507.method_10629(in, class_2505.method_53898());
        }
    }

    /**
     * Every template whose data version is not the current one, and every template that
     * cannot be read.
     */
    public static List<String> outdatedDataVersions(class_3218 level, List<class_2960> templates) {
        List<String> failures = new ArrayList<>();
        int current = currentDataVersion();
        for (class_2960 template : templates) {
            try {
                // A tag without a version reads as 500, the same default fixed() uses.
                int version = class_2512.method_48309(readRaw(level, template), 500);
                if (version != current) {
                    failures.add(template + " is at data version " + version + ", not " + current);
                }
            } catch (IOException e) {
                failures.add(template + ": cannot read (" + e.getMessage() + ")");
            }
        }

        return failures;
    }

    /**
     * Every palette entry with a non-air name that resolves to air, e.g. an unknown block id.
     */
    public static List<String> blocksLoadingAsAir(class_3218 level, class_2960 template) {
        List<String> failures = new ArrayList<>();
        class_2487 tag;
        try {
            // Names are checked after data fixing, so ids the fixers update are not reported.
            tag = fixed(readRaw(level, template));
        } catch (IOException e) {
            return List.of(template + ": cannot read (" + e.getMessage() + ")");
        }

        /* Each block name is checked once, across all palettes. */
        Set<String> seen = new TreeSet<>();
        for (class_2487 entry : paletteEntries(tag)) {
            // "id" wins over "Name". An entry with neither reads as "" and is skipped.
            String name = entry.method_68564("id", entry.method_68564("Name", ""));
            // seen.add runs last, so empty and air names never enter the set, and each other name
            // is checked once.
            if (name.isEmpty() || name.substring(name.indexOf(':') + 1).equals("air") || name.endsWith("_air") ||
                !seen.add(name)) {
                continue;
            }

            if (class_2512.method_10681(class_7923.field_41175, entry).method_26215()) {
                failures.add(template + ": palette entry " + name + " loads as air");
            }
        }

        return failures;
    }

    /**
     * Every block entity whose id does not fit the block it sits on, including block
     * entities placed on blocks that have none.
     */
    public static List<String> mismatchedBlockEntityIds(class_3218 level, class_2960 template) {
        class_2487 tag;
        try {
            tag = fixed(readRaw(level, template));
        } catch (IOException e) {
            return List.of(template + ": cannot read (" + e.getMessage() + ")");
        }

        List<class_2680> palette = new ArrayList<>();
        List<class_2487> entries = new ArrayList<>();
        // Only one palette is used: "palette", else the first entry of "palettes". The "state"
        // indices below point into it.
        tag.method_68569("palette").method_68589().forEach(entries::add);
        if (entries.isEmpty()) {
            tag
                .method_68569("palettes")
                .stream()
                .findFirst()
                .ifPresent(list -> ((class_2499) list).method_68589().forEach(entries::add));
        }

        for (class_2487 entry : entries) {
            palette.add(class_2512.method_10681(class_7923.field_41175, entry));
        }

        /* Deduplicated, so repeated blocks report one problem. */
        Set<String> problems = new TreeSet<>();

        tag
            .method_68569("blocks")
            .method_68589()
            .forEach(block -> {
                class_2487 nbt = block.method_10562("nbt").orElse(null);
                // Positions without a tag, or without an "id" in it, have no block entity to
                // check.
                if (nbt == null || !nbt.method_10545("id")) {
                    return;
                }

                String actual = nbt.method_68564("id", "");
                // A missing "state" reads as -1 and is skipped, like an index past the palette.
                int index = block.method_68083("state", -1);
                if (index < 0 || index >= palette.size()) {
                    return;
                }

                class_2680 state = palette.get(index);
                /* Positions whose state loads as air are skipped. */
                if (state.method_26215()) {
                    return;
                }

                String expected = expectedBlockEntity(state);
                if (expected == null) {
                    problems.add(actual + " on " +
                        class_7923.field_41175.method_10221(state.method_26204()) + ", which has no block entity");
                } else if (!expected.equals(actual)) {
                    problems.add(actual + " should be " + expected +
                        " (block " + class_7923.field_41175.method_10221(state.method_26204()) + ")");
                }
            });

        // The TreeSet also sorts the problems, so lines come out in text order.
        List<String> failures = new ArrayList<>();
        problems.forEach(p -> failures.add(template + ": block entity " + p));

        return failures;
    }

    /**
     * {@code null} when {@link de.seltavel.wover.structure.api.StructureNBT} built a
     * {@link class_3499} with the same palettes and entity ids as vanilla's template
     * manager; otherwise what it got wrong.
     */
    public static String loadsLikeVanilla(class_3218 level, class_2960 template) {
        class_3499 reference = level.method_14183().method_15094(template).orElse(null);
        if (reference == null) {
            return template + ": vanilla's template manager cannot load it";
        }

        class_3499 loaded;
        try {
            loaded = StructureNBT.readTemplate(template);
        } catch (RuntimeException e) {
            return template + ": StructureNBT threw " + e;
        }

        if (loaded == null) {
            return template + ": StructureNBT could not read it";
        }

        String diff = Snapshot.of(reference).diff(Snapshot.of(loaded));
        return diff == null ? null : template + ": " + diff;
    }

    /** The raw tag, updated by the DataFixers from its own data version. */
    private static class_2487 fixed(class_2487 raw) {
        int version = class_2512.method_48309(raw, 500);
        return class_4284.field_19217.method_48130(
            class_3551.method_15450(), raw, version
        );
    }

    private static List<class_2487> paletteEntries(class_2487 tag) {
        List<class_2487> entries = new ArrayList<>();
        tag.method_68569("palette").method_68589().forEach(entries::add);
        // Entries from every palette are gathered along with "palette".
        for (class_2520 list : tag.method_68569("palettes")) {
            ((class_2499) list).method_68589().forEach(entries::add);
        }

        return entries;
    }

    /**
     * The block entity type id a block must carry, or {@code null} when it carries none.
     */
    private static String expectedBlockEntity(class_2680 state) {
        if (state.method_26204() instanceof class_2343 entityBlock) {
            // A block entity is created at a fixed position only to read its type. null means this
            // state has none.
            class_2586 entity = entityBlock.method_10123(class_2338.field_10980, state);
            if (entity == null) {
                return null;
            }

            // Objects.toString turns a null id into "null", which then differs from any real id.
            return Objects.toString(class_7923.field_41181.method_10221(entity.method_11017()));
        }

        return null;
    }

    /**
     * What a loaded template consists of: the block state at each position per palette, and
     * the entity ids. Entity payloads are compared by id only.
     */
    private record Snapshot(List<Map<class_2338, class_2680>> palettes, List<String> entities) {
        static Snapshot of(class_3499 template) {
            List<Map<class_2338, class_2680>> palettes = new ArrayList<>();
            for (class_3499.class_5162 palette : field(template, "palettes", class_3499.class_5162.class)) {
                Map<class_2338, class_2680> blocks = new HashMap<>();
                // A repeated position keeps the last state listed.
                palette.method_27125().forEach(block -> blocks.put(block.comp_1341(), block.comp_1342()));
                palettes.add(blocks);
            }

            List<String> entities = new ArrayList<>();
            for (class_3499.class_3502 info : field(template, "entityInfoList", class_3499.class_3502.class)) {
                // Entities without an id show as "?".
                entities.add(info.field_15598.method_68564("id", "?"));
            }

            return new Snapshot(palettes, entities);
        }

        String diff(Snapshot actual) {
            if (palettes.size() != actual.palettes.size()) {
                return palettes.size() + " palettes expected, got " + actual.palettes.size();
            }

            for (int i = 0; i < palettes.size(); i++) {
                Map<class_2338, class_2680> want = palettes.get(i);
                Map<class_2338, class_2680> got = actual.palettes.get(i);
                int differing = 0;
                String first = null;
                for (Map.Entry<class_2338, class_2680> e : want.entrySet()) {
                    class_2680 other = got.get(e.getKey());
                    if (!Objects.equals(e.getValue(), other)) {
                        if (first == null) {
                            first = e.getKey().method_23854() + " should be " + e.getValue() + ", is " + other;
                        }

                        differing++;
                    }
                }

                // The loop only walks want, so extra positions in got surface only through the
                // size check. Example: want 10, got 11 with all 10 equal gives "0 of 10 blocks
                // differ (11 loaded)".
                if (got.size() != want.size() || differing > 0) {
                    return differing + " of " + want.size() + " blocks differ (" + got.size() + " loaded) in palette " +
                        i + (first == null ? "" : ", e.g. " + first);
                }
            }

            // Entity ids are compared as ordered lists, so the same ids in another order count as
            // different.
            if (!entities.equals(actual.entities)) {
                return "entities " + entities + " expected, got " + actual.entities;
            }

            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> field(class_3499 template, String name, Class<T> type) {
        try {
            // The names must match the runtime fields of class_3499, otherwise this throws
            // IllegalStateException.
            Field field = class_3499.class.getDeclaredField(name);
            field.setAccessible(true);
            return (List<T>) field.get(template);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("StructureTemplate." + name + " not accessible", e);
        }
    }
}
