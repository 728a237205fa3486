/*
 * Checks that a subscriber to TagManager.BLOCKS' bootstrap event adds its entries when TagLoader
 * reads block tags. The subscription must be made before the load. Because the resource manager
 * has no packs, the only entries present come from the subscriber.
 */
package de.seltavel.wunderlib.tag.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.seltavel.wunderlib.core.api.ModCore;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class TagManagerTest {
    @Test
    void aBootstrapSubscriberAddsItsEntriesWhenTheTagFilesAreRead() {
        TagKey<Block> tag = TagManager.BLOCKS.makeTag(ModCore.create("wunderlib_test"), "bootstrapped");
        TagManager.BLOCKS.bootstrapEvent().subscribe(context -> context.add(tag, Blocks.STONE));

        var entries = TagLoader.load(new MultiPackResourceManager(PackType.SERVER_DATA, List.of()), Registries.BLOCK);

        // Exactly one entry is expected, so a second delivery of the bootstrap event during the
        // load would fail the test.
        assertEquals(List.of("minecraft:stone"),
                entries.get(tag.location()).stream().map(e -> e.entry().getId().toString()).toList());
    }
}
