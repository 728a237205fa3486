package de.seltavel.wover.story.impl.home;

import de.seltavel.wover.story.api.BeautyMatcher;
import de.seltavel.wover.story.api.BeautyRule;
import de.seltavel.wover.story.api.BeautyRuleSet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The beauty arithmetic on its own: facts in, score out.
 *
 * <p>The score is the sum of what every rule awards. Block and entity rules count what they find
 * in the scan; the room rules then read those counts.</p>
 */
public final class HomeBeauty {
    private HomeBeauty() {
    }

    /**
     * One rule's contribution.
     *
     * @param points the points the rule awarded.
     * @param count the count the rule found — matches, unless the rule counts distinct kinds.
     */
    public record Part(BeautyRule rule, double points, int count) {
        public String key() {
            return rule.id();
        }
    }

    /**
     * The result: the total, floored at zero, and every rule's part.
     */
    public record Score(int score, List<Part> parts) {
        /**
         * The points one rule earned, by id; {@code 0} when no rule answers to it.
         */
        public double points(String key) {
            for (Part part : parts) {
                if (part.key().equals(key)) return part.points();
            }
            return 0;
        }

        /** The count one rule found; {@code 0} when no rule answers to {@code key}. */
        public int count(String key) {
            for (Part part : parts) {
                if (part.key().equals(key)) return part.count();
            }
            return 0;
        }
    }

    /**
     * Scores the block and entity rules first, then the room rules, which read the counts of the
     * other rules by id instead of walking the scan again.
     */
    public static Score score(RoomScan scan, BeautyRuleSet set) {
        List<BeautyRule> rules = set.rules();
        // Parts are indexed like rules, so the result keeps rule order. The two passes together
        // fill every slot, which matters because List.of would throw on a null.
        Part[] parts = new Part[rules.size()];
        Map<String, Integer> matched = new HashMap<>();

        // First pass covers block and entity rules. Any domain other than ROOM or BLOCK is scored
        // as an entity rule. A duplicate id keeps the later rule's count.
        for (int i = 0; i < rules.size(); i++) {
            BeautyRule rule = rules.get(i);
            if (rule.domain() != BeautyMatcher.Domain.ROOM) {
                parts[i] = rule.domain() == BeautyMatcher.Domain.BLOCK
                        ? blockRule(scan, rule)
                        : entityRule(scan, rule);
                matched.put(rule.id(), parts[i].count());
            }
        }

        // The first pass is complete here, so a room rule can read any block or entity count.
        // Unknown ids read as 0.
        BeautyMatcher.OfRoom room = new BeautyMatcher.OfRoom(scan.volume(), id -> matched.getOrDefault(id, 0));
        for (int i = 0; i < rules.size(); i++) {
            BeautyRule rule = rules.get(i);
            if (rule.domain() == BeautyMatcher.Domain.ROOM) {
                // room rules are feature presence, not built surface: 1 or nothing.
                int found = rule.test().matches(room) ? 1 : 0;
                // A matching room rule earns score(1, 1, 0), and a failing one earns nothing.
                parts[i] = new Part(rule, found == 0 ? 0 : rule.score(1, 1, 0), found);
            }
        }

        // Sum at full precision; flooring the total keeps stacks of fractions honest (two 0.5s tip
        // a score to 1) and floors a negative to 0 only once, after the summation.
        double points = 0;
        for (Part part : parts) points += part.points();
        // Example: parts of 1.6, 0.9 and -0.4 sum to 2.1 and give 2. A sum of -0.5 floors to -1
        // and is then raised to 0.
        return new Score(Math.max(0, (int) Math.floor(points)), List.of(parts));
    }

    /**
     * Tests the scanned blocks of every area against the rule, and against its share base when it
     * has one. Each block's answers for all areas are computed once and cached.
     */
    private static Part blockRule(RoomScan scan, BeautyRule rule) {
        final BeautyMatcher.Area[] areas = AREAS;
        // These caches are keyed by reference, so only the very same BlockFacts instance reuses a
        // computed answer.
        Map<BlockFacts, Integer> testCache = new IdentityHashMap<>();
        Map<BlockFacts, Integer> baseCache = new IdentityHashMap<>();
        Set<String> distinct = new HashSet<>();
        int matches = 0;
        int base = 0;
        for (int area = 0; area < areas.length; area++) {
            final List<BlockFacts> blocks = switch (areas[area]) {
                case WALL -> scan.wall();
                case ROOM -> scan.room();
                case ITEM -> scan.item();
            };
            // Each area gets the bit for its index, so the area at index 2 is tested with mask 4.
            int bit = 1 << area;
            for (BlockFacts facts : blocks) {
                if ((answers(testCache, facts, rule.test()) & bit) != 0) {
                    matches++;
                    distinct.add(facts.id());
                }
                // The share base counts blocks that match shareOf in the same area as the block
                // being tested.
                if (rule.shareOf().isPresent() && (answers(baseCache, facts, rule.shareOf().get()) & bit) != 0) {
                    base++;
                }
            }
        }
        // With DISTINCT, three matching blocks of one id count as 1. The raw match count is still
        // passed to score.
        int counted = rule.count() == BeautyRule.Count.DISTINCT ? distinct.size() : matches;
        return new Part(rule, rule.score(matches, counted, base), counted);
    }

    private static final BeautyMatcher.Area[] AREAS = BeautyMatcher.Area.values();

    /**
     * Asked where the block stands: bit per {@link BeautyMatcher.Area#ordinal}.
     */
    private static int answers(Map<BlockFacts, Integer> cache, BlockFacts facts, BeautyMatcher test) {
        // On first sight, the answer for every area is computed at once, so later areas only read
        // the cached mask.
        Integer known = cache.get(facts);
        if (known == null) {
            int mask = 0;
            for (int area = 0; area < AREAS.length; area++) {
                if (test.matches(new BeautyMatcher.OfBlock(facts, AREAS[area]))) mask |= 1 << area;
            }
            cache.put(facts, known = mask);
        }
        return known;
    }

    /**
     * Tests the scanned entities against the rule, caching the answer per entity facts.
     */
    private static Part entityRule(RoomScan scan, BeautyRule rule) {
        Map<EntityFacts, Boolean> cache = new IdentityHashMap<>();
        Set<String> distinct = new HashSet<>();
        int matches = 0;

        for (EntityFacts facts : scan.entities()) {
            Boolean answer = cache.get(facts);
            if (answer == null) {
                cache.put(facts, answer = rule.test().matches(new BeautyMatcher.OfEntity(facts)));
            }
            if (answer) {
                matches++;
                distinct.add(facts.id());
            }
        }

        int counted = rule.count() == BeautyRule.Count.DISTINCT ? distinct.size() : matches;
        // Entity rules have no share base, so base is always 0.
        return new Part(rule, rule.score(matches, counted, 0), counted);
    }

}
