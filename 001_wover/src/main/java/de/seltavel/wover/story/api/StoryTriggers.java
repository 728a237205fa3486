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

/** Constructors for the built-in story activation triggers. */
public final class StoryTriggers {
    /**
     * This owner accepts any owner in canSerialize. Holder sets and stand-alone references built
     * here can therefore pass the owner check when a trigger is encoded, even though they are not
     * bound to the server's registry.
     */
    private static final HolderOwner<Structure> STRUCTURE_OWNER = new HolderOwner<>() {
        @Override
        public boolean canSerialize(HolderOwner<Structure> owner) {
            return true;
        }
    };

    private StoryTriggers() {}

    public static StoryTrigger criterion(Criterion<?> criterion) {
        return new CriterionStoryTrigger(criterion);
    }

    public static StoryTrigger enterDimension(ResourceKey<Level> dimension) {
        return new EnterDimensionTrigger(dimension);
    }

    public static StoryTrigger enterStructure(HolderSet<Structure> structures) {
        return new EnterStructureTrigger(structures);
    }

    public static StoryTrigger structurePlaced(HolderSet<Structure> structures, float chance) {
        return new StructurePlacedTrigger(structures, chance);
    }

    public static StoryTrigger structurePlaced(HolderSet<Structure> structures, float chance, int playerDistance) {
        return new StructurePlacedTrigger(structures, chance, playerDistance);
    }

    public static StoryTrigger structurePlaced(TagKey<Structure> structures, float chance) {
        // The default player distance is 64, the same as in the ResourceKey overload.
        return structurePlaced(structures, chance, 64);
    }

    public static StoryTrigger structurePlaced(TagKey<Structure> structures, float chance, int playerDistance) {
        // The holder set carries only the tag key and has no members of its own.
        return structurePlaced(HolderSet.emptyNamed(STRUCTURE_OWNER, structures), chance, playerDistance);
    }

    public static StoryTrigger structurePlaced(ResourceKey<Structure> structure, float chance) {
        return structurePlaced(structure, chance, 64);
    }

    public static StoryTrigger structurePlaced(ResourceKey<Structure> structure, float chance, int playerDistance) {
        // This is a stand-alone reference that holds the key, not the structure itself.
        return structurePlaced(HolderSet.direct(Holder.Reference.createStandAlone(STRUCTURE_OWNER, structure)), chance, playerDistance);
    }

    public static StoryTrigger structurePlaced(StructureKey<?, ?, ?> structure, float chance) {
        // This keeps the default player distance of 64.
        return structurePlaced(structure.key(), chance);
    }

    public static StoryTrigger mineBlock(HolderSet<Block> blocks) {
        // A chance of 1F is the default for mining.
        return mineBlock(blocks, 1F);
    }

    public static StoryTrigger mineBlock(HolderSet<Block> blocks, float chance) {
        return new MineBlockTrigger(blocks, chance);
    }

    public static StoryTrigger advancement(Identifier advancement) {
        return new AdvancementTrigger(advancement);
    }

    /** Fires when the player completes the quest. */
    public static StoryTrigger questCompleted(QuestKey quest) {
        // The flag first is false by default.
        return new QuestCompletedTrigger(quest.key(), false);
    }

    /** Fires when the player completes the quest; {@code first} is handed to the trigger. */
    public static StoryTrigger questCompleted(QuestKey quest, boolean first) {
        return new QuestCompletedTrigger(quest.key(), first);
    }

    /** Fires when the player meets the NPC. */
    public static StoryTrigger npcMet(NpcKey npc) {
        return new NpcMetTrigger(npc.key());
    }

    /**
     * Fires when the player interacts with the NPC.
     *
     * @param npc the NPC
     * @return the trigger
     */
    public static StoryTrigger npcInteract(NpcKey npc) {
        return new NpcInteractTrigger(npc.key());
    }

    /**
     * Fires when the player interacts with the NPC carrying something matching {@code carrying}.
     *
     * @param npc      the NPC
     * @param carrying the required item
     * @return the trigger
     */
    public static StoryTrigger npcInteract(NpcKey npc, StoryItemMatch carrying) {
        return new NpcInteractTrigger(npc.key(), Optional.of(carrying));
    }

    /** Fires when the NPC's home is lost. */
    public static StoryTrigger npcHomeLost(NpcKey npc) {
        return new NpcHomeLostTrigger(npc.key());
    }

    /** Fires when the NPC's visit starts. */
    public static StoryTrigger npcVisitStart(NpcKey npc) {
        return new NpcVisitStartTrigger(npc.key());
    }

    /** Fires when the NPC's visit ends. */
    public static StoryTrigger npcVisitEnd(NpcKey npc) {
        return new NpcVisitEndTrigger(npc.key());
    }

    public static StoryTrigger wakeUp() {
        // This is a shared instance with no fields, so every call returns the same object.
        return WakeUpTrigger.INSTANCE;
    }

    /** Fires when the player asks the NPC for a sleepover. */
    public static StoryTrigger npcSleepover(NpcKey npc) {
        return new NpcSleepoverTrigger(npc.key(), Optional.empty());
    }

    /** Fires when the player asks the NPC for a sleepover and the NPC accepts or declines. */
    public static StoryTrigger npcSleepover(NpcKey npc, boolean accepted) {
        return new NpcSleepoverTrigger(npc.key(), Optional.of(accepted));
    }

    /** Fires when the NPC is downed. */
    public static StoryTrigger npcDowned(NpcKey npc) {
        return new NpcDownedTrigger(npc.key());
    }

    /** Fires when the player revives the NPC. */
    public static StoryTrigger npcRevived(NpcKey npc) {
        return new NpcRevivedTrigger(npc.key());
    }

    /** Fires when the NPC respawns. */
    public static StoryTrigger npcRespawned(NpcKey npc) {
        return new NpcRespawnedTrigger(npc.key());
    }

    /**
     * Wraps another story trigger to fire after a delay drawn from {@code after}.
     *
     * @param after   the delay provider
     * @param trigger the trigger to wrap
     * @return the trigger
     */
    public static StoryTrigger delayed(IntProvider after, StoryTrigger trigger) {
        // The wrapped trigger is kept as given. The delay provider is handed to DelayedTrigger,
        // which samples it.
        return new DelayedTrigger(after, trigger);
    }
}
