/*
 * Gates loot on whether the context's player has met an NPC. test takes the player from the
 * context and asks the NPC state's hasMet with the player's UUID. The codec holds only the NPC
 * key.
 */
package de.seltavel.wover.story.api.condition;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcKey;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.impl.ConditionSupport;

import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/** True when the named NPC has been met by the loot context's {@code player}. */
public record NpcMetCondition(ResourceKey<NpcDefinition> npc) implements LootItemCondition {
    public static final MapCodec<NpcMetCondition> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            NpcRegistry.KEY_CODEC.fieldOf("npc").forGetter(NpcMetCondition::npc)
    ).apply(i, NpcMetCondition::new));

    public static LootItemCondition.Builder met(NpcKey npc) {
        return () -> new NpcMetCondition(npc.key());
    }

    @Override
    public MapCodec<NpcMetCondition> codec() {
        return MAP_CODEC;
    }

    @Override
    public Set<ContextKey<?>> getReferencedContextParams() {
        // Declared so loot table validation knows that this condition reads the player entity.
        return Set.of(LootContextParams.THIS_ENTITY);
    }

    @Override
    public boolean test(LootContext ctx) {
        ServerPlayer player = ConditionSupport.player(ctx);
        // A missing player short-circuits to false before the state is read.
        return player != null && ConditionSupport.state(ctx, npc).hasMet(player.getUUID());
    }
}
