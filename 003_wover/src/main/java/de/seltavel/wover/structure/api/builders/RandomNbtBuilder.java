/*
 * Fluent builder for a RandomNbtStructure. Each setter returns the builder so calls can be
 * chained. addElement adds one template by its identifier, together with a size and a weight, and
 * can be called again to add more.
 */
package de.seltavel.wover.structure.api.builders;

import de.seltavel.wover.structure.api.structures.StructurePlacement;
import de.seltavel.wover.structure.api.structures.nbt.PlatformLevel;
import de.seltavel.wover.structure.api.structures.nbt.RandomNbtStructure;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;

public interface RandomNbtBuilder extends BaseStructureBuilder<RandomNbtStructure, RandomNbtBuilder> {

    RandomNbtBuilder placement(StructurePlacement placement);

    RandomNbtBuilder keepAir(boolean keepAir);

    RandomNbtBuilder processors(Holder<StructureProcessorList> processors);

    RandomNbtBuilder centered(boolean centered);

    RandomNbtBuilder platformLevel(PlatformLevel platformLevel);

    RandomNbtBuilder addElement(
            Identifier location,
            int size,
            double weight
    );

}
