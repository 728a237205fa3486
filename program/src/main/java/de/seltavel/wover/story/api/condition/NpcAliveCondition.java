/*
 * Gates loot on whether an NPC's status is ALIVE. It reads the state through ConditionSupport and
 * behaves like NpcStatusCondition with the status fixed to ALIVE. Its codec holds only the NPC
 * key, and because no player is read it declares no context params.
 */
package de.seltavel.wover.story.api.condition;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcKey;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.NpcStatus;
import de.seltavel.wover.story.impl.ConditionSupport;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/**
 * True when the named NPC is {@link NpcStatus#ALIVE}.
 */
public record NpcAliveCondition(ResourceKey<NpcDefinition> npc) implements LootItemCondition {
    public static final MapCodec<NpcAliveCondition> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            NpcRegistry.KEY_CODEC.fieldOf("npc").forGetter(NpcAliveCondition::npc)
    ).apply(i, NpcAliveCondition::new));

    public static LootItemCondition.Builder alive(NpcKey npc) {
        return () -> new NpcAliveCondition(npc.key());
    }

    @Override
    public MapCodec<NpcAliveCondition> codec() {
        return MAP_CODEC;
    }

    @Override
    public boolean test(LootContext ctx) {
        // Compared by identity, so only the ALIVE constant passes and every other status yields
        // false.
        return ConditionSupport.state(ctx, npc).status() == NpcStatus.ALIVE;
    }
}
