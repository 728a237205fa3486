// Stand-in for the Fabric API (not served from Maven Central): the output folder of one mod's data generation.
package net.fabricmc.fabric.api.datagen.v1;

import java.nio.file.Path;

import net.minecraft.data.PackOutput;

public class FabricPackOutput extends PackOutput {
    public FabricPackOutput(String modId, Path outputFolder) {
        super(outputFolder);
    }
}
