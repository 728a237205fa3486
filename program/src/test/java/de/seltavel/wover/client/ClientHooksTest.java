/*
 * Runs client-side checks against the shared client from ClientRun. They cover block and item
 * tints from a tint trait and from the water tinter, chest sprites for a classified chest, and the
 * pack-refusal screen on creating and on opening a world. The last test fills a sign from a text
 * pool with a structure processor. Blocks come from the blocktest namespace of the test content,
 * and buttons are clicked by matching their label. Tests that place blocks write to the server's
 * overworld and read back through client.level, so they need the client to have joined that world.
 */
package de.seltavel.wover.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.Blaze3D;

import de.seltavel.wover.block.impl.client.screen.WorldPackScreen;
import de.seltavel.wover.block.impl.packs.WoverPacks;
import de.seltavel.wover.core.api.text.TextPools;
import de.seltavel.wover.structure.api.processors.SignTextProcessor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSources;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.resources.model.sprite.SpriteId;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityTypes;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.entity.SignTextSlot;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** What the game client asks of the program's client hooks: tints, chest textures, world opening, text pools (the world preset editor: WorldPresetEditorTest). */
@Tag("client-side")
class ClientHooksTest {
    /**
     * Looks up a block of the test content by its path in the blocktest namespace;
     * WorldPresetEditorTest does not use it, but the other tests here do.
     */
    static Block block(String path) {
        return BuiltInRegistries.BLOCK.getValue(Identifier.fromNamespaceAndPath("blocktest", path));
    }

    @Test
    void aTintTraitTintsItsBlockAndItsItem() {
        Minecraft client = ClientRun.client();
        BlockState violet = block("violet_stone").defaultBlockState();
        assertEquals(0xFF660093, client.getBlockColors().getColor(violet, BlockPos.ZERO, 0));
        assertEquals(0xFF660093, client.getItemModelResolver().tintColor(new ItemStack(violet.getBlock()), 0));
        // A block without a tint trait gets -1 from the block colours, which is how the first
        // check is told apart from an untinted block.
        assertEquals(-1, client.getBlockColors().getColor(block("ash_planks").defaultBlockState(), BlockPos.ZERO, 0));
    }

    @Test
    void aBlockTintedByTheWaterTinterTakesTheWaterTint() {
        // the sets module's client entry point registers the tinter wover:water, which the test content's brine names
        Minecraft client = ClientRun.client();
        assertEquals(BlockTintSources.WATER, client.getBlockColors().getColor(block("brine").defaultBlockState(), BlockPos.ZERO, 0));
    }

    @Test
    void aClassifiedChestIsDrawnWithItsOwnChestTextures() {
        ClientRun.client();
        ServerLevel level = ClientRun.server.overworld();
        BlockPos at = new BlockPos(60, 64, 60);
        // The chest is placed on the server level, but the block entity is read from the client's
        // level, so the assertion depends on the placement having reached the client.
        level.setBlockAndUpdate(at, block("ash_chest").defaultBlockState());
        // as the chest renderer picks the sprite of each chest's block entity
        assertEquals(new SpriteId(Sheets.CHEST_SHEET, Identifier.parse("blocktest:entity/chest/ash_chest_left")),
                Sheets.chooseMaterial(ClientRun.client.level.getBlockEntity(at), ChestType.LEFT, false));
        // A plain vanilla chest entity, created without a level, still gets the normal chest
        // sprite, so the classified textures do not spill over onto other chests.
        assertEquals(new SpriteId(Sheets.CHEST_SHEET, Identifier.parse("minecraft:entity/chest/normal")),
                Sheets.chooseMaterial(BlockEntityTypes.CHEST.create(at, Blocks.CHEST.defaultBlockState()), ChestType.SINGLE, false));
    }

    @Test
    void aWorldWhosePackDefinesUnregisteredBlocksShowsWhichAndGoesBack() throws Exception {
        Minecraft client = ClientRun.client();
        // A fresh temporary saves directory keeps the refused world apart from other runs; the
        // storage is given src/test/resources/world-pack as its pack folder.
        Path saves = Files.createTempDirectory("wover-saves");
        var flows = new WorldOpenFlows(client, new LevelStorageSource(saves, List.of(Path.of("src/test/resources/world-pack"))));
        Screen parent = new Screen(Component.literal("Create")) {
        };
        // The dimensions function returns an empty WorldDimensions because only the pack check
        // matters here. Creation is expected to show WorldPackScreen instead of a world, with
        // parent as the screen Back must return to.
        flows.createFreshLevel("refused", null, null, registries -> new WorldDimensions(Map.of()), parent);
        assertInstanceOf(WorldPackScreen.class, client.gui.screen());
        List<String> texts = client.renderFrame(0, 0).texts.stream().map(t -> t.text()).toList();
        assertTrue(texts.contains("This World's Packs Cannot Load"), texts.toString());
        click(client, "Open Folder");
        assertTrue(Blaze3D.OPENED.contains(WoverPacks.folder().toAbsolutePath().normalize()));
        click(client, "Back");
        assertEquals(parent, client.gui.screen());

        AtomicInteger cancelled = new AtomicInteger();
        // Opening the world by name goes through the check again; this time Back is expected to
        // run the cancel callback exactly once instead of showing a parent screen.
        flows.openWorld("refused", cancelled::incrementAndGet);
        click(client, "Back");
        assertEquals(1, cancelled.get());
    }

    @Test
    void aSignThatTheProcessorFillsFromAPoolReadsOneEntryOfIt() {
        Minecraft client = ClientRun.client();
        ServerLevel level = ClientRun.server.overworld();
        BlockPos src = new BlockPos(70, 100, 70);
        BlockPos at = src.offset(4, 0, 0);
        level.setBlockAndUpdate(src, Blocks.OAK_SIGN.defaultBlockState());
        // Four lines make up the sign's whole front; only the first carries the placeholder
        // {wover:greeting}, and the same list serves as the filtered lines.
        List<Component> lines = List.of(Component.literal("{wover:greeting}"), Component.empty(), Component.empty(), Component.empty());
        ((SignBlockEntity) level.getBlockEntity(src)).setText(new SignText(lines, lines, net.minecraft.world.item.DyeColor.BLACK, false), SignTextSlot.FRONT);
        StructureTemplate template = new StructureTemplate();
        // The template captures just the 1x1x1 sign at src, ignoring air, and is then placed four
        // blocks along x at the position at.
        template.fillFromWorld(level, src, new Vec3i(1, 1, 1), false, List.of(Blocks.AIR));
        StructurePlaceSettings settings = new StructurePlaceSettings();
        // The processor's entry named greeting fills the front side from the unrolled pool under
        // the language key blocktest.sign.greeting.
        settings.addProcessor(SignTextProcessor.of(SignTextProcessor.Entry.builder("greeting").front(TextPools.unrolled("blocktest.sign.greeting")).build()));
        // Seed 1 makes the placement repeatable, and Block.UPDATE_CLIENTS sends the change on so
        // that the client's level receives the new sign.
        assertTrue(template.placeInWorld(level, at, at, settings, RandomSource.create(1), Block.UPDATE_CLIENTS));

        String shown = ((SignBlockEntity) client.level.getBlockEntity(at)).getFrontText().getMessage(0, false).getString();
        // The exact entry depends on the roll, so any of the pool's three texts passes; the shown
        // text doubles as the failure message.
        assertTrue(List.of("Hello", "Welcome", "Good day").contains(shown), shown);
    }

    /**
     * Collects the current screen's Button children in child order; WorldPresetEditorTest imports
     * this helper as well.
     */
    static List<Button> buttons(Minecraft client) {
        return client.gui.screen().children().stream().filter(Button.class::isInstance).map(Button.class::cast).toList();
    }

    static void click(Minecraft client, String label) {
        // Matches the label exactly against the message text; if no button has it, an
        // AssertionError carrying the label reports which button was absent.
        Button button = buttons(client).stream().filter(b -> b.getMessage().getString().equals(label)).findFirst().orElseThrow(() -> new AssertionError(label));
        // Clicks one unit inside the button's top-left corner with mouse button 0, so the click
        // lands within the button's bounds.
        client.gui.screen().mouseClicked(new MouseButtonEvent(button.getX() + 1, button.getY() + 1, 0, 0), false);
    }
}
