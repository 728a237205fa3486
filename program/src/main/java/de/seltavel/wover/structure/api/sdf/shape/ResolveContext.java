package de.seltavel.wover.structure.api.sdf.shape;

import de.seltavel.wunderlib.math.sdf.Affine;
import de.seltavel.wunderlib.math.sdf.Expression;
import de.seltavel.wunderlib.math.sdf.SdfHash;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * State threaded through shape resolution.
 */
public final class ResolveContext implements Expression.Env {

    /**
     * Maximum shape reference depth. Turns accidental mutual references into a
     * readable error instead of a stack overflow.
     */
    public static final int MAX_REF_DEPTH = 16;

    private final long seed;
    private final long salt;
    private final Map<String, Double> params;
    private final RoleTable roles;
    private final UnaryOperator<String> roleMap;
    private final ShapeLookup lookup;
    /**
     * -1 outside any repeat, where variable rejects index and count; copy sets it, and enterShape
     * resets it.
     */
    private final int index;
    private final int count;
    private final @Nullable IndexTracker tracker;
    private final int depth;
    private final ResolveTerrains terrain;
    /**
     * One list is passed to every derived scope, so additions from any scope are seen by all.
     */
    private final List<Furnishing> furnishings;
    /**
     * Shared by reference with every derived scope: anchors, sockets and socket positions exist
     * once per resolution.
     */
    private final Shared shared;
    /**
     * Null means unknown; withFrame snaps every frame it stores exact.
     */
    private final @Nullable Affine frame;

    /**
     * One level of repeat nesting. Reading a random value or the index inside
     * marks this tracker and every enclosing one as varying.
     */
    public static final class IndexTracker {
        private final @Nullable IndexTracker parent;
        /**
         * Only ever set, never cleared.
         */
        private boolean varies;

        IndexTracker(@Nullable IndexTracker parent) {
            this.parent = parent;
        }

        /**
         * Whether the copies of the enclosing repeat may differ.
         */
        public boolean varies() {
            return this.varies;
        }
    }

    /**
     * The shape-wide role interning: any node in the structure can place any role,
     * so the id space covers the entire shape hierarchy.
     */
    public static final class RoleTable {
        private final List<String> names = new ArrayList<>();
        private final Map<String, Integer> ids = new HashMap<>();

        /**
         * Ids are dense and in first-use order: interning a, b, a gives 0, 1, 0.
         */
        public int intern(String name) {
            return this.ids.computeIfAbsent(name, n -> {
                this.names.add(n);
                return this.names.size() - 1;
            });
        }

        public List<String> names() {
            // A copy, so later interning does not change a list already handed out.
            return List.copyOf(this.names);
        }
    }

    private ResolveContext(long seed, long salt, Map<String, Double> params, RoleTable roles,
                           UnaryOperator<String> roleMap, ShapeLookup lookup, int index, int count,
                           @Nullable IndexTracker tracker, int depth, ResolveTerrains terrain,
                           List<Furnishing> furnishings, Shared shared, @Nullable Affine frame) {
        this.frame = frame;
        this.shared = shared;
        this.terrain = terrain;
        this.furnishings = furnishings;
        this.seed = seed;
        this.salt = salt;
        this.params = params;
        this.roles = roles;
        this.roleMap = roleMap;
        this.lookup = lookup;
        this.index = index;
        this.count = count;
        this.tracker = tracker;
        this.depth = depth;
    }

    /**
     * The root scope without terrain.
     */
    public static ResolveContext root(long seed, ShapeLookup lookup, RoleTable roles) {
        return root(seed, lookup, roles, ResolveTerrains.NONE);
    }

    /**
     * The root scope with a single terrain.
     */
    public static ResolveContext root(long seed, ShapeLookup lookup, RoleTable roles, @Nullable TerrainSampler terrain) {
        return root(seed, lookup, roles, ResolveTerrains.of(terrain));
    }

    /**
     * The root scope with the given terrain table, an identity frame and fresh shared state.
     */
    public static ResolveContext root(long seed, ShapeLookup lookup, RoleTable roles, ResolveTerrains terrains) {
        // The root has salt 0, no repeat (index -1, no tracker), depth 0 and an identity frame.
        return new ResolveContext(
                seed, 0L, Map.of(), roles, UnaryOperator.identity(), lookup,
                -1, 0, null, 0, terrains, new ArrayList<>(), new Shared(), Affine.IDENTITY
        );
    }

    /**
     * The mutable state shared across every scope of one resolution: the published
     * anchors and jigsaws, the sockets used by paths and the installed socket table.
     */
    public static final class Shared {
        /** Anchor names in first-publish order. */
        private final LinkedHashMap<String, List<NamedAnchor>> anchors = new LinkedHashMap<>();
        /** Jigsaw info of published anchors by name. */
        private final LinkedHashMap<String, PathAnchors.Jigsaw> jigsaws = new LinkedHashMap<>();
        /** The sockets marked by {@link ResolveContext#markPathSocket}. */
        private final LinkedHashSet<String> pathSockets = new LinkedHashSet<>();
        /**
         * Empty and without a scope until useSockets; socket throws until then.
         */
        private Map<String, SdfSocket> sockets = Map.of();
        /** The scope shipped with {@link #sockets}: the positions resolve under it. */
        private @Nullable ResolveContext socketScope;
        /** Socket positions by name, resolved on first use. */
        private final Map<String, double[]> socketPositions = new HashMap<>();

        Shared() {
        }
    }

    /**
     * Installs the socket table: the given sockets resolve their positions under
     * the given scope.
     * @param sockets the socket table
     * @param scope the scope the positions (the shape's parameters) resolve under
     */
    public void useSockets(Map<String, SdfSocket> sockets, ResolveContext scope) {
        // Copied, so later changes to the caller's map do not reach the table; Map.copyOf rejects
        // null keys and values.
        this.shared.sockets = Map.copyOf(sockets);
        this.shared.socketScope = scope;
    }

    /**
     * The installed socket table (read only).
     */
    public Map<String, SdfSocket> sockets() {
        return this.shared.sockets;
    }

    /**
     * The position of the socket {@code name}: resolved under the socket scope on
     * first use, memoized, and always returned as a fresh copy.
     * @throws IllegalArgumentException when no such socket is installed
     */
    public double[] socketPosition(String name) {
        // Looked up first, so an unknown name throws before anything is memoized.
        var s = socket(name);
        // The memo holds the array; returning a clone keeps callers from changing it for later
        // reads.
        return this.shared.socketPositions.computeIfAbsent(
                name,
                n -> s.position().resolve(this.shared.socketScope, "socket_position:" + n)
        ).clone();
    }

    /**
     * The socket {@code name}. The error lists the installed sockets.
     */
    public SdfSocket socket(String name) {
        var s = shared.sockets.get(name);
        // Both the entry and the scope are needed, since the position resolves under the scope.
        if (s == null || shared.socketScope == null) {
            throw new IllegalArgumentException("path: no socket '" + name + "' (the sockets of the shape: "
                    + (shared.sockets.isEmpty() ? "none" : String.join(", ", shared.sockets.keySet().stream().sorted().toList())) + ")");
        }
        return s;
    }

    /**
     * Marks a socket as used by a path.
     */
    public void markPathSocket(String name) {
        this.shared.pathSockets.add(name);
    }

    /**
     * The sockets marked by {@link #markPathSocket}.
     */
    public Set<String> pathSockets() {
        return Collections.unmodifiableSet(this.shared.pathSockets);
    }

    /**
     * All published anchors by name, in first-publish order.
     */
    public Map<String, List<NamedAnchor>> anchors() {
        return Collections.unmodifiableMap(this.shared.anchors);
    }

    /**
     * Publishes the anchors of a named path or marks.
     * @throws IllegalArgumentException when the name is published twice (e.g. a named
     *                                  path inside a repeat or a placed copy)
     */
    public void publish(String name, List<NamedAnchor> anchors) {
        // Names are global to the resolution: a named path inside a repeat publishes the same name
        // once per copy and throws on the second.
        if (this.shared.anchors.containsKey(name)) {
            throw new IllegalArgumentException("path: the anchor name '" + name
                    + "' is published twice (a named path inside a repeat or a placed copy?)");
        }
        // Stored as a copy, so the caller's list can change afterwards.
        this.shared.anchors.put(name, List.copyOf(anchors));
    }

    /**
     * Publishes the jigsaw info of the anchor {@code name}.
     */
    void publishJigsaw(String name, PathAnchors.Jigsaw jig) {
        // Unlike publish, a second jigsaw for a name replaces the first.
        this.shared.jigsaws.put(name, jig);
    }

    /** The published jigsaw infos by anchor name. */
    public Map<String, PathAnchors.Jigsaw> anchorJigsaws() {
        return Collections.unmodifiableMap(this.shared.jigsaws);
    }

    /**
     * The anchors published under {@code name}; {@code who} prefixes the error.
     */
    public List<NamedAnchor> anchors(String name, String who) {
        var a = this.shared.anchors.get(name);
        if (a == null) {
            throw unknownAnchor(name, who, this.shared.anchors.keySet());
        }
        return a;
    }

    /**
     * The error for a name that no published anchor has.
     */
    static IllegalArgumentException unknownAnchor(String name, String who, Collection<String> names) {
        return new IllegalArgumentException(who + "no anchor '" + name + "' is published before this point "
                + "(it is published later or not at all; a path with \"name\": n publishes n.start and n.end, "
                + "an anchors use its name; published so far: "
                + (names.isEmpty() ? "none" : String.join(", ", names)) + ")");
    }

    /**
     * The sampler of the first terrain of the table.
     */
    public @Nullable TerrainSampler terrain() {
        // Reads the first entry directly, without the unknown and ground checks of entry.
        return this.terrain.entries().getFirst().sampler();
    }

    /**
     * The sampler of the named terrain. Throws when the terrain is unknown and
     * {@link SdfNoRoom} when it has no ground near the origin.
     */
    public @Nullable TerrainSampler terrain(@Nullable String name) {
        return entry(name).sampler();
    }

    /**
     * The index of the named terrain; throws like {@link #terrain(String)}.
     */
    public int terrainIndex(@Nullable String name) {
        // Called for its checks only: unknown or groundless terrains throw before the index is
        // read.
        entry(name);
        return this.terrain.index(name);
    }

    /**
     * Whether the named terrain is a ceiling; throws when the terrain is unknown.
     */
    public boolean terrainIsCeiling(@Nullable String name) {
        // No ground check here, so a terrain without ground near the origin still answers.
        var e = this.terrain.entry(name);
        if (e == null) {
            throw this.terrain.unknown(name);
        }
        return e.ceiling();
    }

    /**
     * The terrain table.
     */
    public ResolveTerrains terrains() {
        return this.terrain;
    }

    private ResolveTerrains.Entry entry(@Nullable String name) {
        var e = this.terrain.entry(name);
        if (e == null) {
            throw this.terrain.unknown(name);
        }
        // a terrain without ground near the origin drops the attempt
        if (!e.present()) {
            throw new SdfNoRoom("no ground of the terrain '" + e.name() + "' near the origin");
        }
        return e;
    }

    /**
     * The furnishing list shared by all scopes of this resolution.
     */
    public List<Furnishing> furnishings() {
        return this.furnishings;
    }

    /**
     * A scope for a named child with its own salt.
     */
    public ResolveContext sub(String key) {
        // The child salt depends only on the parent salt and the key, so the same path of keys
        // always yields the same hashes; the repeat index and tracker carry over.
        return with(SdfHash.combine(this.salt, SdfHash.hash(key)), this.index, this.count, this.tracker);
    }

    /**
     * A scope for an indexed child with its own salt.
     */
    public ResolveContext sub(long key) {
        return with(SdfHash.combine(this.salt, key), this.index, this.count, this.tracker);
    }

    /**
     * Keeps the seed, parameters, depth, frame and shared state; only the salt and repeat state
     * change.
     */
    private ResolveContext with(long newSalt, int idx, int cnt, @Nullable IndexTracker t) {
        return new ResolveContext(
                this.seed, newSalt, this.params, this.roles, this.roleMap, this.lookup,
                idx, cnt, t, this.depth, this.terrain, this.furnishings, this.shared, this.frame
        );
    }

    /**
     * The frame of the scope, {@code null} when unknown. Reading it marks the
     * enclosing repeats as varying.
     */
    public @Nullable Affine frame() {
        // The frame can differ between copies, so reading it counts as varying.
        markRandom();
        return this.frame;
    }

    /**
     * The frame of the scope without marking the enclosing repeats as varying.
     */
    public @Nullable Affine peekFrame() {
        return this.frame;
    }

    /**
     * Whether the scope frame is known.
     */
    public boolean frameKnown() {
        return this.frame != null;
    }

    /**
     * Whether the frame is known and the identity; an unknown frame returns
     * {@code false} without marking the enclosing repeats.
     */
    public boolean frameIsIdentity() {
        // Reads the field directly, so it marks nothing.
        return this.frame != null && this.frame.isIdentity();
    }

    /**
     * The inverse of the scope frame, snapped exact.
     * @throws IllegalStateException when the frame is unknown
     */
    public Affine inverseFrame() {
        // Goes through frame, so the enclosing repeats are marked.
        var f = frame();
        if (f == null) {
            throw new IllegalStateException("the frame is unknown");
        }
        return f.inverse().snapExact();
    }

    /**
     * A scope with a new frame, snapped exact ({@code null} means unknown).
     */
    public ResolveContext withFrame(@Nullable Affine frame) {
        // The salt and repeat state stay, so a new frame changes no hash.
        return new ResolveContext(
                this.seed, this.salt, this.params, this.roles, this.roleMap, this.lookup,
                this.index, this.count, this.tracker, this.depth, this.terrain, this.furnishings, this.shared,
                frame == null ? null : frame.snapExact()
        );
    }

    /**
     * Maps the scope frame by {@code map}; an unknown frame stays unknown.
     */
    public ResolveContext moved(Affine map) {
        return withFrame(this.frame == null ? null : map.then(this.frame));
    }

    /**
     * A scope whose frame is unknown.
     */
    public ResolveContext withUnknownFrame() {
        return withFrame(null);
    }

    /**
     * A hash seed for the given key in this scope.
     */
    public long salted(String key) {
        // Seed, scope salt and key combine in this order; this does not mark the tracker, so
        // callers that hash with it must call markRandom themselves.
        return SdfHash.combine(SdfHash.combine(this.seed, this.salt), SdfHash.hash(key));
    }

    /**
     * An independent unit random value for the given key in this scope. Marks the
     * tracking chain as varying.
     */
    public double random(String key) {
        markRandom();
        return SdfHash.unit(salted(key));
    }

    /**
     * Marks the current tracking chain as varying without deriving a value: every
     * construct hashing the seed must call this.
     */
    public void markRandom() {
        // Walks the whole chain: an outer repeat varies whenever an inner one does.
        for (var t = this.tracker; t != null; t = t.parent) {
            t.varies = true;
        }
    }

    /**
     * Maps a role name to its shape-wide id through the scope mapping. The mapping
     * lives on the scope (composed by the renames of {@link #enterShape}) rather
     * than on the roles.
     */
    public int role(String name) {
        // The rename applies before interning, so a renamed role shares the id of its target name.
        return this.roles.intern(this.roleMap.apply(name));
    }

    /**
     * The index tracker of the repeats enclosing the current node.
     */
    public @Nullable IndexTracker tracker() {
        return this.tracker;
    }

    /**
     * A fresh tracker chained to the enclosing repeat.
     */
    public static IndexTracker newTracker(@Nullable IndexTracker parent) {
        return new IndexTracker(parent);
    }

    /**
     * A scope for the i-th copy of a repeat.
     */
    public ResolveContext copy(int i, int n, IndexTracker tracker) {
        // Each copy gets its own salt from its index, and carries its index, count and tracker.
        return with(SdfHash.combine(this.salt, 0x5EED0000L + i), i, n, tracker);
    }

    /**
     * The named shape in the index.
     */
    public SdfShape shape(Identifier id) {
        var s = this.lookup.get(id);
        if (s == null) {
            throw new IllegalArgumentException("Unknown sdf shape '" + id + "'");
        }
        return s;
    }

    /**
     * The named shape in the index, or {@code null} when absent.
     */
    public @Nullable SdfShape findShape(Identifier id) {
        return this.lookup.get(id);
    }

    /**
     * A new scope inside a referenced shape: the given parameter values are bound
     * (defaults for the rest) and the role renames apply.
     */
    public ResolveContext enterShape(SdfShape shape,
                                     Map<String, NumberValue> values,
                                     Map<String, String> renames,
                                     String key) {
        // Only enterShape raises the depth; sub, copy and frame changes keep it, so the 17th
        // nested reference throws.
        if (this.depth >= MAX_REF_DEPTH) {
            throw new IllegalArgumentException("Shapes are nested too deep (a reference cycle?)");
        }
        // Unknown names are rejected before any value resolves.
        for (var name : values.keySet()) {
            if (!shape.parameters().containsKey(name)) {
                throw new IllegalArgumentException("Unknown parameter '" + name + "'");
            }
        }
        // Given values resolve under this scope, so their expressions read the caller's
        // parameters, not the shape's.
        var scope = sub("params");
        var bound = new LinkedHashMap<String, Double>();
        for (var e : shape.parameters().entrySet()) {
            var v = values.get(e.getKey());
            double x = v == null
                    ? e.getValue().value()
                    : v.resolveConstant(scope.sub(e.getKey()));
            // Defaults and given values both go through normalize.
            bound.put(e.getKey(), e.getValue().normalize(x));
        }
        // roles compose by name: the shape's own renames first, then the
        // mapping of the enclosing scope
        var outer = this.roleMap;
        // Renames apply first, then the outer mapping: renaming a to b under an outer b to c maps
        // a to c. Without renames the outer mapping is reused as is.
        UnaryOperator<String> map = renames.isEmpty() ? outer : n -> outer.apply(renames.getOrDefault(n, n));
        // The index resets to -1, so index and count are unavailable inside the shape, while the
        // tracker stays so its random values still mark the enclosing repeats.
        return new ResolveContext(
                this.seed,
                SdfHash.combine(this.salt, SdfHash.hash(key)),
                Map.copyOf(bound), this.roles, map, this.lookup,
                -1, 0, this.tracker, this.depth + 1, this.terrain, this.furnishings, this.shared, this.frame
        );
    }

    @Override
    public double variable(String name, boolean param) {
        if (param) {
            var v = this.params.get(name);
            if (v == null) {
                throw new IllegalArgumentException("Unknown parameter '$" + name + "'");
            }
            return v;
        }
        // Any non-parameter name other than index reads the count.
        if (this.index < 0) {
            throw new IllegalArgumentException("'" + name + "' can only be used inside a repeat");
        }
        // Only the innermost tracker is marked here; the count is equal in every copy and marks
        // nothing.
        if (name.equals("index")) {
            if (this.tracker != null) {
                // the copies differ by their index
                this.tracker.varies = true;
            }
            return this.index;
        }
        return this.count;
    }
}
