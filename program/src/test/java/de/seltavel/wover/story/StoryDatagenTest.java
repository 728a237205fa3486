/*
 * Runs data generation as the host's datagen mode does. The program's own run must reproduce the
 * shipped home beauty rules exactly. A test mod entry point then writes an NPC and a trade table,
 * which the game's registry loader reads back. The static flag dangling is read inside the NPC
 * provider's bootstrap when generate runs. The test sets it false for the good run and true for
 * the failing one. boot has to run first, because it sets the datagen property before the program
 * starts.
 */
package de.seltavel.wover.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.seltavel.wover.ProgramStart;
import de.seltavel.wover.datagen.api.PackBuilder;
import de.seltavel.wover.datagen.api.WoverDataGenEntryPoint;
import de.seltavel.wover.datagen.api.provider.WoverNpcProvider;
import de.seltavel.wover.datagen.api.provider.WoverTradeTableProvider;
import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcKeys;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.TradeTableRegistry;
import de.seltavel.wover.story.api.ScreenKeys;
import de.seltavel.wover.story.api.TradeTable;
import de.seltavel.wover.story.api.TradeTableKeys;
import de.seltavel.wunderlib.core.api.ModCore;
import de.seltavel.wunderlib.loader.impl.WunderlibInitializer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator;
import net.fabricmc.fabric.impl.datagen.FabricDataGenHelper;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.RegistrySetBuilder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The story's data generation, run as the host's datagen mode runs it. */
class StoryDatagenTest {
    /**
     * Mod core for the tale namespace. TALE.id("miller") gives the same identifier as tale:miller,
     * as the last assertion shows.
     */
    static final ModCore TALE = ModCore.create("tale");
    /** Set by the second run: the miller's introduction names a screen that nobody writes. */
    static boolean dangling;
    /**
     * Stays true after the first generate call in this JVM, so later calls skip the tale
     * bootstraps.
     */
    static boolean bootstrapsAdded;

    @BeforeAll
    static void boot() {
        // Set before the boot, so the program starts in datagen mode.
        System.setProperty("fabric-api.datagen", "true");
        ProgramStart.boot(EnvType.SERVER, Path.of("target/story-datagen"));
    }

    @Test
    void theProgramsDatagenWritesTheShippedHomeBeautyRules(@TempDir Path out) throws IOException {
        // run returns the names of the providers that ran. The beauty provider is found by a
        // case-insensitive part of its name.
        List<String> ran = FabricDataGenHelper.run(out);
        assertTrue(ran.stream().anyMatch(name -> name.toLowerCase().contains("beauty")), ran.toString());
        Path written = out.resolve("data/wover/wover/home_beauty/default.json");
        try (InputStream shipped = StoryDatagenTest.class.getResourceAsStream("/data/wover/wover/home_beauty/default.json")) {
            // Compares parsed JSON, not text, so whitespace and the order of object keys do not
            // matter. Gson object equality compares members as a map.
            assertEquals(JsonParser.parseString(new String(shipped.readAllBytes(), StandardCharsets.UTF_8)),
                    JsonParser.parseString(Files.readString(written)));
        }
    }

    /** A mod's data generation: an NPC and its trade table in code. */
    static final class TaleDatagen extends WoverDataGenEntryPoint {
        @Override
        protected ModCore modCore() {
            // The providers receive this core, so everything they write lands under data/tale.
            return TALE;
        }

        @Override
        protected void onInitializeProviders(PackBuilder pack) {
            pack.addRegistryProvider(core -> new WoverNpcProvider(core, "Tale NPCs") {
                @Override
                protected void bootstrap(BootstrapContext<NpcDefinition> ctx) {
                    var miller = NpcKeys.npc(TALE, "miller").bootstrap(ctx)
                            .appearance(TALE.id("npc/miller"), TALE.id("textures/npc/miller.png"))
                            .trades(TradeTableKeys.table(TALE, "mill_goods"));
                    // No provider writes any screen, so this reference can never resolve. It is
                    // added only in the dangling run.
                    if (dangling) miller.introduction(ScreenKeys.screen(TALE, "nowhere"));
                    miller.register();
                }
            });
            // The table the miller's trades point to. Offer.of gives a cost of 3 sticks and a
            // result of 1 book; the JSON writes the cost under buy.
            pack.addRegistryProvider(core -> new WoverTradeTableProvider(core, "Tale trades") {
                @Override
                protected void bootstrap(BootstrapContext<TradeTable> ctx) {
                    TradeTableKeys.table(TALE, "mill_goods").bootstrap(ctx)
                            .offer(TradeTable.Offer.of(Items.STICK, 3, Items.BOOK, 1)).register();
                }
            });
        }
    }

    /**
     * Builds the registry set from the tale bootstraps (first call only) and from
     * WunderlibInitializer. It builds it over the built-in registries, so item and other built-in
     * references resolve. It then hands the result to a generator for the tale mod, registers the
     * tale providers and runs them. Returns the names of the providers that ran.
     */
    static List<String> generate(Path out) {
        TaleDatagen tale = new TaleDatagen();
        RegistrySetBuilder builder = new RegistrySetBuilder();
        // the providers' bootstraps join their registries once, as in one datagen run
        if (!bootstrapsAdded) tale.buildRegistry(builder);
        bootstrapsAdded = true;
        new WunderlibInitializer().buildRegistry(builder);
        HolderLookup.Provider registries = builder.build(RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY));
        FabricDataGenerator generator = new FabricDataGenerator("tale", out, CompletableFuture.completedFuture(registries));
        tale.onInitializeDataGenerator(generator);
        return generator.run();
    }

    @Test
    void aModsNpcAndTradesAreWrittenAndLoadedBackAndADanglingScreenFailsTheRun(@TempDir Path out) throws IOException {
        // Reset first: the flag is static and would keep a value set earlier.
        dangling = false;
        List<String> ran = generate(out.resolve("good"));
        assertTrue(ran.containsAll(List.of("Tale NPCs", "Tale trades")), ran.toString());
        JsonObject miller = JsonParser.parseString(Files.readString(out.resolve("good/data/tale/wover/npc/miller.json"))).getAsJsonObject();
        assertEquals("tale:mill_goods", miller.getAsJsonArray("trades").get(0).getAsJsonObject().get("table").getAsString(), miller.toString());
        // The good run never sets an introduction, so none is written.
        assertFalse(miller.has("introduction"));
        JsonObject table = JsonParser.parseString(Files.readString(out.resolve("good/data/tale/wover/trade_table/mill_goods.json"))).getAsJsonObject();
        assertEquals("minecraft:stick", table.getAsJsonArray("offers").get(0).getAsJsonObject()
                .getAsJsonObject("buy").get("id").getAsString());

        // the game's registry loading reads the written files back (a server started in this datagen run would also read the
        // class path's test content, whose items only a normal start registers)
        RegistryAccess registries = RegistryDataLoader.load(new MultiPackResourceManager(PackType.SERVER_DATA,
                List.of(new PathPackResources("file/good", out.resolve("good")))), RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY));
        // Reads back through the NPC registry, which shows that the written file parses with the
        // same codec the server uses.
        NpcDefinition loaded = registries.lookupOrThrow(NpcRegistry.NPC_REGISTRY).getValue(TALE.id("miller"));
        assertEquals(TALE.id("mill_goods"), loaded.trades().getFirst().table().identifier());
        assertEquals(Items.BOOK, registries.lookupOrThrow(TradeTableRegistry.TRADE_TABLE_REGISTRY)
                .getValue(TALE.id("mill_goods")).offers().getFirst().result().item());

        dangling = true;
        // The run fails somewhere inside the generator. The exception thrown may wrap the
        // validation error, so the loop below walks the cause chain. It stops at the first
        // IllegalStateException, or at the last cause if there is none.
        Exception failure = assertThrows(Exception.class, () -> generate(out.resolve("dangling")));
        Throwable cause = failure;
        while (!(cause instanceof IllegalStateException) && cause.getCause() != null) cause = cause.getCause();
        // The message gives the number of problems in parentheses. Each problem follows on its own
        // line, indented two spaces, in the same form StoryValidation reports.
        assertEquals("The story data refers to content that does not exist (1):\n"
                + "  data/tale/wover/npc/miller.json: introduction refers to the screen tale:nowhere, which does not exist",
                cause.getMessage());
        // The failed validation stops the NPC file from being written at all.
        assertFalse(Files.exists(out.resolve("dangling/data/tale/wover/npc/miller.json")));
        assertEquals(Identifier.fromNamespaceAndPath("tale", "miller"), TALE.id("miller"));
    }
}
