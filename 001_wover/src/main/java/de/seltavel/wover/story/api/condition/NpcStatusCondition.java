/*
 * Gates loot on an NPC's current status. The codec requires both the NPC key and the status. test
 * reads the NPC's state through ConditionSupport and compares its status with ==. No player is
 * read, so the class does not override getReferencedContextParams.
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
 * True when the named NPC is currently in the given {@link NpcStatus}.
 */
public record NpcStatusCondition(ResourceKey<NpcDefinition> npc, NpcStatus status) implements LootItemCondition {
    public static final MapCodec<NpcStatusCondition> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            NpcRegistry.KEY_CODEC.fieldOf("npc").forGetter(NpcStatusCondition::npc),
            NpcStatus.CODEC.fieldOf("status").forGetter(NpcStatusCondition::status)
    ).apply(i, NpcStatusCondition::new));

    /**
     * Each built condition takes the registry key wrapped by the given NpcKey and pairs it with
     * the given status.
     */
    public static LootItemCondition.Builder status(NpcKey npc, NpcStatus status) {
        return () -> new NpcStatusCondition(npc.key(), status);
    }

    @Override
    public MapCodec<NpcStatusCondition> codec() {
        return MAP_CODEC;
    }

    @Override
    public boolean test(LootContext ctx) {
        // Identity comparison, so a state holding any other status value yields false.
        return ConditionSupport.state(ctx, npc).status() == status;
    }
}
