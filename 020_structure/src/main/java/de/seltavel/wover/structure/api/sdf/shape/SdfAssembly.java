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

import org.jetbrains.annotations.Nullable;

/**
 * `assemble`: grows a structure from modules, starting at the root module and attaching further
 * modules at the open sockets of the placed ones.
 *
 * <p>A module is a shape with a volume, cuts, blocks, inner volumes and sockets. For each socket a
 * candidate is drawn from the socket's pool; its attaching socket is turned to face the open one
 * and moved onto its position. A candidate whose body shares more than `overlap` cells with an
 * already placed body (other than its parent) is rejected and the next candidate is tried. The
 * union of all module volumes is then layered by `layers`, the cuts are subtracted and the inner
 * volumes are added.
 *
 * <p>Growth stops at `max_depth` along the attachment chain or at `max_modules` placed modules.
 *
 * @param root        root module
 * @param layers      layers of the shell, each with a thickness, a role and part remaps
 * @param core        role of the core, if any
 * @param partition   role and thickness of the partitions added at partition sockets
 * @param maxDepth    deepest attachment chain
 * @param maxModules  most modules placed
 * @param snap        grid the module positions snap to, 0 for none
 * @param overlap     cells two placed bodies may share before the placement is rejected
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

    /**
     * @param shape  module shape
     * @param params parameters passed to the shape
     */
    public record Module(Identifier shape, Map<String, NumberValue> params) {
        static final Codec<Module> CODEC = RecordCodecBuilder.create(i -> i.group(
                Identifier.CODEC.fieldOf("shape").forGetter(Module::shape),
                Codec.unboundedMap(Codec.STRING, NumberValue.CODEC)
                        .optionalFieldOf("params", Map.of()).forGetter(Module::params)
        ).apply(i, Module::new));
    }

    /**
     * @param role      role of the partition layer
     * @param thickness thickness of the partition layer
     */
    public record Partition(String role, NumberValue thickness) {
        static final Codec<Partition> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.optionalFieldOf("role", "partition").forGetter(Partition::role),
                NumberValue.CODEC.optionalFieldOf("thickness", NumberValue.ONE)
                        .forGetter(Partition::thickness)
        ).apply(i, Partition::new));
        /**
         * Same values as the codec defaults.
         */
        static final Partition DEFAULT = new Partition("partition", NumberValue.ONE);
    }

    private static final Codec<SdfNodes.Layer> LAYER = RecordCodecBuilder.create(i -> i.group(
            NumberValue.CODEC.fieldOf("thickness").forGetter(SdfNodes.Layer::thickness),
            Codec.STRING.fieldOf("role").forGetter(SdfNodes.Layer::role),
            Codec.unboundedMap(Codec.STRING, Codec.STRING)
                    .optionalFieldOf("parts", Map.of()).forGetter(SdfNodes.Layer::parts)
    ).apply(i, (t, r, p) -> new SdfNodes.Layer(t, r, p)));

    /** upper bound on the number of placed modules */
    public static final int MAX_MODULES = 256;

    /**
     * Defaults are one wall layer of thickness 1, max_depth 3, max_modules 32, snap 1 and overlap
     * 0, where overlap 0 rejects any shared cell. A max_depth of 0 places only the root.
     */
    static final MapCodec<SdfAssembly> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
            Module.CODEC.fieldOf("root").forGetter(SdfAssembly::root),
            LAYER.listOf().optionalFieldOf("layers", List.of(new SdfNodes.Layer(NumberValue.ONE, "wall", Map.of())))
                    .forGetter(SdfAssembly::layers),
            Codec.STRING.optionalFieldOf("core").forGetter(SdfAssembly::core),
            Partition.CODEC.optionalFieldOf("partition", Partition.DEFAULT)
                    .forGetter(SdfAssembly::partition),
            Codec.intRange(0, 16).optionalFieldOf("max_depth", 3).forGetter(SdfAssembly::maxDepth),
            Codec.intRange(1, MAX_MODULES).optionalFieldOf("max_modules", 32)
                    .forGetter(SdfAssembly::maxModules),
            NumberValue.CODEC.optionalFieldOf("snap", NumberValue.ONE).forGetter(SdfAssembly::snap),
            Codec.intRange(0, 1 << 20).optionalFieldOf("overlap", 0).forGetter(SdfAssembly::overlap)
    ).apply(i, SdfAssembly::new));

    @Override
    public String type() {
        return "assemble";
    }

    @Override
    public BNode resolve(ResolveContext c) {
        return new Assembler(c, this).run();
    }

    /** One placed module: its body is null when it has no volume, its box is used for the collision tests */
    private record Placed(@Nullable BNode body, Aabb box) {
    }

    private static final class Assembler {
        private final ResolveContext c;
        private final SdfAssembly node;
        private final double snap;

        private final List<Placed> placed = new ArrayList<>();
        private final Map<Identifier, Integer> counts = new HashMap<>();
        private final List<BGroup.Slot> volume = new ArrayList<>();
        private final List<BNode> cuts = new ArrayList<>();
        private final List<BNode> inner = new ArrayList<>();
        private final List<BLayers.Partition> partitions = new ArrayList<>();
        private final List<BNode> fills = new ArrayList<>();
        private final int partitionRole;
        private final double partitionThickness;
        /**
         * Reused by every collision test. Each evaluation overwrites them.
         */
        private final SdfHit probeA = new SdfHit(new SdfContext(2, null));
        private final SdfHit probeB = new SdfHit(new SdfContext(2, null));

        Assembler(ResolveContext c, SdfAssembly node) {
            this.c = c;
            this.node = node;
            snap = node.snap.resolveConstant(c.sub("snap"));
            if (snap < 0) throw new IllegalArgumentException("assemble: snap must not be negative");
            partitionRole = c.role(node.partition.role);
            partitionThickness = node.partition.thickness.resolveConstant(c.sub("partition"));
            // Written as !(x > 0) so NaN is rejected too.
            if (!(partitionThickness > 0)) {
                throw new IllegalArgumentException("assemble: the partition thickness must be positive");
            }
        }

        BNode run() {
            SdfShape shape = c.shape(node.root.shape);
            ResolveContext ctx = c.enterShape(shape, node.root.params, Map.of(), "assemble:root");
            // The root has no parent (-1) and depth 0. place() grows the whole tree depth-first
            // from here.
            place(node.root.shape, shape, ctx, shape.root().resolve(ctx), Affine.IDENTITY, -1, 0, "root");
            // Thrown when every placed module had an empty box, including the root.
            if (volume.isEmpty()) throw new IllegalArgumentException("assemble: the modules have no volume");

            // union of all module volumes, layered by the cumulative thicknesses
            BNode union = volume.size() == 1 ? volume.get(0).child() : new BGroup(volume, 0);
            double[] depths = new double[node.layers.size()];
            List<Integer> roles = new ArrayList<>();
            List<Map<Integer, Integer>> remap = new ArrayList<>();
            double sum = 0;
            for (int i = 0; i < depths.length; i++) {
                SdfNodes.Layer l = node.layers.get(i);
                double t = l.thickness().resolveConstant(c.sub("layers").sub(i));
                // A thickness of zero is allowed.
                if (t < 0) throw new IllegalArgumentException("assemble: negative layer thickness");
                // The depths are cumulative: thicknesses 1 and 2 give depths 1 and 3.
                depths[i] = sum += t;
                roles.add(c.role(l.role()));
                Map<Integer, Integer> m = new LinkedHashMap<>();
                // A LinkedHashMap keeps the remap in the order of the parts map.
                l.parts().forEach((part, role) -> m.put(c.role(part), c.role(role)));
                remap.add(m);
            }
            // Without a core the role index is -1.
            BNode result = new BLayers(union, null, false, depths, roles,
                    node.core.map(c::role).orElse(-1), remap, partitions, true, fills);

            // the inner volumes join the layered shell
            if (!inner.isEmpty()) {
                List<BGroup.Slot> slots = new ArrayList<>();
                slots.add(new BGroup.Slot(result, null, 0, -1));
                for (BNode n : inner) slots.add(new BGroup.Slot(n, null, 0, -1));
                result = new BGroup(slots, 0);
            }
            // Cuts are subtracted last, so they also remove parts of the inner volumes.
            return cuts.isEmpty() ? result : new BDifference(result, cuts, 0);
        }

        private static BNode wrap(Affine a, BNode n) {
            // Compares by reference, so only the shared IDENTITY constant skips the wrapper.
            return a == Affine.IDENTITY ? n : new BTransform(a, n);
        }

        private void place(Identifier id, SdfShape shape, ResolveContext ctx, BNode local, Affine a, int parent, int depth, String path) {
            BNode body = wrap(a, local);
            Aabb box = body.bounds(0);
            // A module with an empty box has no body. It is left out of the volume union and out
            // of the collision tests, but it is still counted.
            boolean solid = !box.isEmpty();
            if (solid && !box.isFinite()) {
                throw new IllegalArgumentException("assemble: the volume of module '" + id + "' is unbounded");
            }
            placed.add(new Placed(solid ? body : null, box));
            counts.merge(id, 1, Integer::sum);
            if (solid) volume.add(new BGroup.Slot(body, null, 0, -1));
            for (int i = 0; i < shape.cuts().size(); i++) {
                cuts.add(wrap(a, shape.cuts().get(i).resolve(ctx.sub("module:cuts").sub(i))));
            }
            // Blocks use the module transform followed by the enclosing frame, when a frame is
            // set.
            Affine base = c.peekFrame();
            shape.blocksIn(base == null ? a : a.then(base)).ifPresent(c.furnishings()::add);
            for (int i = 0; i < shape.inner().size(); i++) {
                SdfNode node = shape.inner().get(i);
                ResolveContext ic = ctx.sub("module:inner").sub(i);
                inner.add(wrap(a, node.resolve(ic)));
            }
            // Index of this module. Its children receive it as their parent and skip the collision
            // test against it.
            int self = placed.size() - 1;
            for (Map.Entry<String, SdfSocket> e : shape.sockets().entrySet()) {
                // Each socket's whole subtree is grown before the next socket is filled, so the
                // placement order and the counts follow the socket map's iteration order.
                fill(id, ctx, a, self, depth, path, e.getKey(), e.getValue());
            }
        }

        private void fill(Identifier owner, ResolveContext ctx, Affine a, int self, int depth, String path, String name, SdfSocket socket) {
            // Children may sit exactly at max_depth. Sockets that would go deeper stay open.
            if (depth + 1 > node.maxDepth || socket.pool().entries().isEmpty()) return;
            ResolveContext sctx = ctx.sub("socket").sub(name);
            List<SdfPool.Candidate> candidates = new ArrayList<>(
                    socket.pool().candidates(sctx, depth + 1, id -> counts.getOrDefault(id, 0)));
            if (candidates.isEmpty()) return;
            double[] pos = socket.position().resolve(ctx, "socket_position:" + name);
            // Each drawn candidate is removed, so each is tried at most once. The loop stops on
            // the first success, when candidates run out, or at the module cap. The attempt number
            // gives each draw its own random stream.
            for (int attempt = 0; !candidates.isEmpty() && placed.size() < Math.min(node.maxModules, MAX_MODULES); attempt++) {
                int k = SdfPool.draw(candidates, sctx.random("pick:" + attempt));
                SdfPool.Candidate cand = candidates.remove(k);
                // Drawing an empty entry ends this socket with nothing attached.
                if (cand.entry().empty()) return;
                // skip entries that already reached their maximum count
                if (cand.entry().maxCount() >= 0
                        && counts.getOrDefault(cand.entry().shape().get(), 0) >= cand.entry().maxCount()) continue;
                if (tryPlace(owner, ctx, a, self, depth + 1, path + "/" + name, name, socket, pos, cand)) return;
            }
        }

        private boolean tryPlace(Identifier owner, ResolveContext ctx, Affine a, int self, int depth, String path, String socketName, SdfSocket socket, double[] pos, SdfPool.Candidate cand) {
            SdfPool.Entry entry = cand.entry();
            Identifier id = entry.shape().get();
            SdfShape shape = c.shape(id);
            SdfSocket attach = shape.sockets().get(entry.socket());
            // A missing or mismatched socket is a configuration error and aborts the resolve. It
            // does not move on to the next candidate.
            if (attach == null) throw new IllegalArgumentException(
                    "assemble: shape '" + id + "' has no socket '" + entry.socket()
                            + "' to attach to '" + owner + "' socket '" + socketName + "'");
            if (!attach.type().equals(socket.type())) throw new IllegalArgumentException(
                    "assemble: socket '" + socketName + "' of '" + owner + "' has the type '" + socket.type()
                            + "', the socket '" + entry.socket() + "' of '" + id + "' has '" + attach.type() + "'");

            // The attaching socket has to face opposite to the open socket.
            int turns = turnsFor(attach.facing(), socket.facing().opposite());
            if (turns < 0) throw new IllegalArgumentException(
                    "assemble: the socket '" + entry.socket() + "' of '" + id + "' faces "
                            + attach.facing().getSerializedName() + ", it cannot be turned to face "
                            + socket.facing().opposite().getSerializedName()
                            + " (the opposite of '" + socketName + "' of '" + owner + "')");
            ResolveContext entered = ctx.enterShape(shape, entry.params(), Map.of(), "module:" + path + ":" + cand.index());

            // move the attaching socket to the origin, turn it, then shift it onto the open socket
            double[] ap = attach.position().resolve(entered, "attach_position");
            // The order matters: attach point to the origin, quarter turns about y, onto the
            // socket position, then into the parent's transform.
            Affine world = Affine.translation(-ap[0], -ap[1], -ap[2])
                    .then(Affine.rotation(0, 90 * turns, 0))
                    .then(Affine.translation(pos[0], pos[1], pos[2]))
                    .then(a);
            // snap the translation to the grid
            if (snap > 0) world = new Affine(world.m00(), world.m01(), world.m02(),
                    world.m10(), world.m11(), world.m12(),
                    world.m20(), world.m21(), world.m22(),
                    Math.floor(world.tx() / snap + 0.5) * snap,
                    Math.floor(world.ty() / snap + 0.5) * snap,
                    Math.floor(world.tz() / snap + 0.5) * snap);

            // the module's furnishings follow its frame
            ResolveContext cctx = entered.withFrame(c.peekFrame() == null ? null : world.then(c.peekFrame()));
            // Marks the furnishing list before resolving, because resolving the root may add
            // furnishings.
            int furnished = c.furnishings().size();
            BNode local = shape.root().resolve(cctx);
            BNode body = wrap(world, local);
            Aabb box = body.bounds(0);
            // Modules with an empty box skip the collision test and are always placed.
            if (!box.isEmpty()) {
                if (!box.isFinite()) {
                    throw new IllegalArgumentException("assemble: the volume of module '" + id + "' is unbounded");
                }
                // a rejected module drops the furnishings it added
                if (collides(body, box, self)) {
                    c.furnishings().subList(furnished, c.furnishings().size()).clear();
                    return false;
                }
            }
            // Reuses the already resolved local node. place() wraps it in the same transform
            // again.
            place(id, shape, cctx, local, world, self, depth, path);
            // partition sockets add the module body as a partition
            if (socket.merge() == SdfSocket.Merge.PARTITION && !box.isEmpty()) {
                partitions.add(new BLayers.Partition(body, partitionThickness, partitionRole));
            }
            return true;
        }

        /** number of 90 degree turns turning the attach facing onto the wanted one, -1 if there are none */
        private static int turnsFor(SdfSocket.Facing attach, SdfSocket.Facing wanted) {
            // Horizontal facings can be turned about y in quarter steps. Vertical facings only
            // match themselves.
            if (attach.horizontal() && wanted.horizontal()) {
                for (int k = 0; k < 4; k++) if (attach.turned(k) == wanted) return k;
                return -1;
            }
            return attach == wanted ? 0 : -1;
        }

        private boolean collides(BNode body, Aabb box, int parent) {
            for (int i = 0; i < placed.size(); i++) {
                // The parent is skipped because a child touches it at the shared socket.
                if (i == parent || placed.get(i).body == null) continue;
                // disjoint boxes cannot collide
                Aabb o = box.intersection(placed.get(i).box);
                if (o.isEmpty()) continue;
                // the exact test walks the shared box in cell centres
                int shared = 0;
                // x and z sample whole numbers inside the shared box. y samples cell centres y +
                // 0.5 inside it: a box spanning y 0 to 3 gives the samples 0.5, 1.5 and 2.5.
                for (int x = (int) Math.ceil(o.minX()), x1 = (int) Math.floor(o.maxX()); x <= x1; x++) {
                    for (int z = (int) Math.ceil(o.minZ()), z1 = (int) Math.floor(o.maxZ()); z <= z1; z++) {
                        for (int y = (int) Math.ceil(o.minY() - 0.5), y1 = (int) Math.floor(o.maxY() - 0.5); y <= y1; y++) {
                            body.eval(x, y + 0.5, z, probeA.at(x, y + 0.5, z));
                            // Points on the surface (d == 0) and NaN distances do not count as
                            // inside.
                            if (!(probeA.d < 0)) continue;
                            placed.get(i).body.eval(x, y + 0.5, z, probeB.at(x, y + 0.5, z));
                            // Shared cells are counted per pair of modules, not summed over all
                            // placed ones. The test stops as soon as the limit is exceeded.
                            if (probeB.d < 0 && ++shared > node.overlap) return true;
                        }
                    }
                }
            }
            return false;
        }
    }
}
