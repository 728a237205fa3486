package de.seltavel.wover.story.api;

import de.seltavel.wover.entrypoint.LibWoverStory;

import net.minecraft.advancements.triggers.CriterionTrigger;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Advancement criteria registered by the story module.
 */
public final class StoryCriteria {
    private StoryCriteria() {
    }

    /**
     * Each trigger is registered when this class is initialised, in field order.
     */
    public static final BlockMinedTrigger BLOCK_MINED = register("block_mined", new BlockMinedTrigger());
    /**
     * The player's answer among offered buttons.
     */
    public static final ButtonChoiceTrigger BUTTON_CHOICE = register("button_choice", new ButtonChoiceTrigger());
    /**
     * The player met an NPC.
     */
    public static final NpcMetCriterion NPC_MET = register("npc_met", new NpcMetCriterion());
    /**
     * A relationship fact about an NPC.
     */
    public static final NpcRelationshipCriterion NPC_RELATIONSHIP =
            register("npc_relationship", new NpcRelationshipCriterion());
    /**
     * An NPC lost its home.
     */
    public static final NpcEventCriterion NPC_HOME_LOST = register("npc_home_lost", new NpcEventCriterion());
    /**
     * An NPC was downed or revived.
     */
    public static final NpcEventCriterion NPC_DOWNED = register("npc_downed", new NpcEventCriterion());
    /**
     * Downed and revived share one criterion class but are separate instances under separate ids.
     */
    public static final NpcEventCriterion NPC_REVIVED = register("npc_revived", new NpcEventCriterion());
    /**
     * An NPC respawned.
     */
    public static final NpcEventCriterion NPC_RESPAWNED = register("npc_respawned", new NpcEventCriterion());
    /**
     * A quest's lifecycle: started ({@code quest_started}) and completed ({@code quest_completed}).
     */
    public static final QuestCriterion QUEST_STARTED = register("quest_started", new QuestCriterion());
    public static final QuestCriterion QUEST_COMPLETED = register("quest_completed", new QuestCriterion());
    /**
     * The player traded with an NPC.
     */
    public static final NpcTradedCriterion NPC_TRADED = register("npc_traded", new NpcTradedCriterion());

    /**
     * Registry.register returns the trigger, which lets each field be assigned in one expression.
     */
    private static <T extends CriterionTrigger<?>> T register(String path, T trigger) {
        var id = LibWoverStory.C.id(path);
        return Registry.register(BuiltInRegistries.TRIGGER_TYPES, id, trigger);
    }

    /**
     * The empty body is intended: calling it loads the class, which runs every registration above.
     * It must run while the built-in registries still accept entries.
     */
    public static void initialize() {}
}
