/*
 * Gates loot on whether the context's player may hurt an NPC right now. test takes the player,
 * reads the NPC state, and asks isHurtAllowed with the player's UUID and the current game time. A
 * missing player yields false without any state lookup.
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

/**
 * True when the named NPC may currently be hurt by the loot context's
 * {@code player} (see {@code NpcState#isHurtAllowed}), judged at the
 * overworld's game time.
 */
public record NpcHurtAllowedCondition(ResourceKey<NpcDefinition> npc) implements LootItemCondition {
    public static final MapCodec<NpcHurtAllowedCondition> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            NpcRegistry.KEY_CODEC.fieldOf("npc").forGetter(NpcHurtAllowedCondition::npc)
    ).apply(i, NpcHurtAllowedCondition::new));

    public static LootItemCondition.Builder allowed(NpcKey npc) {
        return () -> new NpcHurtAllowedCondition(npc.key());
    }

    @Override
    public MapCodec<NpcHurtAllowedCondition> codec() {
        return MAP_CODEC;
    }

    @Override
    public Set<ContextKey<?>> getReferencedContextParams() {
        // Declared so loot table validation knows that this condition reads the player entity from
        // the context.
        return Set.of(LootContextParams.THIS_ENTITY);
    }

    @Override
    public boolean test(LootContext ctx) {
        ServerPlayer player = ConditionSupport.player(ctx);
        return player != null
                && ConditionSupport.state(ctx, npc).isHurtAllowed(
                        player.getUUID(),
                        ctx.getLevel().getServer().overworld().getGameTime());
    }
}
