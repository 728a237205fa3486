package de.seltavel.wover.story.api;

import de.seltavel.wover.story.impl.trigger.AdvancementTrigger;
import de.seltavel.wover.story.impl.trigger.CriterionStoryTrigger;
import de.seltavel.wover.story.impl.trigger.DelayedTrigger;
import de.seltavel.wover.story.impl.trigger.EnterDimensionTrigger;
import de.seltavel.wover.story.impl.trigger.EnterStructureTrigger;
import de.seltavel.wover.story.impl.trigger.MineBlockTrigger;
import de.seltavel.wover.story.impl.trigger.NpcDownedTrigger;
import de.seltavel.wover.story.impl.trigger.NpcHomeLostTrigger;
import de.seltavel.wover.story.impl.trigger.NpcInteractTrigger;
import de.seltavel.wover.story.impl.trigger.NpcMetTrigger;
import de.seltavel.wover.story.impl.trigger.NpcRespawnedTrigger;
import de.seltavel.wover.story.impl.trigger.NpcRevivedTrigger;
import de.seltavel.wover.story.impl.trigger.NpcSleepoverTrigger;
import de.seltavel.wover.story.impl.trigger.NpcVisitEndTrigger;
import de.seltavel.wover.story.impl.trigger.NpcVisitStartTrigger;
import de.seltavel.wover.story.impl.trigger.QuestCompletedTrigger;
import de.seltavel.wover.story.impl.trigger.StructurePlacedTrigger;
import de.seltavel.wover.story.impl.trigger.WakeUpTrigger;
import de.seltavel.wover.structure.api.StructureKey;

import java.util.Optional;

import net.minecraft.advancements.triggers.Criterion;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderOwner;
import net.minecraft.core.HolderSet;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * Factory methods for every {@link StoryTrigger} kind.
 */
public final class StoryTriggers {
    /**
     * Static factories only, no instances.
     */
    private StoryTriggers() {
    }

    /**
     * Owner for the structure holders and tag sets built by the {@link #structurePlaced} helpers; it
     * accepts every owner for serialization.
     */
    private static final HolderOwner<Structure> STRUCTURE_OWNER = new HolderOwner<>() {
        // Returning true for any owner lets holders built with this owner be encoded against
        // whatever owner the encoder checks for.
        @Override
        public boolean canSerialize(HolderOwner<Structure> owner) {
            return true;
        }
    };

    /**
     * Wraps an advancement {@link Criterion}.
     */
    public static StoryTrigger criterion(Criterion<?> criterion) {
        return new CriterionStoryTrigger(criterion);
    }

    /**
     * The player enters {@code dimension}.
     */
    public static StoryTrigger enterDimension(ResourceKey<Level> dimension) {
        return new EnterDimensionTrigger(dimension);
    }

    /**
     * The player enters one of {@code structures}.
     */
    public static StoryTrigger enterStructure(HolderSet<Structure> structures) {
        return new EnterStructureTrigger(structures);
    }

    /**
     * A structure from {@code structures} has been placed near the player.
     *
     * @param chance probability in {@code [0, 1]} that a given placement will count
     */
    public static StoryTrigger structurePlaced(HolderSet<Structure> structures, float chance) {
        return new StructurePlacedTrigger(structures, chance);
    }

    /**
     * {@link #structurePlaced(HolderSet, float)} with an explicit distance to the player.
     *
     * @param playerDistance block distance within which a placed structure counts
     */
    public static StoryTrigger structurePlaced(HolderSet<Structure> structures, float chance, int playerDistance) {
        return new StructurePlacedTrigger(structures, chance, playerDistance);
    }


    /**
     * Structure tags don't have special support in wover.
     * This is a convenience helper.
     */
    public static StoryTrigger structurePlaced(TagKey<Structure> structures, float chance) {
        // The tag and key helpers default the distance to 64 blocks.
        return structurePlaced(structures, chance, 64);
    }

    public static StoryTrigger structurePlaced(
            TagKey<Structure> structures,
            float chance,
            int playerDistance
    ) {
        // The set carries only the tag key. No members are bound to it here.
        return structurePlaced(HolderSet.emptyNamed(STRUCTURE_OWNER, structures), chance, playerDistance);
    }

    /**
     * Structure keys don't have special support in wover.
     * This is a convenience helper.
     */
    public static StoryTrigger structurePlaced(ResourceKey<Structure> structure, float chance) {
        return structurePlaced(structure, chance, 64);
    }

    public static StoryTrigger structurePlaced(
            ResourceKey<Structure> structure,
            float chance,
            int playerDistance
    ) {
        return structurePlaced(
                HolderSet.direct(Holder.Reference.createStandAlone(STRUCTURE_OWNER, structure)),
                chance,
                playerDistance
        );
    }

    public static StoryTrigger structurePlaced(StructureKey<?, ?, ?> structure, float chance) {
        // Goes through the key overload, so the distance is 64.
        return structurePlaced(structure.key(), chance);
    }

    /**
     * The player mines one of {@code blocks}.
     */
    public static StoryTrigger mineBlock(HolderSet<Block> blocks) {
        // A chance of 1.0 means every mined block from the set counts.
        return mineBlock(blocks, 1.0F);
    }

    /**
     * {@link #mineBlock(HolderSet)} with a chance that a mined block counts.
     */
    public static StoryTrigger mineBlock(HolderSet<Block> blocks, float chance) {
        return new MineBlockTrigger(blocks, chance);
    }

    /**
     * The advancement with id {@code advancement} is granted.
     */
    public static StoryTrigger advancement(Identifier advancement) {
        return new AdvancementTrigger(advancement);
    }

    /**
     * The quest has been completed.
     */
    public static StoryTrigger questCompleted(QuestKey quest) {
        return new QuestCompletedTrigger(quest.key(), false);
    }

    /**
     * {@link #questCompleted(QuestKey)} with an explicit {@code first} flag; the one-argument form passes
     * {@code false}.
     */
    public static StoryTrigger questCompleted(QuestKey quest, boolean first) {
        return new QuestCompletedTrigger(quest.key(), first);
    }

    /**
     * The player meets {@code npc}.
     */
    public static StoryTrigger npcMet(NpcKey npc) {
        return new NpcMetTrigger(npc.key());
    }

    /**
     * The player interacts with {@code npc}.
     */
    public static StoryTrigger npcInteract(NpcKey npc) {
        return new NpcInteractTrigger(npc.key());
    }

    /**
     * As {@link #npcInteract(NpcKey)}, but only while the player carries an item matching {@code carrying}.
     */
    public static StoryTrigger npcInteract(NpcKey npc, StoryItemMatch carrying) {
        return new NpcInteractTrigger(npc.key(), Optional.of(carrying));
    }

    /**
     * {@code npc} loses its home.
     */
    public static StoryTrigger npcHomeLost(NpcKey npc) {
        return new NpcHomeLostTrigger(npc.key());
    }

    /**
     * A visit by {@code npc} starts.
     */
    public static StoryTrigger npcVisitStart(NpcKey npc) {
        return new NpcVisitStartTrigger(npc.key());
    }

    /**
     * A visit by {@code npc} ends.
     */
    public static StoryTrigger npcVisitEnd(NpcKey npc) {
        return new NpcVisitEndTrigger(npc.key());
    }

    /**
     * The player wakes up.
     */
    public static StoryTrigger wakeUp() {
        // A shared instance is returned on every call.
        return WakeUpTrigger.INSTANCE;
    }

    /**
     * A sleepover with {@code npc} is answered, either way.
     */
    public static StoryTrigger npcSleepover(NpcKey npc) {
        return new NpcSleepoverTrigger(npc.key(), Optional.empty());
    }

    /**
     * As {@link #npcSleepover(NpcKey)}, but only when the answer matches {@code accepted}.
     */
    public static StoryTrigger npcSleepover(NpcKey npc, boolean accepted) {
        return new NpcSleepoverTrigger(npc.key(), Optional.of(accepted));
    }

    /**
     * {@code npc} is downed.
     */
    public static StoryTrigger npcDowned(NpcKey npc) {
        return new NpcDownedTrigger(npc.key());
    }

    /**
     * {@code npc} is revived.
     */
    public static StoryTrigger npcRevived(NpcKey npc) {
        return new NpcRevivedTrigger(npc.key());
    }

    /**
     * {@code npc} respawns.
     */
    public static StoryTrigger npcRespawned(NpcKey npc) {
        return new NpcRespawnedTrigger(npc.key());
    }

    /**
     * {@code trigger}, delayed by {@code after}.
     */
    public static StoryTrigger delayed(IntProvider after, StoryTrigger trigger) {
        return new DelayedTrigger(after, trigger);
    }

    /**
     * {@code trigger}, delayed by {@code after}, then waiting for {@code count} times the clock reads
     * {@code timeOfDay} (day time in ticks, {@code 0} to {@code 23999}), followed by {@code then}.
     *
     * @throws IllegalArgumentException if {@code timeOfDay} is out of range or {@code count} is below 1
     */
    public static StoryTrigger delayed(IntProvider after, int timeOfDay, int count, IntProvider then, StoryTrigger trigger) {
        // A day is 24000 ticks, so valid values run from 0 to 23999. For example 6000 passes, and
        // 24000 or -1 throws.
        if (timeOfDay < 0 || timeOfDay >= 24000) {
            throw new IllegalArgumentException("time of day out of range: " + timeOfDay);
        }
        if (count < 1) throw new IllegalArgumentException("count must be at least 1: " + count);
        // The order is: wait after, then wait for the clock to read timeOfDay count times, then
        // wait then, then fire trigger.
        return new DelayedTrigger(after, trigger, Optional.of(new DelayedTrigger.At(timeOfDay, count)), then);
    }
}
