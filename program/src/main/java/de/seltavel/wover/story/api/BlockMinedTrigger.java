/*
 * Advancement trigger that fires when a player breaks a block. Callers pass the player, position
 * and state to trigger, which hands each listening instance to matches. The base trigger class
 * also tests the instance's optional player condition. Instances are read from advancement JSON
 * through CODEC, and minedBlock builds a criterion through the registered StoryCriteria trigger.
 */
package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.advancements.triggers.Criterion;
import net.minecraft.advancements.triggers.SimpleCriterionTrigger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.registries.codec.RegistryCodecs;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/**
 * Fires for each block a player breaks; advancements can filter by the blocks, including loot
 * conditions on the player.
 */
public class BlockMinedTrigger extends SimpleCriterionTrigger<BlockMinedTrigger.TriggerInstance> {

    @Override
    public Codec<TriggerInstance> codec() {
        return TriggerInstance.CODEC;
    }

    /**
     * The position is not read; only the block state decides whether an instance matches.
     */
    public void trigger(ServerPlayer player, BlockPos pos, BlockState state) {
        trigger(player, instance -> instance.matches(state));
    }

    public record TriggerInstance(
        Optional<Holder<LootItemCondition>> player,
        Optional<HolderSet<Block>> blocks
    ) implements SimpleCriterionTrigger.SimpleInstance {
        /**
         * Both fields are optional; an instance without blocks matches every mined block.
         */
        public static final Codec<TriggerInstance> CODEC = RecordCodecBuilder.create(i -> i.group(
            LootItemCondition.CODEC.optionalFieldOf("player").forGetter(TriggerInstance::player),
            RegistryCodecs.holderSet(Registries.BLOCK).optionalFieldOf("blocks").forGetter(TriggerInstance::blocks)
        ).apply(i, TriggerInstance::new));

        /**
         * The player condition is left empty, so any player who breaks a block in the set counts.
         */
        public static Criterion<TriggerInstance> minedBlock(HolderSet<Block> blocks) {
            return StoryCriteria.BLOCK_MINED.createCriterion(new TriggerInstance(Optional.empty(), Optional.of(blocks)));
        }

        public boolean matches(BlockState state) {
            // With no set, every block matches, so an instance without a "blocks" field fires for
            // stone and dirt alike. Otherwise the state's block must be in the set, which may be a
            // tag.
            return blocks.isEmpty() || state.is(blocks.get());
        }
    }
}
