/*
 * Gates loot on whether the context's player downed an NPC. test takes the player from the context
 * and reads the NPC state. It hands that state, the player's UUID and the includeSuspected flag to
 * Blame.downedBy, which makes the judgement. The codec's include_suspected field defaults to
 * false, so omitting it passes false to Blame.downedBy.
 */
package de.seltavel.wover.story.api.condition;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcKey;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.impl.Blame;
import de.seltavel.wover.story.impl.ConditionSupport;

import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/**
 * True when the NPC was downed by the loot context's {@code player} (see
 * {@link Blame#downedBy}). Set {@code include_suspected} to also count
 * suspected downings.
 */
public record NpcDownedByCondition(ResourceKey<NpcDefinition> npc, boolean includeSuspected)
        implements LootItemCondition {
    public static final MapCodec<NpcDownedByCondition> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            NpcRegistry.KEY_CODEC.fieldOf("npc").forGetter(NpcDownedByCondition::npc),
            Codec.BOOL.optionalFieldOf("include_suspected", false).forGetter(NpcDownedByCondition::includeSuspected)
    ).apply(i, NpcDownedByCondition::new));

    public static LootItemCondition.Builder downedBy(NpcKey npc, boolean includeSuspected) {
        return () -> new NpcDownedByCondition(npc.key(), includeSuspected);
    }

    @Override
    public MapCodec<NpcDownedByCondition> codec() {
        return MAP_CODEC;
    }

    @Override
    public Set<ContextKey<?>> getReferencedContextParams() {
        // THIS_ENTITY is declared because test takes the player from the context. Loot table
        // validation uses this set to check that the table's context supplies that entity.
        return Set.of(LootContextParams.THIS_ENTITY);
    }

    @Override
    public boolean test(LootContext ctx) {
        ServerPlayer player = ConditionSupport.player(ctx);
        // The && stops before the state lookup when there is no player, so a context without one
        // yields false.
        return player != null && Blame.downedBy(ConditionSupport.state(ctx, npc), player.getUUID(), includeSuspected);
    }
}
