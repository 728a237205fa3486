/*
 * Loot condition that asks whether the home for an NPC has been placed and how good it turned out,
 * by handing the server, the NPC id and optional rules to HomeRooms.check. The record's rules come
 * from the same JSON object as npc, outcome and exact, while the fluent Builder collects the same
 * settings from code. Rules that report isDefault are passed on as empty, so the check receives
 * rules only when isDefault is false. A player must be present in the context, although nothing
 * else in the check uses that player.
 */
package de.seltavel.wover.story.api.condition;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.BeautyRuleSetKey;
import de.seltavel.wover.story.api.HomeCheck;
import de.seltavel.wover.story.api.HomeOutcome;
import de.seltavel.wover.story.api.HomeRules;
import de.seltavel.wover.story.api.NpcKey;
import de.seltavel.wover.story.impl.ConditionSupport;
import de.seltavel.wover.story.impl.home.HomeRooms;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public record HomeBuiltCondition(Identifier npc, HomeOutcome outcome, boolean exact, HomeRules rules) implements LootItemCondition {
    public static final MapCodec<HomeBuiltCondition> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Identifier.CODEC.fieldOf("npc").forGetter(HomeBuiltCondition::npc),
            HomeOutcome.CODEC.optionalFieldOf("outcome", HomeOutcome.MINIMUM).forGetter(HomeBuiltCondition::outcome),
            Codec.BOOL.optionalFieldOf("exact", false).forGetter(HomeBuiltCondition::exact),
            HomeRules.MAP_CODEC.forGetter(HomeBuiltCondition::rules)
    ).apply(i, HomeBuiltCondition::new));

    public static Builder home(NpcKey npc) {
        return new Builder(npc.key().identifier());
    }

    public static final class Builder implements LootItemCondition.Builder {
        private final Identifier npc;
        /**
         * Defaults match the codec's: MINIMUM outcome and no exact match unless outcome or exactly
         * is called.
         */
        private HomeOutcome outcome = HomeOutcome.MINIMUM;
        private boolean exact;
        private boolean enclosed;
        private Optional<Boolean> requireDoor = Optional.empty();
        private int minVolume;
        private int minBeauty;
        private int goodVolume;
        private int goodBeauty;
        /**
         * maxBlocks starts at 2048, while the other numeric limits start at 0.
         */
        private int maxBlocks = 2048;
        private Optional<Identifier> beautyRules = Optional.empty();

        private Builder(Identifier npc) {
            this.npc = npc;
        }

        public Builder enclosed() {
            this.enclosed = true;
            return this;
        }

        public Builder requireDoor(boolean require) {
            this.requireDoor = Optional.of(require);
            return this;
        }

        public Builder minVolume(int blocks) {
            this.minVolume = blocks;
            return this;
        }

        public Builder minBeauty(int score) {
            this.minBeauty = score;
            return this;
        }

        public Builder goodVolume(int blocks) {
            this.goodVolume = blocks;
            return this;
        }

        public Builder goodBeauty(int score) {
            this.goodBeauty = score;
            return this;
        }

        public Builder maxBlocks(int blocks) {
            this.maxBlocks = blocks;
            return this;
        }

        public Builder beautyRules(Identifier set) {
            this.beautyRules = Optional.of(set);
            return this;
        }

        public Builder beautyRules(BeautyRuleSetKey set) {
            return beautyRules(set.identifier());
        }

        /**
         * Sets the outcome to compare with and leaves exact as it is, so after exactly(...) a
         * later outcome(...) call still requires an exact match.
         */
        public Builder outcome(HomeOutcome least) {
            this.outcome = least;
            return this;
        }

        /**
         * Sets both the outcome and exact, so only that very outcome passes.
         */
        public Builder exactly(HomeOutcome least) {
            this.outcome = least;
            this.exact = true;
            return this;
        }

        @Override
        public LootItemCondition build() {
            // The eighth HomeRules argument is false for every condition this builder makes, as no
            // Builder method sets it.
            return new HomeBuiltCondition(npc, outcome, exact, new HomeRules(
                    enclosed, requireDoor, minVolume, minBeauty, goodVolume, goodBeauty,
                    maxBlocks, false, beautyRules
            ));
        }
    }

    @Override
    public MapCodec<HomeBuiltCondition> codec() {
        return MAP_CODEC;
    }

    @Override
    public Set<ContextKey<?>> getReferencedContextParams() {
        return Set.of(LootContextParams.THIS_ENTITY);
    }

    @Override
    public boolean test(LootContext context) {
        // The player is only required here; the check below is keyed by the NPC.
        if (ConditionSupport.player(context) == null) return false;

        HomeCheck check = HomeRooms.check(
                context.getLevel().getServer(), npc,
                rules.isDefault() ? Optional.empty() : Optional.of(rules)
        );
        // An unplaced home fails whatever outcome or exact asks for.
        if (!check.placed()) return false;

        // With exact the checked outcome must be the same value; otherwise HomeOutcome.atLeast
        // judges whether it meets the requested one.
        return exact ? check.outcome() == outcome : check.outcome().atLeast(outcome);
    }
}
