/*
 * Registers the common startup of the wover_story mod with NeoForge. This is the counterpart to
 * the client-only class sharing its mod id.
 */
package de.seltavel.wover.entrypoint.neoforge;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.entrypoint.LibWoverStoryBlocks;
import de.seltavel.wover.entrypoint.StoryDatapackRegistryEntrypoint;
import de.seltavel.wunderlib.loader.impl.NeoForgeEntrypoints;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

@Mod("wover_story")
public final class LibWoverStoryNeoForge {

    /**
     * The chain sets LibWoverStory as the main entrypoint and attaches two keyed factories:
     * LibWoverStoryBlocks under "wunder.blocks" first, then StoryDatapackRegistryEntrypoint under
     * "wunder.datapack.registry".
     */
    public LibWoverStoryNeoForge(ModContainer mod) {
        NeoForgeEntrypoints
                .of(mod)
                .main(
                        LibWoverStory::new
                )
                .entrypoint(
                        "wunder.blocks",
                        LibWoverStoryBlocks::new
                )
                .entrypoint(
                        "wunder.datapack.registry",
                        StoryDatapackRegistryEntrypoint::new
                );
    }

}
