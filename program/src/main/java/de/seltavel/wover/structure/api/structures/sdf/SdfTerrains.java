package de.seltavel.wover.structure.api.structures.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.IntBinaryOperator;

import org.jetbrains.annotations.Nullable;

/**
 * The terrains a structure uses: the primary terrain {@linkplain #PRIMARY} and
 * any number of named terrains, which may reference each other by name.
 * {@link #of} checks the references, rejects cycles and binds every terrain to
 * the terrains it references.
 */
public final class SdfTerrains {
    /** The name of the primary terrain. */
    public static final String PRIMARY = "terrain";

    public static final Codec<String> NAME = Codec.STRING.validate(n -> n.isEmpty() || !n
            .chars()
            .allMatch(c -> (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_')
            ? DataResult.error(() -> "terrains: '" + n + "' is no terrain name (lower case letters, digits and _)")
            : n.equals(PRIMARY)
            ? DataResult.error(() -> "terrains: '" + PRIMARY + "' is the primary terrain and cannot be a name of terrains")
            : DataResult.success(n));

    //the named terrains, by name
    public static final Codec<Map<String, SdfTerrain>> NAMED_CODEC = Codec.unboundedMap(NAME, SdfTerrain.CODEC);

    /** a reference to a terrain by name; it must not be empty */
    public static final Codec<String> REFERENCE = Codec.STRING.validate(n -> n.isEmpty()
            ? DataResult.error(() -> "a terrain name must not be empty")
            : DataResult.success(n));

    /**
     * only() throws IllegalArgumentException when the primary has any reference: with no named
     * terrains, a reference is either unknown or, for "terrain", a cycle.
     */
    public static final SdfTerrains DEFAULT = only(SdfTerrain.DEFAULT);

    private final SdfTerrain primary;
    //the named terrains, bound, in input order
    private final Map<String, SdfTerrain> named;
    //every terrain name, "terrain" first, then the named ones sorted
    private final List<String> names;
    private final Map<String, SdfTerrain> byName;
    //the named terrains the primary reaches through its references
    private final Set<String> underPrimary;

    private SdfTerrains(
            SdfTerrain primary,
            Map<String, SdfTerrain> named,
            Map<String, SdfTerrain> byName,
            Set<String> underPrimary
    ) {
        this.primary = primary;
        this.named = Collections.unmodifiableMap(named);
        this.byName = byName;
        this.underPrimary = underPrimary;
        List<String> n = new ArrayList<>();
        n.add(PRIMARY);
        // Names are sorted so that indices do not depend on input order; the primary is always
        // index 0.
        n.addAll(new TreeSet<>(named.keySet()));
        this.names = List.copyOf(n);
    }

    public static SdfTerrains only(SdfTerrain primary) {
        return of(primary, Map.of()).getOrThrow(IllegalArgumentException::new);
    }

    /**
     * Route the named terrains behind the primary: reference names must resolve,
     * nothing may refer to itself, and the reference graph must be a DAG.
     */
    public static DataResult<SdfTerrains> of(SdfTerrain primary, Map<String, SdfTerrain> named) {
        // The primary comes first, then the named terrains in input order; bind visits terrains in
        // this order, which decides which cycle is reported.
        Map<String, SdfTerrain> raw = new LinkedHashMap<>();
        raw.put(PRIMARY, primary);
        for (Map.Entry<String, SdfTerrain> e : named.entrySet()) {
            // This is checked here too, since named need not come through NAME.
            if (e.getKey().equals(PRIMARY))
                return DataResult.error(() -> "terrains: '" + PRIMARY + "' is the primary terrain and cannot be a name of terrains");
            raw.put(e.getKey(), e.getValue());
        }
        // Every reference must resolve before binding, so raw.get in bind and collect never
        // returns null.
        for (Map.Entry<String, SdfTerrain> e : raw.entrySet()) {
            for (String ref : e.getValue().references()) {
                if (!raw.containsKey(ref))
                    return DataResult.error(() -> "terrain '" + e.getKey() + "' (" + e.getValue().type()
                                                  + ") names no terrain '" + ref + "' ("
                                                  + String.join(", ", raw.keySet()) + ")");
            }
        }
        //bind depth first, references before the terrains naming them; a cycle is an error
        Map<String, SdfTerrain> bound = new HashMap<>();
        List<String> path = new ArrayList<>();
        for (String name : raw.keySet()) {
            String cycle = bind(name, raw, bound, path);
            if (cycle != null)
                return DataResult.error(() -> "terrains refer to each other in a cycle: " + cycle);
        }
        Map<String, SdfTerrain> boundNamed = new LinkedHashMap<>();
        for (String name : named.keySet())
            boundNamed.put(name, bound.get(name));
        Set<String> under = new HashSet<>();
        collect(PRIMARY, raw, under);
        // collect adds the start name itself, so it is removed here.
        under.remove(PRIMARY);
        return DataResult.success(new SdfTerrains(bound.get(PRIMARY), boundNamed, Map.copyOf(bound), Set.copyOf(under)));
    }

    @Nullable
    private static String bind(String name, Map<String, SdfTerrain> raw, Map<String, SdfTerrain> bound, List<String> path) {
        if (bound.containsKey(name))
            return null;
        // A name already on the path closes a cycle, reported from its first occurrence: path [a,
        // b] and name a give "a -> b -> a".
        if (path.contains(name)) {
            List<String> cycle = new ArrayList<>(path.subList(path.indexOf(name), path.size()));
            cycle.add(name);
            return String.join(" -> ", cycle);
        }
        path.add(name);
        SdfTerrain t = raw.get(name);
        for (String ref : t.references()) {
            String cycle = bind(ref, raw, bound, path);
            if (cycle != null)
                return cycle;
        }
        path.removeLast();
        // The loop above has bound every reference, so bound::get finds each one here.
        bound.put(name, t.bind(bound::get));
        return null;
    }

    private static void collect(String name, Map<String, SdfTerrain> raw, Set<String> out) {
        // A terrain reached twice is walked only once.
        if (!out.add(name))
            return;
        for (String ref : raw.get(name).references())
            collect(ref, raw, out);
    }

    public SdfTerrain primary() {
        return primary;
    }

    /** The named terrains, bound */
    public Map<String, SdfTerrain> named() {
        return named;
    }

    /** the terrain names in index order — "terrain" first, then the named ones sorted */
    public List<String> names() {
        return names;
    }

    /** a bound terrain by name, references resolved; null is the primary terrain */
    @Nullable
    public SdfTerrain get(@Nullable String name) {
        // Null maps to the primary before the lookup, because byName is an immutable copy whose
        // get rejects a null key.
        return byName.get(name == null ? PRIMARY : name);
    }

    /** the index of a terrain name in {@link #names()}, -1 when none; null is the primary terrain */
    public int index(@Nullable String name) {
        return names.indexOf(name == null ? PRIMARY : name);
    }

    /** validate a name referencing a terrain — a field can only reference what exists */
    public DataResult<String> check(String name, String what) {
        // A null name gets index 0 and so passes as the primary.
        return index(name) >= 0
                ? DataResult.success(name)
                : DataResult.error(() -> what + ": no terrain '" + name + "' (" + String.join(", ", names) + ")");
    }

    /**
     * Checks that the terrains named by the fits, the derived parameters, the
     * ground and the banks exist, and that ground and banks only adapt terrains
     * whose ground can be levelled.
     */
    public <T> DataResult<T> checkUses(
            String what,
            List<SdfFit> fit,
            Optional<SdfGround> ground,
            Optional<SdfBanks> banks,
            Map<String, SdfDerived> derived,
            T value
    ) {
        for (SdfFit f : fit)
            for (String name : f.terrains()) {
                DataResult<String> r = check(name, what + " fit " + f.type());
                // The message is rewrapped because r is a DataResult<String>, not a DataResult<T>.
                if (r.error().isPresent())
                    return DataResult.error(() -> r.error().get().message());
            }
        for (Map.Entry<String, SdfDerived> e : derived.entrySet()) {
            DataResult<String> r = check(e.getValue().of(), what + " derived parameter " + e.getKey());
            if (r.error().isPresent())
                return DataResult.error(() -> r.error().get().message());
        }
        String groundOf = ground.map(SdfGround::of).orElse(null);
        String banksOf = banks.map(SdfBanks::of).orElse(null);
        // Ground is checked before banks, so a ground error is reported first.
        for (String[] use : new String[][]{{"ground", groundOf}, {"banks", banksOf}})
            if (use[1] != null) {
                SdfTerrain t = get(use[1]);
                // The name is unknown, so check surely fails here and its error is present.
                if (t == null) {
                    DataResult<String> r = check(use[1], what + " " + use[0]);
                    return DataResult.error(() -> r.error().get().message());
                }
                if (t.adaptation() == SdfTerrain.Adaptation.NONE)
                    return DataResult.error(
                            () -> what + ": " + use[0] + " cannot adapt the terrain '" + use[1] + "' (" + t.type()
                                  + "): its ground cannot be levelled (a heightmap or a cave floor can)");
            }
        return DataResult.success(value);
    }

    /**
     * One bound terrain, positioned by its per-instance origin;
     * Integer.MIN_VALUE stands for no origin.
     */
    public record Placed(String name, SdfTerrain terrain, int origin) {
        public static final Codec<Placed> CODEC = RecordCodecBuilder.create(i -> i
                .group(
                        Codec.STRING.fieldOf("name").forGetter(Placed::name),
                        SdfTerrain.CODEC.fieldOf("terrain").forGetter(Placed::terrain),
                        Codec.INT.fieldOf("origin").forGetter(Placed::origin)
                )
                .apply(i, Placed::new));

        /** the columns of this terrain — constantly Integer.MIN_VALUE when it follows an origin it does not have */
        public IntBinaryOperator columns(SdfTerrain.Level level, int originX, int originZ) {
            // A terrain that follows an origin but has none yields no columns anywhere.
            if (origin == Integer.MIN_VALUE && terrain.followsOrigin())
                return (x, z) -> Integer.MIN_VALUE;
            return terrain.columns(level, originX, originZ, origin);
        }
    }

    /**
     * Places every terrain: the primary origin comes from {@code near}; the
     * terrains the primary reaches are placed near the same point, every other
     * terrain takes the origin of the referenced terrain with the lowest index,
     * and a terrain without references gets no anchor. When the primary has no
     * origin, no terrain has one.
     */
    public List<Placed> place(SdfTerrain.Level level, int x, int z, int near, long salt) {
        int[] origins = new int[names.size()];
        // done marks the origins already computed; origins[i] holds the origin for names.get(i).
        boolean[] done = new boolean[names.size()];
        origins[0] = primary.origin(level, x, z, near, salt);
        done[0] = true;
        List<Placed> out = new ArrayList<>(names.size());
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            // With no primary origin, origin() is never called and every terrain gets
            // Integer.MIN_VALUE.
            out.add(new Placed(
                    name,
                    byName.get(name),
                    origins[0] == Integer.MIN_VALUE ? Integer.MIN_VALUE : origin(i, level, x, z, near, salt, origins, done)
            ));
        }
        return out;
    }

    private int origin(int i, SdfTerrain.Level level, int x, int z, int near, long salt, int[] origins, boolean[] done) {
        // Origins are memoised by index; the recursion ends because of() rejects reference cycles.
        if (done[i])
            return origins[i];
        String name = names.get(i);
        SdfTerrain t = byName.get(name);
        int o;
        if (underPrimary.contains(name))
            //reached from the primary: placed near the same point
            o = t.origin(level, x, z, near, salt);
        else {
            //otherwise anchored at the referenced terrain with the lowest index
            int ref = -1;
            for (String r : t.references()) {
                int j = index(r);
                // The primary, at index 0, wins whenever it is referenced; otherwise the reference
                // that sorts first in names wins.
                if (j >= 0 && (ref < 0 || j < ref))
                    ref = j;
            }
            if (ref < 0)
                //no reference: no anchor
                o = t.origin(level, x, z, Integer.MIN_VALUE, salt);
            else {
                //anchored at the referenced terrain's origin
                int base = origin(ref, level, x, z, near, salt, origins, done);
                // A terrain anchored at a terrain without an origin gets no origin either.
                o = base == Integer.MIN_VALUE ? Integer.MIN_VALUE : t.origin(level, x, z, base, salt);
            }
        }
        origins[i] = o;
        done[i] = true;
        return o;
    }

    /**
     * Rebinds saved placed terrains to each other, keeping their origins. The
     * list must start with the primary terrain; otherwise it is an error.
     */
    public static DataResult<List<Placed>> rebind(List<Placed> saved) {
        // An empty list and a list not led by "terrain" are both rejected.
        if (saved.isEmpty() || !saved.getFirst().name().equals(PRIMARY))
            return DataResult.error(() -> "the primary terrain is missing");
        Map<String, SdfTerrain> named = new LinkedHashMap<>();
        // A repeated name keeps the last terrain, and every entry with that name then gets it back
        // from t.get.
        for (int i = 1; i < saved.size(); i++)
            named.put(saved.get(i).name(), saved.get(i).terrain());
        // Errors from of (unknown references, cycles, a named "terrain") pass through unchanged.
        return of(saved.getFirst().terrain(), named).map(t -> {
            List<Placed> out = new ArrayList<>(saved.size());
            for (Placed p : saved)
                out.add(new Placed(p.name(), t.get(p.name()), p.origin()));
            return out;
        });
    }

    @Override
    public boolean equals(Object o) {
        // Map equality ignores order, so the same named terrains in another order compare equal;
        // hashCode agrees, since it also uses named.hashCode.
        return o instanceof SdfTerrains t && t.primary.equals(primary) && t.named.equals(named);
    }

    @Override
    public int hashCode() {
        return primary.hashCode() * 31 + named.hashCode();
    }

    @Override
    public String toString() {
        return "SdfTerrains[" + primary + ", " + named + "]";
    }
}
