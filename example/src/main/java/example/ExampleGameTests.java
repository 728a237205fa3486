/*
 * Runs wover's verification sweeps as game tests over the content of the example_gametest
 * namespace, as the started server loaded it. Most tests gather a list of problems from one sweep,
 * pass it to GameTestAssertions.failIfAny under a title and then call succeed. The water test and
 * the optional-pack test check their own condition and throw the helper's assertion exception
 * instead. isPlant is the shared filter that both plant tests use to pick the sample's plants.
 */
package example;

import de.seltavel.wover.test.api.gametest.ClassificationCodecSweep;
import de.seltavel.wover.test.api.gametest.CraftingConflictSweep;
import de.seltavel.wover.test.api.gametest.DefinitionsLoadedSweep;
import de.seltavel.wover.test.api.gametest.EmittedDefinitions;
import de.seltavel.wover.test.api.gametest.FluidWashSweep;
import de.seltavel.wover.test.api.gametest.GameTestAssertions;
import de.seltavel.wover.test.api.gametest.RecipeCoverageSweep;
import de.seltavel.wover.test.api.gametest.StructureTemplateAudit;
import de.seltavel.wover.test.impl.OptionalPacks;
import de.seltavel.wover.block.api.classify.Plant;
import de.seltavel.wover.block.impl.classify.ClassifiedBlocks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.fabricmc.fabric.api.gametest.v1.GameTest;
import net.minecraft.class_4516;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * The sample mod's game tests ("fabric-gametest"): each runs one of wover's sweeps over the sample mod's game-test
 * content as the started server loaded it (its definition files and templates, and the data pack's recipes and tags).
 */
public final class ExampleGameTests {
    /** The namespace of the sample's game-test content (data/example_gametest/ and the game-test pack). */
    static final String NAMESPACE = "example_gametest";

    @GameTest
    public void classificationsRoundTrip(GameTestHelper helper) {
        // The ops come from the running level's registry access, so codecs that refer to loaded
        // registry entries can resolve; only the report's unexpected entries fail the test.
        var report = ClassificationCodecSweep.sweep(NAMESPACE, ClassificationCodecSweep.opsFor(helper.getLevel().registryAccess()));
        GameTestAssertions.failIfAny(helper, "Classification codecs", report.unexpected);
        helper.succeed();
    }

    @GameTest
    public void definitionsLoadAsTheirConditionsSay(GameTestHelper helper) {
        GameTestAssertions.failIfAny(helper, "Definition conditions", DefinitionsLoadedSweep.verify(NAMESPACE));
        helper.succeed();
    }

    @GameTest
    public void emittedDefinitionsAreCurrent(GameTestHelper helper) {
        // This is the same check ExampleDatagen runs at data generation, but here against the
        // registries the server loaded.
        var result = EmittedDefinitions.verify(NAMESPACE, ClassificationCodecSweep.opsFor(helper.getLevel().registryAccess()));
        GameTestAssertions.failIfAny(helper, "Emitted definitions", result.problems());
        helper.succeed();
    }

    @GameTest
    public void craftingRecipesAreReachable(GameTestHelper helper) {
        GameTestAssertions.failIfAny(helper, "Crafting conflicts", CraftingConflictSweep.findConflicts(helper, NAMESPACE));
        helper.succeed();
    }

    @GameTest
    public void everyItemHasARecipe(GameTestHelper helper) {
        GameTestAssertions.failIfAny(helper, "Recipe coverage", RecipeCoverageSweep.findItemsMissingARecipe(class_4516.of(helper), NAMESPACE));
        helper.succeed();
    }

    @GameTest
    public void plantsAreTaggedByTheirShape(GameTestHelper helper) {
        // Only blocks whose authored classification has a plant kind are checked against the
        // washed-away tag.
        List<Block> plants = FluidWashSweep.plantsIn(NAMESPACE, ExampleGameTests::isPlant);
        GameTestAssertions.failIfAny(helper, "Washed away by fluids", FluidWashSweep.findTagMismatches(helper, plants));
        helper.succeed();
    }

    /**
     * The tick limit bounds how long the placed water has to wash the plants away.
     */
    @GameTest(maxTicks = 40)
    public void waterWashesTaggedPlantsAway(GameTestHelper helper) {
        // Only plants already in the washed-away tag are placed, so every one of them is expected
        // to be washed away.
        List<Block> plants = FluidWashSweep.plantsIn(NAMESPACE, block -> isPlant(block)
                && block.defaultBlockState().is(BlockTags.WASHED_AWAY_BY_FLUIDS));
        // Grass block is the only soil offered, and the plants that cannot be placed on it come
        // back as skipped.
        List<Block> skipped = FluidWashSweep.washEach(helper, Blocks.WATER, plants, List.of(Blocks.GRASS_BLOCK));
        // An empty plant list would pass without anything being washed, so it fails just as a
        // skipped plant does.
        if (plants.isEmpty() || !skipped.isEmpty()) {
            throw helper.assertionException(Component.literal("plants " + plants + ", of which grow on no soil given: " + skipped));
        }
    }

    @GameTest
    public void templatesAreCurrent(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        List<Identifier> templates = StructureTemplateAudit.shippedTemplates(level, NAMESPACE);
        // The data-version check runs once over the whole list, while the remaining checks run per
        // template; all their messages collect in one list.
        List<String> problems = new ArrayList<>(StructureTemplateAudit.outdatedDataVersions(level, templates));
        for (Identifier template : templates) {
            problems.addAll(StructureTemplateAudit.blocksLoadingAsAir(level, template));
            problems.addAll(StructureTemplateAudit.mismatchedBlockEntityIds(level, template));
            String vanilla = StructureTemplateAudit.loadsLikeVanilla(level, template);
            // loadsLikeVanilla returns null when it has nothing to report, so only a message is
            // added.
            if (vanilla != null) problems.add(vanilla);
        }
        GameTestAssertions.failIfAny(helper, "Structure templates", problems);
        helper.succeed();
    }

    @GameTest
    public void optionalPacksOfMissingModsAreLeftOut(GameTestHelper helper) {
        Collection<String> packs = helper.getLevel().getServer().getPackRepository().getAvailableIds();
        Collection<String> wanted = OptionalPacks.withoutPacksOfMissingMods(packs);
        // The check passes only when exactly one pack is dropped and it is the file pack named by
        // ExampleMod.COOKERY_RECIPES; for example, five available packs must leave four wanted
        // ones, none of them that pack.
        if (wanted.contains("file/" + ExampleMod.COOKERY_RECIPES) || wanted.size() != packs.size() - 1) {
            throw helper.assertionException(Component.literal("the packs to enable are " + wanted + " of " + packs));
        }
        helper.succeed();
    }

    /** The sample mod's plants: its blocks of a plant kind. */
    static boolean isPlant(Block block) {
        // A block without an authored classification is not a plant, and the category is compared
        // by identity.
        return ClassifiedBlocks.authored(block).map(c -> c.kind.category == Plant.CATEGORY).orElse(false);
    }
}
