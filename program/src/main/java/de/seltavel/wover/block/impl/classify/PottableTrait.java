/*
 * Stores the optional soil tag, pot texture and pot model of a pottable plant; the constructor and
 * the codec both keep texture and model mutually exclusive. From these it builds a
 * BlockClassification for the potted block. The plant is supplied as the pot content, a model
 * supplier is chosen from the stored identifiers, and qualifying light levels are copied from the
 * plant's flags.
 */
package de.seltavel.wover.block.impl.classify;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.block.api.classify.BlockClassification;
import de.seltavel.wover.block.api.classify.BlockTrait;
import de.seltavel.wover.block.api.classify.Plant;
import de.seltavel.wover.block.api.classify.TraitType;
import de.seltavel.wover.block.api.classify.Traits;
import de.seltavel.wover.block.api.model.ModelTraitLibrary;
import de.seltavel.wover.core.api.codec.WoverCodecs;
import de.seltavel.wover.entrypoint.LibWoverSets;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

/**
 * Marks a block as a plant that can be put into a flower pot. {@code valid_soils}
 * is an optional tag of soils; the pot uses either a {@code texture} or a
 * {@code model}, never both.
 */
public final class PottableTrait extends BlockTrait implements PottablePlantSource {
    /**
     * When both texture and model are present, the apply step returns null instead of calling the
     * constructor. Validate then turns that null into a DataResult error, so bad data yields a
     * decode error rather than an IllegalArgumentException from the constructor.
     */
    private static final MapCodec<PottableTrait> CODEC = RecordCodecBuilder.<PottableTrait>mapCodec(i -> i.group(
            WoverCodecs.BLOCK_TAG.optionalFieldOf("valid_soils").forGetter(PottableTrait::validSoils),
            Identifier.CODEC.optionalFieldOf("texture").forGetter(PottableTrait::texture),
            Identifier.CODEC.optionalFieldOf("model").forGetter(PottableTrait::model)
    ).apply(i, (validSoils, texture, model) -> texture.isPresent() && model.isPresent()
            ? null : new PottableTrait(validSoils, texture, model))).validate(trait -> trait == null
            ? DataResult.error(() -> "A pottable plant states a texture or a model for its flower pot, not both")
            : DataResult.success(trait));
    /**
     * A trait made without data has no soil tag, texture or model.
     */
    public static final TraitType<PottableTrait> TYPE =
            Traits.datagenOnly(LibWoverSets.C, "pottable", CODEC, () -> new PottableTrait(Optional.empty(),
                    Optional.empty(), Optional.empty()));

    private final Optional<TagKey<Block>> validSoils;
    private final Optional<Identifier> texture;
    private final Optional<Identifier> model;

    public PottableTrait(Optional<TagKey<Block>> validSoils, Optional<Identifier> texture, Optional<Identifier> model) {
        // Any caller outside the codec that passes both a texture and a model gets an exception
        // here.
        if (texture.isPresent() && model.isPresent())
            throw new IllegalArgumentException("A pottable plant states a texture or a model for its flower pot, not both");
        this.validSoils = validSoils;
        this.texture = texture;
        this.model = model;
    }

    @Override public Optional<TagKey<Block>> validSoils() {return validSoils;}

    @Override public Optional<Identifier> texture() {return texture;}

    @Override public Optional<Identifier> model() {return model;}

    /// Builds the potted classification for the plant: the pot model comes from
    /// the stated model, or else from the (optional) texture, and a fixed light
    /// level of the plant carries over to the pot.
    @Override public Optional<BlockClassification> pottedBlock(Block plant, BlockClassification plantClassification) {
        Supplier<Block> content = () -> plant;
        // The supplier reads this trait's model and texture only when called; with neither set,
        // pottedPlant receives a null texture.
        Supplier model = () -> this.model.isPresent()
                               ? ModelTraitLibrary.pottedPlantModel(content, this.model.get())
                               : ModelTraitLibrary.pottedPlant(content, texture.orElse(null));
        var potted = BlockClassification.of(Plant.POTTED, plantClassification.material)
                                        .input(Plant.POTTED.PLANT, content)
                                        .input(Plant.POTTED.MODEL, model);
        // Only a LightTrait with no property name and a level above zero is carried over. A plant
        // whose light has a property name, or whose level is 0, gives the pot no LIGHT input,
        // while a fixed level of 12 becomes a LIGHT input of 12.
        for (var flag : plantClassification.flags)
            if (flag.trait() instanceof LightTrait light && light.propertyName() == null && light.level() > 0)
                potted.input(Plant.POTTED.LIGHT, light.level());
        return Optional.of(potted.build());
    }

    @Override
    public TraitType<?> type() {
        return TYPE;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PottableTrait other
               && validSoils.equals(other.validSoils)
               && texture.equals(other.texture)
               && model.equals(other.model);
    }

    @Override
    public int hashCode() {
        // Combines the three hashes in field order with the factor 31, using the same fields that
        // equals compares.
        return 31 * (31 * validSoils.hashCode() + texture.hashCode()) + model.hashCode();
    }
}
