package de.seltavel.wover.structure.api.sdf.shape;

import com.mojang.serialization.Codec;

import de.seltavel.wunderlib.math.sdf.BNode;

/**
 * A node of a shape definition: decoded from JSON by its {@code "type"} and resolved against a
 * {@link ResolveContext} into a blueprint node.
 */
public interface SdfNode {
    /** The node types of {@link SdfNodes}, read lazily since the node records refer back to it. */
    Codec<SdfNode> CODEC = Codec.lazyInitialized(() -> SdfNodes.CODEC);

    /** The type id the node is written with. */
    String type();

    /** The blueprint node this definition stands for in the given context. */
    BNode resolve(ResolveContext c);
}
