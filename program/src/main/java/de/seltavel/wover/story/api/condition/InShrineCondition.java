/*
 * Loot condition that checks a player's position against one NPC's downed shrine data from the NPC
 * datapack registry. It first tests the shrine itself through Shrines.inShrine, then looks for
 * altars around the player within radius. The radius decodes in 1..128 and defaults to 16.
 */
package de.seltavel.wover.story.api.condition;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcKey;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.impl.ConditionSupport;
import de.seltavel.wover.story.impl.Shrines;

import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/** True while the player, in a loaded chunk, stands in the named NPC's
 * downed shrine or within {@code radius} of one of its altars. */
public record InShrineCondition(ResourceKey<NpcDefinition> npc, int radius) implements LootItemCondition {
    /** The altar search radius used when none is given. */
    public static final int DEFAULT_RADIUS = 16;

    public static final MapCodec<InShrineCondition> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            NpcRegistry.KEY_CODEC.fieldOf("npc").forGetter(InShrineCondition::npc),
            Codec.intRange(1, 128).optionalFieldOf("radius", DEFAULT_RADIUS).forGetter(InShrineCondition::radius))
            .apply(i, InShrineCondition::new));

    public static LootItemCondition.Builder inShrine(NpcKey npc) {
        // The builder always uses the default radius of 16; any other radius has to come from the
        // datapack field.
        return () -> new InShrineCondition(npc.key(), DEFAULT_RADIUS);
    }

    @Override
    public MapCodec<InShrineCondition> codec() {
        return MAP_CODEC;
    }

    @Override
    public Set<ContextKey<?>> getReferencedContextParams() {
        return Set.of(LootContextParams.THIS_ENTITY);
    }

    @Override
    public boolean test(LootContext context) {
        var player = ConditionSupport.player(context);
        if (player == null) return false;
        var level = player.level();
        // Fails early when the player's chunk is not loaded, so neither lookup below runs on
        // unloaded terrain.
        if (!level.hasChunkAt(player.blockPosition())) return false;

        // An unknown NPC key and an NPC without downed data both leave this empty and make the
        // condition false.
        var found = level.registryAccess().lookupOrThrow(NpcRegistry.NPC_REGISTRY)
                .getOptional(npc).flatMap(NpcDefinition::downed);
        if (found.isEmpty()) return false;
        var downed = found.get();

        // The altar search runs only when the player is not inside the shrine, and findAny stops
        // at the first altar it finds.
        return Shrines.inShrine(level, player.blockPosition(), downed)
                || Shrines.altarsByPoi(level, player.blockPosition(), downed, radius).findAny().isPresent();
    }
}
