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

public final class SdfResolver {
    private SdfResolver() {}

    /**
     * A resolved structure with its furnishings.
     *
     * @param blueprint   the structure, all parts resolved
     * @param furnishings the furnishings
     */
    public record Resolved(
            Blueprint blueprint,
            List<Furnishing> furnishings
    ) {
        public static final Codec<Resolved> CODEC = RecordCodecBuilder
                .create(i -> i
                        .group(
                                Blueprint.MAP_CODEC.forGetter(Resolved::blueprint),
                                Furnishing.CODEC
                                        .listOf()
                                        .optionalFieldOf("furnishings", List.of())
                                        .forGetter(Resolved::furnishings)
                        )
                        .apply(i, Resolved::new));

        public Resolved {
            // This holds a fixed copy. List.copyOf throws on null elements.
            furnishings = List.copyOf(furnishings);
        }
    }

    /**
     * Resolves a shape to a blueprint.
     *
     * @param seed   the placement seed
     * @param lookup how shape references are resolved
     */
    public static Blueprint resolve(
            SdfShape shape,
            Map<String, NumberValue> values,
            long seed,
            ShapeLookup lookup
    ) {
        // No terrain is given.
        return resolve(shape, values, seed, lookup, null);
    }

    /**
     * Resolves a shape on the given terrain.
     */
    public static Blueprint resolve(
            SdfShape shape,
            Map<String, NumberValue> values,
            long seed,
            ShapeLookup lookup,
            @Nullable TerrainSampler terrain
    ) {
        // Anchors are dropped.
        return resolve(shape, values, seed, lookup, terrain, null);
    }

    /**
     * Resolves a shape and hands back the anchors its tree declared along the way.
     *
     * @param anchors receives the named anchors, or null to drop them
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
     * Resolves a shape together with its furnishings.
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

    /**
     * As above, with all terrains given.
     */
    public static Resolved resolveFurnishedOn(
            SdfShape shape,
            Map<String, NumberValue> values,
            long seed,
            ShapeLookup lookup,
            ResolveTerrains terrains,
            @Nullable Map<String, List<NamedAnchor>> anchors
    ) {
        // The role table fills while the tree resolves, so its names are read only afterwards.
        ResolveContext.RoleTable roles = new ResolveContext.RoleTable();
        ResolveContext root = ResolveContext.root(seed, lookup, roles, terrains);
        ResolveContext shapeCtx = root.enterShape(shape, values, Map.of(), "root");
        // Sockets are registered before the root tree resolves.
        root.useSockets(shape.sockets(), shapeCtx);
        BNode tree = shape.root().resolve(shapeCtx);
        // This is merged into the caller's map, and names already there are overwritten.
        if (anchors != null) anchors.putAll(root.anchors());
        return new Resolved(
                new Blueprint(seed, roles.names(), tree),
                root.furnishings()
        );
    }

    /**
     * Resolves a shape without shape lookup or terrain.
     */
    public static Blueprint resolve(SdfShape shape, Map<String, NumberValue> values, long seed) {
        return resolve(shape, values, seed, ShapeLookup.NONE);
    }

    /**
     * A jigsaw connector of a resolved element.
     *
     * @param pathSocket whether the socket is one of the path sockets
     */
    public record Connector(
            String socket,
            double x,
            double y,
            double z,
            SdfSocket.Facing facing,
            SdfSocket.Jigsaw jigsaw,
            boolean terrainFree,
            boolean pathSocket
    ) {
        /** A terrain-free connector on a socket that is no path socket. */
        public Connector(
                String socket,
                double x,
                double y,
                double z,
                SdfSocket.Facing facing,
                SdfSocket.Jigsaw jigsaw
        ) {
            // By default the connector is terrain-free and not a path socket.
            this(socket, x, y, z, facing, jigsaw, true, false);
        }
    }

    /**
     * Everything one shape contributes: the tree, the furnishings, the connectors its
     * jigsaws ended up with, and the anchors it declared.
     *
     * @param connectors those of the jigsaw sockets first, then those of the anchor jigsaws
     */
    public record Element(
            Blueprint blueprint,
            List<Furnishing> furnishings,
            List<Connector> connectors,
            Map<String, List<NamedAnchor>> anchors
    ) {}

    /**
     * Resolves a shape together with its furnishings, jigsaw connectors and anchors. A
     * jigsaw at a fixed socket gives one connector at that socket; a jigsaw at an anchor
     * gives one connector at the picked anchor of that name.
     */
    public static Element resolveElement(
            SdfShape shape,
            Map<String, NumberValue> values,
            long seed,
            ShapeLookup lookup,
            @Nullable TerrainSampler terrain
    ) {
        return resolveElementOn(shape, values, seed, lookup, ResolveTerrains.of(terrain));
    }

    /**
     * As above, with all terrains given.
     */
    public static Element resolveElementOn(
            SdfShape shape,
            Map<String, NumberValue> values,
            long seed,
            ShapeLookup lookup,
            ResolveTerrains terrains
    ) {
        ResolveContext.RoleTable roles = new ResolveContext.RoleTable();
        ResolveContext root = ResolveContext.root(seed, lookup, roles, terrains);
        ResolveContext shapeCtx = root.enterShape(shape, values, Map.of(), "root");
        root.useSockets(shape.sockets(), shapeCtx);
        BNode tree = shape.root().resolve(shapeCtx);

        Map<String, List<NamedAnchor>> anchors = root.anchors();
        List<Connector> connectors = new ArrayList<>();
        // Connector order follows the socket map's iteration order.
        for (var e : shape.sockets().entrySet()) {
            SdfSocket socket = e.getValue();
            if (socket.jigsaw().isEmpty()) continue;
            SdfSocket.Jigsaw j = socket.jigsaw().get();
            // A fixed socket takes its resolved position and counts as terrain-free.
            if (j.at().fixed()) {
                double[] p = root.socketPosition(e.getKey());
                connectors.add(new Connector(
                        e.getKey(),
                        p[0], p[1], p[2],
                        socket.facing(),
                        j,
                        true,
                        root.pathSockets().contains(e.getKey())
                ));
                continue;
            }
            // A jigsaw that is not fixed names an anchor.
            String name = j.at().anchor().orElseThrow();
            List<NamedAnchor> list = anchors.get(name);
            // An absent name was never declared, which is an error. An empty list was declared but
            // nothing was placed.
            if (list == null)
                throw ResolveContext.unknownAnchor(
                        name,
                        "socket '" + e.getKey() + "': ",
                        anchors.keySet()
                );
            if (list.isEmpty()) {
                // no anchor of that name was placed: no connector
                continue;
            }
            // The index depends only on the seed and the socket's name, so the same placement
            // always picks the same anchor.
            NamedAnchor a = list.get(j.at().pick().index(
                    list.size(),
                    SdfHash.combine(seed, SdfHash.hash(e.getKey()))
            ));
            // Anchor connectors sit at the anchor's connector row and are not terrain-free.
            connectors.add(new Connector(
                    e.getKey(),
                    a.x(), a.connectorRow(), a.z(),
                    a.facing(),
                    j,
                    false,
                    false
            ));
        }
        // Every placed anchor of a name that carries a jigsaw gets its own connector, named by
        // index, e.g. "door#0" and "door#1".
        for (var e : root.anchorJigsaws().entrySet()) {
            List<NamedAnchor> list = anchors.get(e.getKey());
            for (int i = 0; i < list.size(); i++) {
                NamedAnchor a = list.get(i);
                connectors.add(new Connector(
                        e.getKey() + "#" + i,
                        a.x(), a.connectorRow(), a.z(),
                        a.facing(),
                        e.getValue().connector(),
                        false,
                        false
                ));
            }
        }
        // The connector list and the anchor map are copied, but the anchor lists inside the map
        // are shared, not copied.
        return new Element(
                new Blueprint(seed, roles.names(), tree),
                root.furnishings(),
                List.copyOf(connectors),
                // an unmodifiable copy of the anchors
                Collections.unmodifiableMap(new java.util.LinkedHashMap<>(anchors))
        );
    }
}
