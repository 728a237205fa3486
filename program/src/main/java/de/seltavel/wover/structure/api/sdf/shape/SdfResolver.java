package de.seltavel.wover.structure.api.sdf.shape;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wunderlib.math.sdf.BNode;
import de.seltavel.wunderlib.math.sdf.Blueprint;
import de.seltavel.wunderlib.math.sdf.SdfHash;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves a {@link SdfShape} into a concrete {@link Blueprint}.
 */
public final class SdfResolver {
    private SdfResolver() {
    }

    /**
     * A resolved blueprint together with its furnishing requests.
     */
    public record Resolved(Blueprint blueprint, List<Furnishing> furnishings) {
        public static final Codec<Resolved> CODEC =
                RecordCodecBuilder.create(instance -> instance.group(
                        Blueprint.MAP_CODEC.forGetter(Resolved::blueprint),
                        Furnishing.CODEC.listOf().optionalFieldOf("furnishings", List.of()).forGetter(
                                Resolved::furnishings)
                ).apply(instance, Resolved::new));

        public Resolved {
            // List.copyOf gives an unmodifiable list that callers cannot change afterwards; a null
            // list or a null element throws here.
            furnishings = List.copyOf(furnishings);
        }
    }

    /**
     * Resolves a shape with the given parameter values and seed, without terrain.
     */
    public static Blueprint resolve(
            SdfShape shape,
            Map<String, NumberValue> values,
            long seed,
            ShapeLookup lookup
    ) {
        return resolve(shape, values, seed, lookup, null);
    }

    /**
     * {@code terrain} samples the ground at the build's location; it may be {@code null}.
     */
    public static Blueprint resolve(
            SdfShape shape,
            Map<String, NumberValue> values,
            long seed,
            ShapeLookup lookup,
            @Nullable TerrainSampler terrain
    ) {
        return resolve(shape, values, seed, lookup, terrain, null);
    }

    /**
     * Resolves a root and, if {@code anchors} is given, adds its placed anchors to it.
     */
    public static Blueprint resolve(
            SdfShape shape,
            Map<String, NumberValue> values,
            long seed,
            ShapeLookup lookup,
            @Nullable TerrainSampler terrain,
            @Nullable Map<String, List<NamedAnchor>> anchors
    ) {
        return resolveFurnished(shape, values, seed, lookup, terrain, anchors).blueprint();
    }

    /**
     * Resolves a root and returns the furnishings alongside the blueprint.
     */
    public static Resolved resolveFurnished(
            SdfShape shape,
            Map<String, NumberValue> values,
            long seed,
            ShapeLookup lookup,
            @Nullable TerrainSampler terrain,
            @Nullable Map<String, List<NamedAnchor>> anchors
    ) {
        return resolveFurnishedOn(shape, values, seed, lookup, ResolveTerrains.of(terrain), anchors);
    }

    /** {@link #resolveFurnished} with a nested frame's ground. */
    public static Resolved resolveFurnishedOn(
            SdfShape shape,
            Map<String, NumberValue> values,
            long seed,
            ShapeLookup lookup,
            ResolveTerrains terrains,
            @Nullable Map<String, List<NamedAnchor>> anchors
    ) {
        // The role table is shared with the context, and its names are read only after the tree
        // has resolved.
        ResolveContext.RoleTable roles = new ResolveContext.RoleTable();
        ResolveContext root = ResolveContext.root(seed, lookup, roles, terrains);
        // The shape has to be entered before its sockets are bound, and the sockets bound before
        // the root resolves. Otherwise socket-driven values would not yet exist when the tree
        // reads them.
        ResolveContext shapeCtx = root.enterShape(shape, values, Map.of(), "root");
        root.useSockets(shape.sockets(), shapeCtx);
        BNode node = shape.root().resolve(shapeCtx);
        // Results are merged into the caller's map, so that map must be mutable. Entries with the
        // same anchor name are overwritten.
        if (anchors != null) anchors.putAll(root.anchors());
        return new Resolved(new Blueprint(seed, roles.names(), node), root.furnishings());
    }

    /**
     * Resolves with no shape lookup and no terrain.
     */
    public static Blueprint resolve(SdfShape shape, Map<String, NumberValue> values, long seed) {
        return resolve(shape, values, seed, ShapeLookup.NONE);
    }

    /**
     * {@link #resolveElement}'s output: the blueprint, its furnishings, its connectors and every
     * anchor the resolve published.
     */
    public record Element(Blueprint blueprint, List<Furnishing> furnishings, List<Connector> connectors,
                          Map<String, List<NamedAnchor>> anchors) {
    }

    /**
     * A jigsaw connection point of a resolved part: the socket that carries it and its pose in the
     * part's own coordinates.
     */
    public record Connector(
            String socket, double x, double y, double z, SdfSocket.Facing facing, SdfSocket.Jigsaw jigsaw,
            boolean terrainFree, boolean pathSocket
    ) {
        /** A terrain-free connector off no path. */
        public Connector(String socket, double x, double y, double z, SdfSocket.Facing facing, SdfSocket.Jigsaw jigsaw) {
            // The defaults are terrain-free and not a path socket, the same values a fixed socket
            // gets off no path.
            this(socket, x, y, z, facing, jigsaw, true, false);
        }
    }

    /**
     * Resolves a root after its sockets have been driven, and reads out every connector the
     * result carries.
     */
    public static Element resolveElement(SdfShape shape, Map<String, NumberValue> values, long seed,
                                         ShapeLookup lookup, @Nullable TerrainSampler terrain) {
        return resolveElementOn(shape, values, seed, lookup, ResolveTerrains.of(terrain));
    }

    public static Element resolveElementOn(SdfShape shape, Map<String, NumberValue> values, long seed,
                                           ShapeLookup lookup, ResolveTerrains terrains) {
        ResolveContext.RoleTable roles = new ResolveContext.RoleTable();
        ResolveContext root = ResolveContext.root(seed, lookup, roles, terrains);
        ResolveContext shapeCtx = root.enterShape(shape, values, Map.of(), "root");
        // Same setup order as resolveFurnishedOn; the connectors below read positions the socket
        // binding produced.
        root.useSockets(shape.sockets(), shapeCtx);
        BNode node = shape.root().resolve(shapeCtx);
        Map<String, List<NamedAnchor>> anchors = root.anchors();

        List<Connector> connectors = new ArrayList<>();
        for (Map.Entry<String, SdfSocket> e : shape.sockets().entrySet()) {
            SdfSocket socket = e.getValue();
            // Sockets without a jigsaw produce no connector.
            if (socket.jigsaw().isEmpty()) continue;
            SdfSocket.Jigsaw j = socket.jigsaw().get();
            if (j.at().fixed()) {
                // A fixed jigsaw sits at the socket's own resolved position.
                double[] p = root.socketPosition(e.getKey());
                connectors.add(new Connector(e.getKey(), p[0], p[1], p[2], socket.facing(), j, true,
                        root.pathSockets().contains(e.getKey())));
                continue;
            }
            // Otherwise the jigsaw sits on one of the named anchor's placements.
            String name = j.at().anchor().orElseThrow();
            List<NamedAnchor> list = anchors.get(name);
            // An anchor name that was never published is an error. A published anchor with no
            // placements is only skipped.
            if (list == null) {
                throw ResolveContext.unknownAnchor(name, "socket '" + e.getKey() + "': ", anchors.keySet());
            }
            if (list.isEmpty()) continue;
            // The hash mixes the seed with the socket name. The same seed therefore picks the same
            // placement, while two sockets on one anchor pick independently. The list is non-empty
            // here, so the index lies in range.
            NamedAnchor a = list.get(j.at().pick().index(list.size(),
                    SdfHash.combine(seed, SdfHash.hash(e.getKey()))));
            // Anchor-placed connectors take their height from connectorRow and are never
            // terrain-free.
            connectors.add(new Connector(e.getKey(), a.x(), a.connectorRow(), a.z(), a.facing(), j, false,
                    false));
        }
        // Anchor-bound jigsaws yield one connector per placed anchor.
        for (Map.Entry<String, PathAnchors.Jigsaw> e : root.anchorJigsaws().entrySet()) {
            List<NamedAnchor> list = anchors.get(e.getKey());
            for (int i = 0; i < list.size(); i++) {
                NamedAnchor a = list.get(i);
                // Each placement gets its own socket name, e.g. anchor "door" with two placements
                // yields "door#0" and "door#1".
                connectors.add(new Connector(e.getKey() + "#" + i, a.x(), a.connectorRow(), a.z(), a.facing(),
                        e.getValue().connector(), false, false));
            }
        }

        // All outputs are copies. The anchor map keeps the resolve's iteration order through
        // LinkedHashMap.
        return new Element(new Blueprint(seed, roles.names(), node), root.furnishings(),
                List.copyOf(connectors),
                Collections.unmodifiableMap(new LinkedHashMap<>(anchors)));
    }
}
