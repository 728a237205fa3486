package example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.seltavel.wover.test.api.gametest.ClassificationCodecSweep;
import de.seltavel.wover.test.api.gametest.EmittedDefinitions;

import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;

import org.junit.jupiter.api.Test;

/** The emitted-definition sweep after the start's data generation, where the sample's blocks are defined by its code. */
class EmittedDefinitionsTest {
    @Test
    void theFileThatPredatesItsBlocksCodeIsStale() throws Exception {
        Start.main(new String[] {"datagen"});
        var result = EmittedDefinitions.verify(ExampleBlocks.C.namespace,
                ClassificationCodecSweep.opsFor(RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY)));
        // of the blocks that the sample's code defines, only the slate bricks state more than their file
        assertEquals(List.of("wover_example:slate_bricks: overrides [ValueKey[wover:strength]] != []"), result.problems());
    }
}
