/*
 * Gates loot on where the context's player stands relative to an NPC's shrine. The codec reads the
 * NPC key and an optional altar radius. test resolves the player, checks that the chunk at its
 * position is loaded, looks the NPC up in the level's NPC registry and takes its downed value. The
 * player passes when Shrines places it inside the shrine bounds or finds an altar within radius. A
 * missing player, an unloaded chunk, an unknown NPC or an empty downed value each yield false.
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/**
 * True when the loot context's {@code player} is in the NPC's shrine: inside
 * the shrine bounds (see {@link Shrines#inShrine}), or within {@code radius}
 * of one of its shrine altars.
 */
public record InShrineCondition(ResourceKey<NpcDefinition> npc, int radius) implements LootItemCondition {
    /** Altar range used when a spec doesn't set {@code radius}. */
    public static final int DEFAULT_RADIUS = 16;

    /**
     * Radius decodes only in the range 1 to 128. An omitted radius becomes DEFAULT_RADIUS (16),
     * and a spec with radius 200 fails to decode.
     */
    public static final MapCodec<InShrineCondition> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            NpcRegistry.KEY_CODEC.fieldOf("npc").forGetter(InShrineCondition::npc),
            Codec.intRange(1, 128).optionalFieldOf("radius", DEFAULT_RADIUS).forGetter(InShrineCondition::radius)
    ).apply(i, InShrineCondition::new));

    public static LootItemCondition.Builder inShrine(NpcKey npc) {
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
    public boolean test(LootContext ctx) {
        ServerPlayer player = ConditionSupport.player(ctx);
        if (player == null) return false;
        ServerLevel level = player.level();
        // Returns false before any registry or shrine lookup when the player's own chunk isn't
        // loaded.
        if (!level.hasChunkAt(player.blockPosition())) return false;
        return level.registryAccess().lookupOrThrow(NpcRegistry.NPC_REGISTRY)
                .getOptional(npc)
                .flatMap(NpcDefinition::downed)
                .filter(downed -> Shrines.inShrine(level, player.blockPosition(), downed)
                        || Shrines.altarsByPoi(level, player.blockPosition(), downed, radius)
                                .findAny().isPresent())
                .isPresent();
    }
}
