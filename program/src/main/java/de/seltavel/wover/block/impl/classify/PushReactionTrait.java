/*
 * Carries one PushReaction value, which the codec reads from and writes to a reaction field, and
 * writes it into the block properties under push_reaction.
 */
package de.seltavel.wover.block.impl.classify;

import com.mojang.serialization.MapCodec;

import de.seltavel.wover.block.api.classify.BlockTrait;
import de.seltavel.wover.block.api.classify.PropertySink;
import de.seltavel.wover.block.api.classify.TraitType;
import de.seltavel.wover.block.api.classify.Traits;
import de.seltavel.wover.core.api.codec.WoverCodecs;
import de.seltavel.wover.entrypoint.LibWoverSets;

import net.minecraft.world.level.material.PushReaction;

/// Classifies how a block reacts to piston pushes (write property: {@code push_reaction}).
public final class PushReactionTrait extends BlockTrait {
    private static final MapCodec<PushReactionTrait> CODEC =
            WoverCodecs.enumOf(PushReaction.class).xmap(PushReactionTrait::new, PushReactionTrait::reaction)
                    .fieldOf("reaction");

    /**
     * A trait made without data uses PUSH_PULL.
     */
    public static final TraitType<PushReactionTrait> TYPE =
            Traits.datagenOnly(LibWoverSets.C, "push_reaction", CODEC, () -> new PushReactionTrait(PushReaction.PUSH_PULL));

    private final PushReaction reaction;

    public PushReactionTrait(PushReaction reaction) {this.reaction = reaction;}

    public PushReaction reaction() {return reaction;}

    @Override public TraitType<?> type() {return TYPE;}

    @Override public void properties(PropertySink sink) {
        // The value is copied into a local so the property lambda captures only the enum, not the
        // trait.
        var push = reaction;
        sink.write("push_reaction", p -> p.pushReaction(push));
    }

    /**
     * Enum constants are compared by identity, and the hash comes from the same constant.
     */
    @Override public boolean equals(Object o) {return o instanceof PushReactionTrait other && reaction == other.reaction;}

    @Override public int hashCode() {return reaction.hashCode();}
}
