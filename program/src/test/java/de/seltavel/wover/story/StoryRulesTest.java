/*
 * Checks the pure rules behind the story's jobs, mostly without a world: quest progression on the
 * loaded flour quest, revival timeline phases, and room scanning and beauty scoring on a fixed
 * in-memory room. It also covers NPC hurt permits, duration and stage expression parsing, command
 * values, add-on requirements, NPC location fallback and the grace tracker. Room answers every
 * position from its coordinates alone, so the scan and score below have exact, fixed results.
 */
package de.seltavel.wover.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import de.seltavel.wover.story.api.BeautyMatcher;
import de.seltavel.wover.story.api.BeautyRuleSet;
import de.seltavel.wover.story.api.MemoryValue;
import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.api.QuestDefinition;
import de.seltavel.wover.story.api.QuestProgress;
import de.seltavel.wover.story.api.QuestRegistry;
import de.seltavel.wover.story.api.QuestStatus;
import de.seltavel.wover.story.api.RelationshipStage;
import de.seltavel.wover.story.api.StageExpression;
import de.seltavel.wover.story.api.StoryDuration;
import de.seltavel.wover.story.impl.QuestProgression;
import de.seltavel.wover.story.impl.RevivalTimeline;
import de.seltavel.wover.story.impl.StoryAddons;
import de.seltavel.wover.story.impl.StoryCommands;
import de.seltavel.wover.story.impl.StoryTargets;
import de.seltavel.wover.story.impl.change.GraceTracker;
import de.seltavel.wover.story.impl.home.BlockFacts;
import de.seltavel.wover.story.impl.home.HomeBeauty;
import de.seltavel.wover.story.impl.home.RoomBlocks;
import de.seltavel.wover.story.impl.home.RoomScan;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** The rules the story's jobs rest on. */
class StoryRulesTest {
    @Test
    void questProgressionMovesForwardOnlyAndFinishes() {
        QuestDefinition flour = StoryStart.server().registryAccess().lookupOrThrow(QuestRegistry.QUEST_REGISTRY)
                .getValue(StoryContentTest.id("flour"));
        // start yields a step whose progress sits on the first stage. The increasing numbers
        // passed in each call are only compared among the calls here.
        QuestProgress started = QuestProgression.start(flour, Optional.empty(), 100).orElseThrow().progress();
        assertEquals(Optional.of("grind"), started.stage());
        assertTrue(QuestProgression.start(flour, Optional.of(started), 120).isEmpty(), "a started quest does not start again");
        // Naming the stage the quest already sits on is refused. With an empty target, advance
        // instead moves to the next stage.
        assertTrue(QuestProgression.advance(flour, started, Optional.of("grind"), 130).isEmpty(), "no jump onto the current stage");
        QuestProgression.Step step = QuestProgression.advance(flour, started, Optional.empty(), 140).orElseThrow();
        assertEquals(QuestProgression.Event.STAGE_COMPLETED, step.event());
        assertEquals(Optional.of("deliver"), step.progress().stage());
        // Advancing from the last stage finishes the quest, and both stages appear as completed,
        // in order.
        QuestProgression.Step done = QuestProgression.advance(flour, step.progress(), Optional.empty(), 150, 7).orElseThrow();
        assertEquals(QuestStatus.COMPLETED, done.progress().status());
        assertEquals(List.of("grind", "deliver"), done.progress().completed().stream().map(QuestProgress.CompletedStage::stage).toList());
        // step.progress() still sits at deliver after the advance above. That advance returned new
        // progress and left this one as it was, so the quest can fail at deliver here.
        QuestProgression.Step failed = QuestProgression.fail(flour, step.progress(), 160, 8).orElseThrow();
        assertEquals(Optional.of("deliver"), failed.progress().failedAt());
        assertTrue(QuestProgression.fail(flour, failed.progress(), 170).isEmpty(), "a failed quest does not fail again");
    }

    @Test
    void revivalTimelineRunsThroughItsPhases() {
        // Phase 15 is still SETTLE and 16 is already SPIN, so the spin starts at 16.
        assertEquals(RevivalTimeline.Phase.SETTLE, RevivalTimeline.phase(15));
        assertEquals(RevivalTimeline.Phase.SPIN, RevivalTimeline.phase(16));
        assertEquals(RevivalTimeline.Phase.RISE, RevivalTimeline.phase(44));
        assertEquals(RevivalTimeline.Phase.BURST, RevivalTimeline.phase(78));
        assertEquals(0, RevivalTimeline.height(0));
        // Height is a double, so it is compared within 1e-9. It reaches RISE_HEIGHT at RISE_END.
        assertEquals(RevivalTimeline.RISE_HEIGHT, RevivalTimeline.height(RevivalTimeline.RISE_END), 1e-9);
    }

    /** A 3×3×3 room: stone all round, an oak plank wall on the west, a door in the east wall, the home item inside. */
    static final class Room implements RoomBlocks {
        /**
         * The home item stands inside the room. facts() checks it before the interior test, which
         * would otherwise report it as air.
         */
        static final BlockPos ITEM = new BlockPos(1, 0, 1);

        @Override
        public BlockFacts facts(BlockPos pos) {
            // Reported as a wall, so its cell does not count as air: 27 inside cells minus this
            // one give the volume of 26.
            if (pos.equals(ITEM)) return BlockFacts.wall("wover:story_vessel");
            boolean inside = pos.getX() >= 0 && pos.getX() <= 2 && pos.getY() >= 0 && pos.getY() <= 2 && pos.getZ() >= 0 && pos.getZ() <= 2;
            if (inside) return BlockFacts.AIR;
            // PARTIAL collision makes the door no full cube. The door cells at y 0 and 1 next to
            // the room are the two doors the scan finds.
            if (pos.getX() == 3 && pos.getZ() == 1 && pos.getY() <= 1) return BlockFacts.of("minecraft:oak_door", BlockFacts.Collision.PARTIAL).asDoor();
            // The west wall is the nine plank faces at x = -1 next to the room, scored at 0.5 each
            // below.
            if (pos.getX() == -1) return BlockFacts.wall("minecraft:oak_planks");
            return BlockFacts.wall("minecraft:stone");
        }

        @Override
        public boolean loaded(BlockPos pos) {
            // Every position counts as loaded, so the scan never stops at an unloaded edge.
            return true;
        }

        @Override
        public boolean sky(BlockPos pos) {
            // No position sees the sky, so the scan reports sky as false.
            return false;
        }
    }

    @Test
    void homeBeautyRatesAScannedRoom() {
        RoomScan scan = RoomScan.of(new Room(), Set.of(Room.ITEM), 500);
        assertTrue(scan.enclosed());
        assertFalse(scan.sky());
        assertEquals(26, scan.volume());
        assertEquals(2, scan.doors().size());
        BeautyRuleSet rules = BeautyRuleSet.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString("""
                {"rules": [
                  {"id": "planks", "label": "planks", "points": 0.5,
                   "test": {"type": "all_of", "of": [{"type": "in", "area": "wall"}, {"type": "block", "id": "minecraft:oak_planks"}]}},
                  {"id": "variety", "label": "variety", "points": 1, "count": "distinct", "skip": 1,
                   "test": {"type": "all_of", "of": [{"type": "in", "area": "wall"}, {"type": "full_cube"}]}},
                  {"id": "roomy", "label": "roomy", "points": 2, "test": {"type": "volume", "min": 20}}
                ]}""")).getOrThrow();
        HomeBeauty.Score score = HomeBeauty.score(scan, rules);
        // nine planks at 0.5, two distinct full walls less one skipped, a roomy room: 7.5, floored
        assertEquals(List.of(4.5, 1.0, 2.0), score.parts().stream().map(HomeBeauty.Part::points).toList());
        // The total 7.5 is floored to the int 7.
        assertEquals(7, score.score());
        // a tag under not is named too
        BeautyMatcher notLogs = BeautyMatcher.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString("""
                {"type": "not", "of": {"type": "tag", "tag": "#minecraft:logs"}}""")).getOrThrow();
        // The leading # is dropped, and the tag is named with the kind block.
        assertEquals(List.of(new BeautyMatcher.Tag("block", Identifier.parse("minecraft:logs"))), BeautyMatcher.tagsOf(notLogs));
    }

    @Test
    void hurtPermitsExpireAndDurationsParse() {
        NpcState state = new NpcState();
        UUID alex = UUID.randomUUID();
        // A UUID with no permit is not allowed.
        assertFalse(state.isHurtAllowed(alex, 0));
        state.allowHurt(alex, OptionalLong.of(1000));
        assertTrue(state.isHurtAllowed(alex, 999));
        // The end time is exclusive: allowed at 999, refused at 1000.
        assertFalse(state.isHurtAllowed(alex, 1000));
        state.allowHurt(alex, OptionalLong.empty());
        // An empty end means the permit has no end; it still holds just below Long.MAX_VALUE.
        assertTrue(state.isHurtAllowed(alex, Long.MAX_VALUE - 1));
        assertTrue(state.forbidHurt(alex));
        // forbidHurt returns true only when it removes a permit, so the second call gives false.
        assertFalse(state.forbidHurt(alex));

        // A bare number is taken as is: 2400 stays 2400.
        assertEquals(2400L, StoryDuration.parse("2400").getOrThrow());
        assertEquals(2 * StoryDuration.DAY + 10 * StoryDuration.MINUTE, StoryDuration.parse("2d10m").getOrThrow());
        // Units are joined without spaces, and a number after a unit needs its own unit.
        assertTrue(StoryDuration.parse("2d 10m").isError());
        assertTrue(StoryDuration.parse("10m5").isError());
    }

    @Test
    void pureChecks() {
        // stage expressions
        StageExpression atLeastHigh = StageExpression.parse(">= high").getOrThrow();
        // Spaces are dropped, so the expression prints back as >=high.
        assertEquals(">=high", atLeastHigh.toString());
        assertTrue(atLeastHigh.matches(41));
        // 41 matches and 40 does not, so 41 is the lowest value at least high.
        assertFalse(atLeastHigh.matches(40));
        assertEquals(RelationshipStage.NEUTRAL, StageExpression.parse("=neutral").getOrThrow().stage());
        assertTrue(StageExpression.parse(">friendly").isError());
        // command values
        assertEquals(MemoryValue.of(42), StoryCommands.parseValue("+42"));
        // Quotes keep a number as a string.
        assertEquals(MemoryValue.of("42"), StoryCommands.parseValue("\"42\""));
        assertEquals(MemoryValue.of(true), StoryCommands.parseValue("true"));
        // Only lowercase true becomes a boolean; TRUE stays a string.
        assertEquals(MemoryValue.of("TRUE"), StoryCommands.parseValue("TRUE"));
        // add-ons' requirements
        assertEquals(Map.of("tale", List.of("mill")), StoryAddons.missing(
                Map.of("tale", new StoryAddons.Info(List.of("tale", "wover", "mill"))), "wover"::equals));
        // where an NPC is: body, else last seen, else home
        GlobalPos home = GlobalPos.of(Level.OVERWORLD, BlockPos.ZERO);
        GlobalPos seen = GlobalPos.of(Level.OVERWORLD, new BlockPos(5, 64, 5));
        // The body is absent, so the last seen place wins over home; with both absent, home is
        // used.
        assertEquals(Optional.of(seen), StoryTargets.firstKnown(Optional.empty(), Optional.of(seen), Optional.of(home)));
        assertEquals(Optional.of(home), StoryTargets.firstKnown(Optional.empty(), Optional.empty(), Optional.of(home)));
        // a body missing from the same chunk for the grace time is reported once
        GraceTracker<String> grace = new GraceTracker<>();
        // The key is seen at 0 with the same value 7 each time and a grace of 100. Nothing is
        // reported at 0 or 99.
        assertEquals(List.of(), grace.update(Map.of("miller", 7L), 0, 100));
        assertEquals(List.of(), grace.update(Map.of("miller", 7L), 99, 100));
        // At 100 the grace time is over and the key is reported once.
        assertEquals(List.of("miller"), grace.update(Map.of("miller", 7L), 100, 100));
        // After it is reported the tracker keeps no entries, so the key is not reported again.
        assertEquals(0, grace.size());
    }
}
