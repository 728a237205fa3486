package de.seltavel.wover.structure.api.sdf.shape;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wunderlib.math.sdf.Affine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * A shape definition: parameters, sockets, {@code cuts}, {@code inner}
 * nodes, furnishing {@code blocks} and a root node.
 */
public record SdfShape(Map<String, SdfParameter> parameters,
                       Map<String, SdfSocket> sockets,
                       List<SdfNode> cuts,
                       List<SdfNode> inner,
                       /// discrete furnishing placements ({@code blocks:}): each
                       /// offset is {@code [x, y, z]} over the shape frame,
                       /// the state a block-state string, the loot an
                       /// optional table
                       List<Block> blocks,
                       SdfNode root) {
    /// The furnishing key ({@code blocks:}).
    public static final String BLOCKS = "blocks";

    /**
     * Only root is required; every other key defaults to empty. Field order must match the
     * canonical constructor's parameter order for apply.
     */
    public static final Codec<SdfShape> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.unboundedMap(Codec.STRING, SdfParameter.CODEC)
                    .optionalFieldOf("parameters", Map.of()).forGetter(SdfShape::parameters),
            Codec.unboundedMap(Codec.STRING, SdfSocket.CODEC)
                    .optionalFieldOf("sockets", Map.of()).forGetter(SdfShape::sockets),
            SdfNode.CODEC.listOf().optionalFieldOf("cuts", List.of()).forGetter(SdfShape::cuts),
            SdfNode.CODEC.listOf().optionalFieldOf("inner", List.of()).forGetter(SdfShape::inner),
            Block.CODEC.listOf().optionalFieldOf(BLOCKS, List.of()).forGetter(SdfShape::blocks),
            SdfNode.CODEC.fieldOf("root").forGetter(SdfShape::root)
    ).apply(i, SdfShape::new));

    /** The common shape with no sockets, cuts, inner geometry or blocks:
     * callers declaring only parameters and a root stay terse. */
    public SdfShape(Map<String, SdfParameter> parameters, SdfNode root) {
        this(parameters, Map.of(), List.of(), List.of(), List.of(), root);
    }

    public SdfShape(Map<String, SdfParameter> parameters, Map<String, SdfSocket> sockets,
                    List<SdfNode> cuts, List<SdfNode> inner, SdfNode root) {
        this(parameters, sockets, cuts, inner, List.of(), root);
    }

    /**
     * The shape's {@code blocks:} entries placed through {@code frame} as a
     * {@link Furnishing}, each block carrying the frame's quarter turns.
     * Empty when there are no blocks, or when the frame is not an upright
     * rotation by whole quarter turns (pitched or scaled frames decline).
     */
    public Optional<Furnishing> blocksIn(Affine frame) {
        // Returns empty before the frame is inspected, so a shape without blocks yields nothing
        // even for a valid frame.
        if (blocks.isEmpty()) return Optional.empty();
        final double e = 1.0e-6;
        // An upright frame leaves y independent of x and z, with unit scale: m01, m21, m10 and m12
        // near 0 and m11 near 1, within 1e-6.
        if (Math.abs(frame.m01()) > e || Math.abs(frame.m21()) > e
                || Math.abs(frame.m10()) > e || Math.abs(frame.m12()) > e
                || Math.abs(frame.m11() - 1.0) > e) return Optional.empty();
        // Compares the horizontal entries (m00, m02, m20, m22) with each of the four candidate
        // turn matrices; the first match wins. Any other rotation, or a horizontal scale, leaves
        // turns at -1.
        int turns = -1;
        for (int k = 0; k < 4 && turns < 0; k++) {
            int[] r = SdfNbt.turnMatrix(k);
            if (Math.abs(frame.m00() - r[0]) <= e && Math.abs(frame.m02() - r[1]) <= e
                    && Math.abs(frame.m20() - r[2]) <= e
                    && Math.abs(frame.m22() - r[3]) <= e) turns = k;
        }
        if (turns < 0) return Optional.empty();
        List<Furnishing.Block> out = new ArrayList<>(blocks.size());
        for (var b : blocks) {
            /// x and z round to the nearest cell after the transform; y is
            /// sampled at the cell's middle and floored.
            double x = b.offset.get(0), y = b.offset.get(1) + 0.5, z = b.offset.get(2);
            // x and z use floor(v + 0.5), which is round-half-up. y is the cell's middle, floored,
            // with a 1e-6 lift against values landing just under an integer. For offset y 3 and a
            // y translation of 64: 67.5, giving 67.
            out.add(new Furnishing.Block(
                    (int) Math.floor(frame.applyX(x, y, z) + 0.5),
                    (int) Math.floor(frame.applyY(x, y, z) + 1.0e-6),
                    (int) Math.floor(frame.applyZ(x, y, z) + 0.5),
                    b.state, Optional.empty(), b.loot, turns));
        }
        return Optional.of(new Furnishing(BLOCKS, out, Optional.empty()));
    }

    /// One furnishing placement: an {@code offset} in whole blocks over
    /// the shape frame, a block-state string, and an optional loot table.
    public record Block(List<Integer> offset, String state, Optional<String> loot) {
        /**
         * Decoding requires an offset of exactly three ints and a state; loot may be absent.
         */
        static final Codec<Block> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.listOf()
                        .validate(l -> l.size() == 3
                                ? DataResult.success(l)
                                : DataResult.error(() -> "an offset needs 3 whole numbers"))
                        .fieldOf("offset").forGetter(Block::offset),
                Codec.STRING.fieldOf("state").forGetter(Block::state),
                Codec.STRING.optionalFieldOf("loot").forGetter(Block::loot)
        ).apply(i, Block::new));

        /// Canonicalise the offset list as an immutable copy so every
        /// {@code Block} is truly immutable.
        public Block {
            // List.copyOf throws on null elements. The length-3 rule is enforced only by the
            // codec.
            offset = List.copyOf(offset);
        }
    }
}
