/*
 * Loot condition that fetches one NPC's live state through ConditionSupport and tests its status,
 * decoded from data with a single "npc" key that names an entry in the NPC registry.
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
 * True when the given NPC has shown up at least once: any status other than
 * {@link NpcStatus#UNSPAWNED} matches.
 */
public record NpcAppearedCondition(ResourceKey<NpcDefinition> npc) implements LootItemCondition {

    /**
     * The "npc" field uses fieldOf rather than optionalFieldOf, so data without it fails to decode
     * instead of matching every NPC.
     */
    public static final MapCodec<NpcAppearedCondition> MAP_CODEC = RecordCodecBuilder.mapCodec(
            instance -> instance.group(
                    NpcRegistry.KEY_CODEC.fieldOf("npc").forGetter(NpcAppearedCondition::npc)
            ).apply(instance, NpcAppearedCondition::new)
    );

    public static LootItemCondition.Builder appeared(NpcKey npc) {
        // The lambda serves as the builder and captures only the registry key, creating a new
        // condition on each build call.
        return () -> new NpcAppearedCondition(npc.key());
    }

    @Override
    public MapCodec<NpcAppearedCondition> codec() {
        return MAP_CODEC;
    }

    @Override
    public boolean test(LootContext context) {
        // Because this tests inequality, every status other than UNSPAWNED passes.
        return ConditionSupport.state(context, npc).status() != NpcStatus.UNSPAWNED;
    }
}
