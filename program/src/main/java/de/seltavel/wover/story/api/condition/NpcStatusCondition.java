/*
 * Loot condition that passes when a named NPC's stored status equals a configured NpcStatus. Each
 * test fetches the NPC's state through ConditionSupport.state. MAP_CODEC reads the condition from
 * required "npc" and "status" fields, and status() builds the same condition from an NpcKey in
 * code.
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
 * Whether an NPC's state is in a given {@link NpcStatus} (for example
 * {@code UNSPAWNED}).
 */
public record NpcStatusCondition(ResourceKey<NpcDefinition> npc, NpcStatus status) implements LootItemCondition {
    public static final MapCodec<NpcStatusCondition> MAP_CODEC = RecordCodecBuilder.mapCodec(inst -> inst.group(
            NpcRegistry.KEY_CODEC.fieldOf("npc").forGetter(NpcStatusCondition::npc),
            NpcStatus.CODEC.fieldOf("status").forGetter(NpcStatusCondition::status)
    ).apply(inst, NpcStatusCondition::new));

    public static LootItemCondition.Builder status(NpcKey npc, NpcStatus status) {
        // The lambda defers construction, so npc.key() is read only when the builder's build() is
        // called.
        return () -> new NpcStatusCondition(npc.key(), status);
    }

    @Override
    public MapCodec<NpcStatusCondition> codec() {
        return MAP_CODEC;
    }

    @Override
    public boolean test(LootContext context) {
        // Enum constants compare exactly with ==, so a stored UNSPAWNED passes only a condition
        // configured with UNSPAWNED.
        return ConditionSupport.state(context, npc).status() == status;
    }
}
