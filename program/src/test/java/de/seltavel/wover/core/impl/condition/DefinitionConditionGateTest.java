package de.seltavel.wover.core.impl.condition;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.seltavel.wover.block.impl.classify.BlockDefinitionLoader;
import de.seltavel.wover.entrypoint.LibWoverBlock;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A definition file is read only when its condition holds: one that names a missing mod is left out. */
class DefinitionConditionGateTest {
    @AfterEach
    void reset() {
        ConditionEnvironment.reset();
    }

    @Test
    void aDefinitionWhoseConditionNamesAMissingModIsLeftOut() throws Exception {
        Path file = Files.createTempFile("create_bricks", ".json");
        // the rest of the file is not a definition: it is only refused once the condition lets it be read
        Files.writeString(file, "{\"condition\": {\"type\": \"wover:mods_loaded\", \"values\": [\"create\"]}, \"kind\": 7}");
        Identifier id = Identifier.parse("wover_test:create_bricks");
        var source = new BlockDefinitionLoader.Source(LibWoverBlock.C, id, "the test pack", file);

        ConditionEnvironment.use(ConditionEnvironment.only(Set.of(), false));
        BlockDefinitionLoader.load(List.of(source), List.of());
        assertFalse(BuiltInRegistries.BLOCK.containsKey(id));
        assertTrue(BlockDefinitionLoader.loadedBlocks("wover_test").isEmpty());

        ConditionEnvironment.use(ConditionEnvironment.only(Set.of("create"), false));
        var refused = assertThrows(IllegalStateException.class, () -> BlockDefinitionLoader.load(List.of(source), List.of()));
        assertTrue(refused.getMessage().startsWith("Cannot load the definition of wover_test:create_bricks"), refused.getMessage());
    }
}
