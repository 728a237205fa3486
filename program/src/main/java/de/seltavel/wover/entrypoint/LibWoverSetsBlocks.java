/*
 * Forces the built-in block classification and the listed block registrations to run by touching
 * each class's static state. Each step loads a class so its static registrations happen during the
 * classification phase and not at some later first use.
 */
package de.seltavel.wover.entrypoint;

import de.seltavel.wover.block.api.classify.DescriptionTrait;
import de.seltavel.wover.block.api.classify.Materials;
import de.seltavel.wover.block.api.classify.PlantFactories;
import de.seltavel.wover.block.api.classify.TerrainFactories;
import de.seltavel.wover.block.api.classify.WoverBlocksEntrypoint;
import de.seltavel.wover.block.api.predicate.DecorationSupport;
import de.seltavel.wover.block.impl.classify.BuiltInClassification;
import de.seltavel.wover.block.impl.fluid.FluidRegistration;

import java.util.Objects;

public class LibWoverSetsBlocks implements WoverBlocksEntrypoint {
    @Override
    public void registerClassification() {
        // The built-in classification is loaded before the trait and factory classes below,
        // keeping that order of class initialization.
        BuiltInClassification.ensureLoaded();

        //// Force class loading and registrations to happen.
        Objects.requireNonNull(DecorationSupport.TYPE);

        // These calls only trigger static initialization, so the material, plant, terrain and
        // fluid registrations run here, inside this entrypoint call.
        Materials.ensureStaticInitialization();
        PlantFactories.ensureStaticInitialization();
        TerrainFactories.ensureStaticInitialization();
        FluidRegistration.ensureStaticInitialization();

        Objects.requireNonNull(DescriptionTrait.TYPE);
    }
}
