/*
 * Assembles a structure from modules and resolves it into one solid node, as the `assemble` node
 * type read by the `MAP` codec. `resolve` hands the node to a fresh `Assembler`. Its `run` places
 * the root module, and `place` then calls `fill` for each socket. `fill` draws pool candidates and
 * hands each one to `tryPlace`, which orients, snaps and collision-tests the candidate and calls
 * `place` again, so the tree is built depth-first. Every step adds to shared lists of placements,
 * counts, volumes, cuts, inner nodes and partitions, and `run` combines them only after the whole
 * tree is placed.
 */
package de.seltavel.wover.structure.api.sdf.shape;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wunderlib.math.sdf.Aabb;
import de.seltavel.wunderlib.math.sdf.Affine;
import de.seltavel.wunderlib.math.sdf.BDifference;
import de.seltavel.wunderlib.math.sdf.BGroup;
import de.seltavel.wunderlib.math.sdf.BLayers;
import de.seltavel.wunderlib.math.sdf.BNode;
import de.seltavel.wunderlib.math.sdf.BTransform;
import de.seltavel.wunderlib.math.sdf.SdfContext;
import de.seltavel.wunderlib.math.sdf.SdfHit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * The assembler: places its root module, then fills every socket by drawing from the socket's pool
 * (turning the module so the sockets face each other), places those modules the same way one level
 * further down, and so on until the pool is exhausted, the depth or module limit is reached or no
 * socket is left. The union of all modules is then shelled with the configured layers.
 */
public record SdfAssembly(
        Module root,
        List<SdfNodes.Layer> layers,
        Optional<String> core,
        Partition partition,
        int maxDepth,
        int maxModules,
        NumberValue snap,
        int overlap
) implements SdfNode {
    /** The root module. */
    public record Module(Identifier shape, Map<String, NumberValue> params) {
        /**
         * The params default to an empty map, so a module can name only its shape.
         */
        static final Codec<Module> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Identifier.CODEC.fieldOf("shape").forGetter(Module::shape),
                Codec.unboundedMap(Codec.STRING, NumberValue.CODEC)
                        .optionalFieldOf("params", Map.of())
                        .forGetter(Module::params)
        ).apply(instance, Module::new));
    }

    /**
     * The role and thickness of the partitions drawn for modules placed on a socket with
     * {@code merge = "partition"}.
     */
    public record Partition(String role, NumberValue thickness) {
        /**
         * The defaults here match `DEFAULT`, so leaving out the field and giving an empty object
         * give the same partition.
         */
        static final Codec<Partition> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING
                        .optionalFieldOf("role", "partition")
                        .forGetter(Partition::role),
                NumberValue.CODEC
                        .optionalFieldOf("thickness", NumberValue.ONE)
                        .forGetter(Partition::thickness)
        ).apply(instance, Partition::new));
        static final Partition DEFAULT = new Partition("partition", NumberValue.ONE);
    }

    /**
     * Thickness and role are required for each layer, and the part remapping defaults to empty.
     */
    private static final Codec<SdfNodes.Layer> LAYER = RecordCodecBuilder.create(instance -> instance.group(
            NumberValue.CODEC.fieldOf("thickness").forGetter(SdfNodes.Layer::thickness),
            Codec.STRING.fieldOf("role").forGetter(SdfNodes.Layer::role),
            Codec.unboundedMap(Codec.STRING, Codec.STRING)
                    .optionalFieldOf("parts", Map.of())
                    .forGetter(SdfNodes.Layer::parts)
    ).apply(instance, SdfNodes.Layer::new));

    /** The hard cap on the number of placed modules. */
    public static final int MAX_MODULES = 256;

    /**
     * By default there is one wall layer of thickness one, a maximum depth of 3 (from 0 to 16), at
     * most 32 modules (from 1 to 256), a snap of one and no tolerated overlap. A `max_depth` of 0
     * places only the root, because `fill` stops when depth + 1 exceeds it.
     */
    static final MapCodec<SdfAssembly> MAP = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Module.CODEC.fieldOf("root").forGetter(SdfAssembly::root),
            LAYER.listOf()
                    .optionalFieldOf("layers", List.of(new SdfNodes.Layer(NumberValue.ONE, "wall", Map.of())))
                    .forGetter(SdfAssembly::layers),
            Codec.STRING.optionalFieldOf("core").forGetter(SdfAssembly::core),
            Partition.CODEC.optionalFieldOf("partition", Partition.DEFAULT).forGetter(SdfAssembly::partition),
            Codec.intRange(0, 16).optionalFieldOf("max_depth", 3).forGetter(SdfAssembly::maxDepth),
            Codec.intRange(1, MAX_MODULES).optionalFieldOf("max_modules", 32).forGetter(SdfAssembly::maxModules),
            NumberValue.CODEC.optionalFieldOf("snap", NumberValue.ONE).forGetter(SdfAssembly::snap),
            Codec.intRange(0, 1_048_576).optionalFieldOf("overlap", 0).forGetter(SdfAssembly::overlap)
    ).apply(instance, SdfAssembly::new));

    @Override
    public String type() {
        return "assemble";
    }

    @Override
    public BNode resolve(ResolveContext c) {
        // A new assembler per call keeps the placement state from leaking between resolves.
        return new Assembler(c, this).run();
    }

    /** One placed module: its solid volume for the collision test, plus its bounds. */
    private record Placed(BNode body, Aabb box) {
    }

    /**
     * Holds the mutable state of one assembly: the constructor validates the constants, and `run`
     * is then called once.
     */
    private static final class Assembler {
        private final ResolveContext c;
        private final SdfAssembly node;
        private final double snap;
        /**
         * Indexes into this list serve as the parent index passed to children, so every placed
         * module gets an entry, including those without volume.
         */
        private final List<Placed> placed = new ArrayList<>();
        /**
         * Counts per shape id, read by the pools and by `maxCount` when choosing candidates.
         */
        private final Map<Identifier, Integer> counts = new HashMap<>();
        private final List<BGroup.Slot> volume = new ArrayList<>();
        private final List<BNode> cuts = new ArrayList<>();
        /**
         * Inner nodes are kept apart from the volume so that the layers do not shell them.
         */
        private final List<BNode> inner = new ArrayList<>();
        private final List<BLayers.Partition> partitions = new ArrayList<>();
        private final List<BNode> fills = new ArrayList<>();
        private final int partitionRole;
        private final double partitionThickness;

        /**
         * The probes are reused for every sample point of every collision test.
         */
        private final SdfHit probeA = new SdfHit(new SdfContext(2.0, null));
        private final SdfHit probeB = new SdfHit(new SdfContext(2.0, null));

        Assembler(ResolveContext c, SdfAssembly node) {
            this.c = c;
            this.node = node;
            // A snap of zero turns snapping off, since `tryPlace` only rounds when snap is
            // positive.
            this.snap = node.snap.resolveConstant(c.sub("snap"));
            if (snap < 0.0) throw new IllegalArgumentException("assemble: snap must not be negative");
            this.partitionRole = c.role(node.partition.role);
            this.partitionThickness = node.partition.thickness.resolveConstant(c.sub("partition"));
            // The negated comparison also rejects NaN, not only zero and negative values.
            if (!(partitionThickness > 0.0)) {
                throw new IllegalArgumentException("assemble: the partition thickness must be positive");
            }
        }

        BNode run() {
            SdfShape shape = c.shape(node.root.shape());
            ResolveContext ctx = c.enterShape(shape, node.root.params(), Map.of(), "assemble:root");
            // The root sits at the identity transform with parent -1 and depth 0. When `place`
            // returns, every reachable socket has already been filled.
            place(node.root.shape(), shape, ctx, shape.root().resolve(ctx), Affine.IDENTITY, -1, 0, "root");

            // The volume list is empty when every placed module had empty bounds.
            if (volume.isEmpty()) throw new IllegalArgumentException("assemble: the modules have no volume");
            // A single volume is used directly rather than wrapped in a group.
            BNode union = volume.size() == 1 ? volume.get(0).child() : new BGroup(volume, 0.0);

            double[] depths = new double[node.layers.size()];
            List<Integer> roles = new ArrayList<>();
            List<Map<Integer, Integer>> remap = new ArrayList<>();
            double sum = 0.0;
            // Depths are cumulative: thicknesses 1, 2 and 0.5 give depths 1, 3 and 3.5. A zero
            // thickness is accepted.
            for (int i = 0; i < depths.length; i++) {
                SdfNodes.Layer layer = node.layers.get(i);
                double t = layer.thickness().resolveConstant(c.sub("layers").sub(i));
                if (t < 0.0) throw new IllegalArgumentException("assemble: negative layer thickness");
                sum += t;
                depths[i] = sum;
                roles.add(c.role(layer.role()));
                Map<Integer, Integer> map = new LinkedHashMap<>();
                // Each layer maps a part role index to a replacement role index, and the
                // `LinkedHashMap` keeps the declared order.
                layer.parts().forEach((part, role) -> map.put(c.role(part), c.role(role)));
                remap.add(map);
            }

            // When no core role is set, -1 is passed.
            BNode result = new BLayers(
                    union, null, false, depths, roles, node.core.map(c::role).orElse(-1), remap, partitions,
                    true, fills
            );
            // Inner nodes join the shelled result in a group, so they add to it without being
            // layered.
            if (!inner.isEmpty()) {
                List<BGroup.Slot> slots = new ArrayList<>();
                slots.add(new BGroup.Slot(result, null, 0, -1));
                for (BNode n : inner) slots.add(new BGroup.Slot(n, null, 0, -1));
                result = new BGroup(slots, 0.0);
            }
            // Cuts are subtracted last, so they remove material from both the shell and the inner
            // nodes.
            return cuts.isEmpty() ? result : new BDifference(result, cuts, 0.0);
        }

        private static BNode wrap(Affine a, BNode n) {
            // This is a reference check against the identity constant, so the root avoids a
            // transform wrapper.
            return a == Affine.IDENTITY ? n : new BTransform(a, n);
        }

        private void place(Identifier id, SdfShape shape, ResolveContext ctx, BNode local,
                           Affine a, int parent, int depth, String path) {
            BNode body = wrap(a, local);
            Aabb box = body.bounds(0.0);
            // A module with empty bounds is still recorded, but with a null body, so `collides`
            // skips it and the indexes stay aligned.
            boolean solid = !box.isEmpty();
            // a module with an unbounded volume is rejected
            if (solid && !box.isFinite()) {
                throw new IllegalArgumentException("assemble: the volume of module '" + id + "' is unbounded");
            }
            placed.add(new Placed(solid ? body : null, box));
            // The count is raised even for modules without volume, and it limits later draws of
            // the same shape.
            counts.merge(id, 1, Integer::sum);
            if (solid) volume.add(new BGroup.Slot(body, null, 0, -1));

            for (int i = 0; i < shape.cuts().size(); i++) {
                cuts.add(wrap(a, shape.cuts().get(i).resolve(ctx.sub("module:cuts").sub(i))));
            }
            // the module's furnishing blocks, transformed into the outer frame if there is one
            Affine base = c.peekFrame();
            // Without an outer frame the module transform alone is used; otherwise the outer frame
            // is applied after it.
            shape.blocksIn(base == null ? a : a.then(base)).ifPresent(c.furnishings()::add);
            for (int i = 0; i < shape.inner().size(); i++) {
                SdfNode node = shape.inner().get(i);
                ResolveContext ic = ctx.sub("module:inner").sub(i);
                inner.add(wrap(a, node.resolve(ic)));
            }
            // The index just added becomes the parent of this module's children, so their
            // collision test ignores this module where they meet it.
            int self = placed.size() - 1;
            // Sockets are filled in map order and each socket's subtree is finished first, so
            // earlier sockets can use up the module cap.
            for (var e : shape.sockets().entrySet()) {
                fill(id, ctx, a, self, depth, path, e.getKey(), e.getValue());
            }
        }

        private void fill(Identifier owner, ResolveContext ctx, Affine a, int self, int depth,
                          String path, String name, SdfSocket socket) {
            // The root is at depth 0, so with `maxDepth` 3 the modules placed deepest are at depth
            // 3.
            if (depth + 1 > node.maxDepth || socket.pool().entries().isEmpty()) return;
            ResolveContext sctx = ctx.sub("socket").sub(name);

            // The candidates are copied into a mutable list because the loop removes each one it
            // draws.
            List<SdfPool.Candidate> candidates = new ArrayList<>(socket.pool().candidates(
                    sctx, depth + 1, id -> counts.getOrDefault(id, 0)
            ));
            if (candidates.isEmpty()) return;

            double[] pos = socket.position().resolve(ctx, "socket_position:" + name);
            int attempt = 0;
            // The cap is the smaller of the configured limit and `MAX_MODULES`, and placements
            // made deeper in the tree count against it too.
            while (!candidates.isEmpty() && placed.size() < Math.min(node.maxModules, MAX_MODULES)) {
                // Keying the random source by attempt number gives each draw its own stream.
                int k = SdfPool.draw(candidates, sctx.random("pick:" + attempt));
                SdfPool.Candidate cand = candidates.remove(k);
                // Drawing the empty entry ends this socket with nothing placed.
                if (cand.entry().empty()) break; // the "stop here" slot
                // A negative `maxCount` means no limit; otherwise the shape needs fewer placements
                // than its limit.
                if (cand.entry().maxCount() < 0
                        || counts.getOrDefault(cand.entry().shape().get(), 0) < cand.entry().maxCount()) {
                    String childPath = path + "/" + name;
                    // The first successful placement ends the socket. A collision or an exhausted
                    // count moves on to the next draw.
                    if (tryPlace(owner, ctx, a, self, depth + 1, childPath, name, socket, pos, cand)) return;
                }
                attempt++;
            }
        }

        /** Orients the module so that both sockets meet, tests the collision and places it. */
        private boolean tryPlace(Identifier owner, ResolveContext ctx, Affine a, int self, int depth,
                                 String path, String socketName, SdfSocket socket, double[] pos,
                                 SdfPool.Candidate cand) {
            SdfPool.Entry entry = cand.entry();
            Identifier id = entry.shape().get();
            SdfShape shape = c.shape(id);
            SdfSocket attach = shape.sockets().get(entry.socket());
            if (attach == null) {
                throw new IllegalArgumentException(
                        "assemble: shape '" + id + "' has no socket '" + entry.socket() + "' to attach "
                                + "to '" + owner + "' socket '" + socketName + "'"
                );
            }
            if (!attach.type().equals(socket.type())) {
                throw new IllegalArgumentException(
                        "assemble: socket '" + socketName + "' of '" + owner + "' has the type '"
                                + socket.type() + "', the socket '" + entry.socket() + "' of '" + id
                                + "' has '" + attach.type() + "'"
                );
            }
            // The attach socket must end up facing the opposite way to the parent socket, so that
            // the two face each other.
            int turns = turnsFor(attach.facing(), socket.facing().opposite());
            if (turns < 0) {
                throw new IllegalArgumentException(
                        "assemble: the socket '" + entry.socket() + "' of '" + id + "' faces "
                                + attach.facing().getSerializedName() + ", it cannot be turned to face "
                                + socket.facing().opposite().getSerializedName()
                                + " (the opposite of '" + socketName + "' of '" + owner + "')"
                );
            }

            // the attach position is resolved with the module's params
            ResolveContext entered = ctx.enterShape(
                    shape, entry.params(), Map.of(), "module:" + path + ":" + cand.index()
            );
            double[] ap = attach.position().resolve(entered, "attach_position");
            // The attach point is moved to the origin, turned by quarter turns about Y, moved to
            // the parent socket position, and then carried into the parent's frame. With attach
            // point (2,0,0), no turns, socket (5,0,0) and an identity parent, the translation is
            // (3,0,0), and the attach point lands on the socket.
            Affine world = Affine.translation(-ap[0], -ap[1], -ap[2])
                    .then(Affine.rotation(0, 90.0 * turns, 0))
                    .then(Affine.translation(pos[0], pos[1], pos[2]))
                    .then(a);
            // Only the translation is rounded, to the nearest multiple of snap, with halves
            // rounded up: for snap 1, 2.5 becomes 3 and -2.5 becomes -2.
            if (snap > 0.0) {
                world = new Affine(
                        world.m00(), world.m01(), world.m02(),
                        world.m10(), world.m11(), world.m12(),
                        world.m20(), world.m21(), world.m22(),
                        Math.floor(world.tx() / snap + 0.5) * snap,
                        Math.floor(world.ty() / snap + 0.5) * snap,
                        Math.floor(world.tz() / snap + 0.5) * snap
                );
            }

            // A frame is passed on only when an outer frame exists, combining this module's
            // transform with it.
            ResolveContext cctx = entered.withFrame(
                    c.peekFrame() == null ? null : world.then(c.peekFrame())
            );
            // This size marks where furnishings added by this module's root begin, so that a
            // rejection can remove them.
            int furnished = c.furnishings().size();
            BNode local = shape.root().resolve(cctx);
            BNode body = wrap(world, local);
            Aabb box = body.bounds(0.0);
            // Modules with empty bounds skip the collision test and are always placed.
            if (!box.isEmpty()) {
                if (!box.isFinite()) {
                    throw new IllegalArgumentException(
                            "assemble: the volume of module '" + id + "' is unbounded"
                    );
                }
                if (collides(body, box, self)) {
                    // rejected: drop the furnishings added while resolving its root
                    c.furnishings().subList(furnished, c.furnishings().size()).clear();
                    return false;
                }
            }
            // The same local node and transform are placed, which recurses into this module's own
            // sockets at the child depth.
            place(id, shape, cctx, local, world, self, depth, path);
            if (socket.merge() == SdfSocket.Merge.PARTITION && !box.isEmpty()) {
                // Only modules with volume on a partition socket get a partition, drawn from their
                // transformed body.
                partitions.add(new BLayers.Partition(body, partitionThickness, partitionRole));
            }
            return true;
        }

        /** Turns needed about Y so that the attach facing ends up on {@code wanted}, -1 for never. */
        private static int turnsFor(SdfSocket.Facing attach, SdfSocket.Facing wanted) {
            // Two horizontal facings are matched by trying 0 to 3 quarter turns.
            if (attach.horizontal() && wanted.horizontal()) {
                for (int k = 0; k < 4; k++) {
                    if (attach.turned(k) == wanted) return k;
                }
                return -1;
            }
            // turning about Y does not change a vertical facing
            return attach == wanted ? 0 : -1;
        }

        /**
         * Counts cells that lie inside both the new body and an earlier module, and stops once the
         * count exceeds the tolerated overlap.
         */
        private boolean collides(BNode body, Aabb box, int parent) {
            for (int i = 0; i < placed.size(); i++) {
                if (i == parent || placed.get(i).body == null) continue;
                Aabb o = box.intersection(placed.get(i).box);
                if (o.isEmpty()) continue;
                int shared = 0;
                int x0 = (int) Math.ceil(o.minX()), x1 = (int) Math.floor(o.maxX());
                int z0 = (int) Math.ceil(o.minZ()), z1 = (int) Math.floor(o.maxZ());
                // Samples lie on integer X and Z and at cell centres in Y. For an overlap from Y
                // 0.2 to 2.0, y0 = ceil(-0.3) = 0 and y1 = floor(1.5) = 1, so Y 0.5 and 1.5 are
                // sampled.
                int y0 = (int) Math.ceil(o.minY() - 0.5), y1 = (int) Math.floor(o.maxY() - 0.5);
                for (int x = x0; x <= x1; x++) {
                    for (int z = z0; z <= z1; z++) {
                        for (int y = y0; y <= y1; y++) {
                            body.eval(x, y + 0.5, z, probeA.at(x, y + 0.5, z));
                            // A negative distance means inside, so the other module is evaluated
                            // only where the new body is inside.
                            if (probeA.d >= 0.0) continue;
                            placed.get(i).body.eval(x, y + 0.5, z, probeB.at(x, y + 0.5, z));
                            // The shared count runs across all earlier modules. With overlap 0, a
                            // single shared sample rejects the placement.
                            if (probeB.d < 0.0 && ++shared > node.overlap) return true;
                        }
                    }
                }
            }
            return false;
        }
    }
}
