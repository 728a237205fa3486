/*
 * Runs the game-test sweeps against a small test pack and compares their report lines word for
 * word. start() copies the pack's tree into the game directory under wover-packs/sweeptest, and
 * also passes the same folder as the world's data pack. It then builds one GameTestHelper at (0,
 * 100, 0) in the overworld, which every test shares with the server.
 */
package de.seltavel.wover.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.seltavel.wover.ProgramStart;
import de.seltavel.wover.test.api.gametest.CraftingConflictSweep;
import de.seltavel.wover.test.api.gametest.DefinitionsLoadedSweep;
import de.seltavel.wover.test.api.gametest.FluidWashSweep;
import de.seltavel.wover.test.api.gametest.RecipeCoverageSweep;
import de.seltavel.wover.test.api.gametest.StructureTemplateAudit;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.class_4516;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules the sweeps rest on, on the sweep pack: its plant is defined as a .wover pack in the game directory, its
 * recipes, template and tag are loaded as the world's data pack.
 */
class SweepRulesTest {
    /**
     * The path is relative, so the tests must run with the program folder as the working
     * directory.
     */
    static final Path PACK = Path.of("src/test/resources/sweep-pack");
    static MinecraftServer server;
    static GameTestHelper helper;

    @BeforeAll
    static void start() throws IOException {
        Path game = Files.createTempDirectory("wover-sweeps");
        // Files.walk visits each directory before its contents, so createDirectories always runs
        // before a file is copied into it.
        try (Stream<Path> files = Files.walk(PACK)) {
            for (Path file : files.toList()) {
                // relativize keeps the pack's folder layout under the target.
                Path target = game.resolve("wover-packs/sweeptest").resolve(PACK.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(target);
                else Files.copy(file, target);
            }
        }
        server = ProgramStart.server(game, game.resolve("world"), List.of(PACK));
        helper = new GameTestHelper(server.overworld(), new BlockPos(0, 100, 0));
    }

    static Block bluebell() {
        // The block is looked up by id because the pack defines it, not the code.
        return BuiltInRegistries.BLOCK.getValue(Identifier.fromNamespaceAndPath("sweeptest", "bluebell"));
    }

    @Test
    void aMirroredShapeConflictsTheSameResultDoesNotAndAnEmptyIngredientIsNeverCrafted() {
        // Only the mirrored recipe and the one with an empty ingredient are reported; a recipe
        // that merely shares a result is not.
        assertEquals(List.of(
                "sweeptest:b_mirrored (-> 1x minecraft:flower_pot) is never crafted: e.g. [minecraft:stick, _ / minecraft:stick, "
                        + "minecraft:stick] makes sweeptest:a_shape (-> 1x minecraft:book)",
                "sweeptest:e_nothing (-> ?) is never crafted: e.g. ? makes ?"
        ), CraftingConflictSweep.findConflicts(helper, "sweeptest"));
    }

    @Test
    void coverageChecksOnlyTheIncludedItems() {
        class_4516 intermediary = class_4516.of(helper);
        // Without a filter, bluebell is the one item in the namespace that has no recipe.
        assertEquals(List.of("sweeptest:bluebell"), RecipeCoverageSweep.findItemsMissingARecipe(intermediary, "sweeptest"));
        // The predicate leaves bluebell out, so nothing is missing.
        assertEquals(List.of(), RecipeCoverageSweep.findItemsMissingARecipe(intermediary, "sweeptest",
                item -> item.unwrap() != bluebell().asItem()));
    }

    @Test
    void theTagMustFollowTheShapeAndFluidsAreLeftAlone() {
        // Water is in the input but absent from the report, so fluids are not judged against the
        // tag.
        assertEquals(List.of("minecraft:sandstone has a collision shape but is in #minecraft:washed_away_by_fluids",
                        "sweeptest:bluebell has no collision shape but is not in #minecraft:washed_away_by_fluids"),
                FluidWashSweep.findTagMismatches(helper, List.of(Blocks.SANDSTONE, Blocks.WATER, bluebell())));
    }

    @Test
    void aPlantOnNoSoilIsSkippedAndOneWashHoldsAtMostItsSlots() {
        // The only soil offered is stone, so the plant cannot stand on it and comes back as the
        // one skipped plant.
        assertEquals(List.of(bluebell()), FluidWashSweep.washEach(helper, Blocks.WATER, List.of(bluebell()), List.of(Blocks.STONE)));
        var tooMany = Collections.nCopies(FluidWashSweep.CAPACITY + 1, bluebell());
        // One plant more than CAPACITY makes washEach fail before washing; the message names 72
        // slots.
        var thrown = assertThrows(GameTestAssertException.class, () -> FluidWashSweep.washEach(helper, Blocks.WATER, tooMany, List.of(Blocks.GRASS_BLOCK)));
        assertTrue(thrown.getMessage().startsWith("more plants than the 72 slots"), thrown.getMessage());
    }

    @Test
    void theAuditFindsUnknownBlocksMisplacedBlockEntitiesAndMissingFiles() {
        ServerLevel level = server.overworld();
        Identifier ghost = Identifier.fromNamespaceAndPath("sweeptest", "ghost");
        // The pack ships exactly one template, ghost.
        assertEquals(List.of(ghost), StructureTemplateAudit.shippedTemplates(level, "sweeptest"));
        assertEquals(List.of("sweeptest:ghost: palette entry sweeptest:gone loads as air"), StructureTemplateAudit.blocksLoadingAsAir(level, ghost));
        // only air itself is let through, not any name ending in "air"
        Identifier chair = Identifier.fromNamespaceAndPath("sweepfurniture", "chair");
        // This template's palette holds sweeptest:chair, which loads as air and is reported, so
        // only the id of air itself is exempt.
        assertEquals(List.of("sweepfurniture:chair: palette entry sweeptest:chair loads as air"), StructureTemplateAudit.blocksLoadingAsAir(level, chair));
        // A chest block entity stored on a stone block is reported, because stone has no block
        // entity.
        assertEquals(List.of("sweeptest:ghost: block entity minecraft:chest on minecraft:stone, which has no block entity"),
                StructureTemplateAudit.mismatchedBlockEntityIds(level, ghost));
        // a data pack's template is not among the mods' resources that StructureNBT reads
        assertEquals("sweeptest:ghost: StructureNBT could not read it", StructureTemplateAudit.loadsLikeVanilla(level, ghost));
        Identifier missing = Identifier.fromNamespaceAndPath("sweeptest", "missing");
        // A template that cannot be read is reported by name together with the missing resource
        // path.
        assertEquals(List.of("sweeptest:missing: cannot read (missing resource sweeptest:structure/missing.nbt)"),
                StructureTemplateAudit.outdatedDataVersions(level, List.of(missing)));
    }

    @Test
    void aNamespaceWithoutDefinitionFilesIsReported() {
        // A namespace with no definition files yields a single message naming it.
        assertEquals(List.of("no definition file found for nosuchmod"), DefinitionsLoadedSweep.verify("nosuchmod"));
    }
}
