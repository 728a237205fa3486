/*
 * Datapack registry entrypoint for the story module that calls initialize on thirteen registry
 * classes in a fixed sequence. Screens and buttons come first. Then come NPC speech, gifts,
 * trades, trade offers, relationships, companions and home beauty rules. NPCs, quests, trade
 * tables and beauty rule sets come last.
 */
package de.seltavel.wover.entrypoint;

import de.seltavel.wover.story.impl.BeautyRuleSetsImpl;
import de.seltavel.wover.story.impl.ButtonRegistryImpl;
import de.seltavel.wover.story.impl.HomeBeautyRuleRegistryImpl;
import de.seltavel.wover.story.impl.NpcCompanionRegistryImpl;
import de.seltavel.wover.story.impl.NpcGiftRegistryImpl;
import de.seltavel.wover.story.impl.NpcRegistryImpl;
import de.seltavel.wover.story.impl.NpcRelationshipRegistryImpl;
import de.seltavel.wover.story.impl.NpcSpeechRegistryImpl;
import de.seltavel.wover.story.impl.NpcTradeRegistryImpl;
import de.seltavel.wover.story.impl.QuestRegistryImpl;
import de.seltavel.wover.story.impl.ScreenRegistryImpl;
import de.seltavel.wover.story.impl.TradeOfferRegistryImpl;
import de.seltavel.wover.story.impl.TradeTableRegistryImpl;
import de.seltavel.wunderlib.core.api.registry.DatapackRegistryEntrypoint;

public class StoryDatapackRegistryEntrypoint implements DatapackRegistryEntrypoint {
    @Override
    public void registerDatapackRegistries() {
        ScreenRegistryImpl.initialize();
        ButtonRegistryImpl.initialize();
        NpcSpeechRegistryImpl.initialize();
        NpcGiftRegistryImpl.initialize();
        NpcTradeRegistryImpl.initialize();
        TradeOfferRegistryImpl.initialize();
        NpcRelationshipRegistryImpl.initialize();
        NpcCompanionRegistryImpl.initialize();
        HomeBeautyRuleRegistryImpl.initialize();
        // The NPC registry is initialized after the speech, gift, trade, relationship and
        // companion registries, and quests follow the NPCs. Keep this sequence in mind when
        // inserting a new registry.
        NpcRegistryImpl.initialize();
        QuestRegistryImpl.initialize();
        TradeTableRegistryImpl.initialize();
        BeautyRuleSetsImpl.initialize();
    }
}
