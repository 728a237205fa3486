package de.seltavel.wover.structure.api.sdf.shape;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The terrains of one resolve, by name: the primary `terrain` first, then the other entries in
 * the given order.
 */
public final class ResolveTerrains {
    /** The primary terrain's entry name. */
    public static final String PRIMARY = "terrain";
    /** Resolves with no terrain sampler: one `terrain` entry without a sampler. */
    public static final ResolveTerrains NONE = new ResolveTerrains(List.of(new Entry(PRIMARY, null, false, true)));

    /**
     * One named terrain.
     *
     * @param name    entry name, `terrain` for the primary one
     * @param sampler bound sampler, or null
     * @param ceiling whether this terrain is a ceiling
     * @param present whether this terrain is present
     */
    public record Entry(
            String name,
            @Nullable TerrainSampler sampler,
            boolean ceiling,
            boolean present
    ) {
        public @Nullable TerrainSampler sampler() {
            return sampler;
        }
    }

    private final List<Entry> entries;

    public ResolveTerrains(List<Entry> entries) {
        // The primary entry must come first, so an empty list is rejected as well.
        if (entries.isEmpty() || !entries.getFirst().name().equals(PRIMARY)) {
            throw new IllegalArgumentException("the primary terrain comes first");
        }
        // List.copyOf keeps later changes to the caller's list out of this object, makes the list
        // returned by entries() unmodifiable, and rejects null elements.
        this.entries = List.copyOf(entries);
    }

    /** The terrains holding only the given primary sampler, or {@link #NONE} for null. */
    public static ResolveTerrains of(@Nullable TerrainSampler primary) {
        return primary == null ? NONE : new ResolveTerrains(List.of(new Entry(PRIMARY, primary, false, true)));
    }

    public List<Entry> entries() {
        return entries;
    }

    /** Entry for the given name (null for the primary), or null. */
    public @Nullable Entry entry(@Nullable String name) {
        // A null name means the primary terrain.
        String n = name == null ? PRIMARY : name;
        for (Entry e : entries) {
            // If two entries share a name, the first one in list order wins.
            if (e.name().equals(n)) return e;
        }
        return null;
    }

    /**
     * Index of the entry of the given name (null for the primary).
     *
     * @throws IllegalArgumentException if there is no such terrain
     */
    public int index(@Nullable String name) {
        String n = name == null ? PRIMARY : name;
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).name().equals(n)) return i;
        }
        throw unknown(n);
    }

    /**
     * The message lists every entry name in order, so a misspelt name can be compared against the
     * valid ones.
     */
    IllegalArgumentException unknown(String name) {
        List<String> names = new ArrayList<>();
        for (Entry e : entries) names.add(e.name());
        return new IllegalArgumentException("no terrain '" + name + "' (" + String.join(", ", names) + ")");
    }

}
