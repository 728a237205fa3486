package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.api.NpcStatus;
import de.seltavel.wover.story.api.StoryExtensions;
import de.seltavel.wover.story.api.StoryState;

import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;

import org.jetbrains.annotations.ApiStatus;

/**
 * Applies each NPC's <em>initial NPC-to-NPC relationships</em> from its definition:
 * every spawned NPC records how it feels about each NPC it has a baseline toward,
 * <em>once</em> — an existing relationship is never overwritten.
 *
 * <p>Every NPC is (re)checked every {@value #INTERVAL} server ticks, so an NPC that
 * spawns later still gets its baseline shortly after.
 */
@ApiStatus.Internal
public final class InitialRelations {
    /** How often (in server ticks) the baseline pass runs. */
    public static final int INTERVAL = 20;

    private InitialRelations() {
    }

    /** (Re)apply every NPC's initial relationships; cheap thanks to the guard in {@link #apply}. */
    public static void tick(MinecraftServer server) {
        // The pass runs on ticks divisible by 20, such as 0, 20 and 40.
        if (server.getTickCount() % INTERVAL != 0) return;

        applyAll(server);
    }

    /**
     * Apply each registered NPC's unset initial relationships. Only NPCs whose definition
     * actually authors NPC values are touched.
     *
     * @return how many baselines were newly set
     */
    public static int applyAll(MinecraftServer server) {
        // The definitions with their add-on relationship entries merged in.
        Map<ResourceKey<NpcDefinition>, NpcDefinition> registry = StoryExtensions.npcs(server.registryAccess());
        StoryState story = StoryState.get(server);

        int set = 0;
        for (Map.Entry<ResourceKey<NpcDefinition>, NpcDefinition> entry : registry.entrySet()) {
            // Definitions without NPC values are skipped before any random draw.
            if (entry.getValue().relationship().npcValues().isEmpty()) continue;

            set += apply(
                    entry.getValue(),
                    story.npc(entry.getKey()),
                    server.overworld().getRandom()
            );
        }
        return set;
    }

    /**
     * Apply one NPC's initial relationships: a baseline is drawn only for a character
     * this NPC has no relationship with yet, and nothing is set while the NPC is
     * still unspawned.
     *
     * @return how many were newly set
     */
    public static int apply(NpcDefinition definition, NpcState state, RandomSource random) {
        // An unspawned NPC is left unset, so its baseline is drawn on the first pass after it
        // spawns.
        if (state.status() == NpcStatus.UNSPAWNED) return 0;

        int set = 0;
        for (ResourceKey<NpcDefinition> other : definition
                .relationship()
                .npcValues()
                .keySet()) {
            // An existing value, whatever set it, is never overwritten. This keeps repeated passes
            // from changing anything.
            if (state.npcRelationship(other.identifier()).isPresent()) continue;

            OptionalInt value = definition
                    .relationship()
                    .initialNpc(other, random);
            // If nothing is drawn, the relationship stays unset and is drawn again on the next
            // pass.
            if (value.isEmpty()) continue;

            state.setNpcRelationship(other.identifier(), value.getAsInt());
            set++;
        }
        return set;
    }

    /**
     * The initial relationship {@code definition} authors toward {@code other}, drawn with
     * the overworld's random source. Empty when no initial baseline is authored.
     */
    public static Optional<Integer> initial(
            NpcDefinition definition,
            ResourceKey<NpcDefinition> other,
            MinecraftServer server
    ) {
        // Draws afresh on every call and neither reads nor writes any NPC state.
        OptionalInt value = definition
                .relationship()
                .initialNpc(other, server.overworld().getRandom());
        return value.isPresent() ? Optional.of(value.getAsInt()) : Optional.empty();
    }
}
