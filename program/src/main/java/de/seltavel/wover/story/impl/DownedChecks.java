package de.seltavel.wover.story.impl;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.ContentRef;
import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.impl.block.StoryAltarBlock;
import de.seltavel.wover.story.impl.form.CarriedForm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.ApiStatus;

/**
 * Checks authored downed definitions against the block registry.
 */
@ApiStatus.Internal
public final class DownedChecks {
    private DownedChecks() {}

    /**
     * Everything wrong with one downed definition: a carried form whose vessel block is not a
     * story vessel, and altars that are not story altar blocks. Unknown blocks and tags are
     * not reported.
     */
    public static List<String> problems(NpcDefinition.Downed downed) {
        List<String> problems = new ArrayList<>();
        // Only carried forms have their vessel checked; other form types add no problems.
        if (downed.form() instanceof CarriedForm carried) {
            Optional<Block> block = BuiltInRegistries.BLOCK.getOptional(carried.vessel());
            // A vessel id with no block is not reported; only a known block for which block() is
            // empty is.
            if (block.isPresent() && carried.block().isEmpty()) {
                problems.add("the vessel " + carried.vessel() + " is not a block of the kind wover:story/vessel");
            }
        }
        for (ContentRef<Block> altar : downed.altars()) {
            // Tag references name no single block, so they are not checked.
            if (altar.tag()) continue;
            Optional<Block> block = BuiltInRegistries.BLOCK.getOptional(altar.id());
            if (block.isPresent() && !(block.get() instanceof StoryAltarBlock)) {
                problems.add("the altar " + altar.id() + " is not a block of the kind wover:story/altar");
            }
        }
        return problems;
    }

    /**
     * Logs every problem of every NPC definition with a downed definition.
     *
     * @return the number of issues found
     */
    public static int logAll(RegistryAccess access) {
        int count = 0;
        // Throws if the NPC registry is absent from the access.
        for (Map.Entry<ResourceKey<NpcDefinition>, NpcDefinition> entry : access.lookupOrThrow(NpcRegistry.NPC_REGISTRY).entrySet()) {
            Optional<NpcDefinition.Downed> downed = entry.getValue().downed();
            if (downed.isEmpty()) continue;
            for (String problem : problems(downed.get())) {
                // One log line per problem, prefixed with the NPC id; the returned count equals
                // the lines logged.
                LibWoverStory.C.LOG.error(entry.getKey().identifier() + ": " + problem);
                count++;
            }
        }
        return count;
    }
}
