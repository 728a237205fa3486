package de.seltavel.wover.story.api;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/**
 * One thing an NPC can hand over, and when.
 *
 * <p>A rule has exactly one <strong>timing</strong>:
 * <ul>
 *   <li>a <strong>cooldown</strong> (ticks, or a {@link StoryDuration} such as {@code 7d}, {@code 12h});</li>
 *   <li>a <strong>day</strong> — once, on that day;</li>
 *   <li>a <strong>time of day</strong> ({@link Window window}) — once per occurrence of the window.</li>
 * </ul>
 *
 * <p>and a list of <strong>entries</strong> — what there is to give:
 * <ul>
 *   <li>{@link ItemReward a stack} — an {@link ItemStackTemplate};</li>
 *   <li>{@link LootReward a loot table};</li>
 *   <li>{@link XpReward xp} — a number or a range, plus an amount per point of relationship.</li>
 * </ul>
 *
 * <p>Every entry carries its own {@code weight} (1 by default) and its own {@code amount} — how often
 * that one entry may be given (0 = no limit). The whole rule may also require a minimum relationship
 * and a list of loot conditions.
 */
public record GiftRule(String id, int weight, List<LootItemCondition> conditions, Timing timing,
        List<Component> lines, List<Entry> items, RelationshipValue minRelationship) {
    public static final int DEFAULT_WEIGHT = 1;
    public static final RelationshipValue DEFAULT_MIN_RELATIONSHIP = RelationshipValue.of(RelationshipStage.HIGH);
    public static final long DAY_TICKS = 24000L;
    /** Prefix of the memory keys a given gift is remembered under — {@link GiftRule#lastKey()}. */
    public static final String MEMORY_PREFIX = "gift.";

    /**
     * Weight 0 is accepted here. When min_relationship is absent, the rule needs the HIGH stage
     * rather than no relationship at all.
     */
    public static final Codec<GiftRule> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.validate(GiftRule::checkId).fieldOf("id").forGetter(GiftRule::id),
            Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("weight", DEFAULT_WEIGHT).forGetter(GiftRule::weight),
            LootItemCondition.DIRECT_CODEC.listOf().optionalFieldOf("conditions", List.of())
                    .forGetter(GiftRule::conditions),
            Timing.MAP_CODEC.forGetter(GiftRule::timing),
            ComponentSerialization.CODEC.listOf().optionalFieldOf("lines", List.of()).forGetter(GiftRule::lines),
            Entry.CODEC.listOf().optionalFieldOf("items", List.of()).forGetter(GiftRule::items),
            RelationshipValue.CODEC.optionalFieldOf("min_relationship", DEFAULT_MIN_RELATIONSHIP)
                    .forGetter(GiftRule::minRelationship)
    ).apply(i, GiftRule::new));

    // The id is part of the memory keys, so it must be a single word.
    private static DataResult<String> checkId(String id) {
        // Rejects blank ids, leading or trailing spaces and inner whitespace. For example, "bread"
        // passes, while " bread" and "fresh bread" fail.
        if (id.isBlank() || !id.equals(id.trim()) || id.chars().anyMatch(Character::isWhitespace)) {
            return DataResult.error(() -> "A gift id is a word without spaces: \"" + id + "\"");
        }
        return DataResult.success(id);
    }

    /** The minimum relationship value this rule needs: the stage's minimum, or the plain number. */
    public int requiredRelationship() {
        // A stage takes precedence over a number. When there is no stage, the number must be set,
        // or getAsInt throws.
        return minRelationship.stage()
                .map(RelationshipStage::min)
                .orElseGet(() -> minRelationship.number().getAsInt());
    }

    /** Whether this relationship value is enough for this rule. */
    public boolean allowsRelationship(int relationship) {
        return relationship >= requiredRelationship();
    }

    /** The memory key of the entry at {@code index} of this rule. */
    public String stockKey(int index) {
        // The index is the entry's position in items, so reordering or inserting entries moves the
        // stored counts onto different entries. Example: id "bread", index 2 gives "gift.bread.2".
        return MEMORY_PREFIX + id + "." + index;
    }

    /** The memory key of the last gift of this rule. */
    public String lastKey() {
        // The key is the stock keys without the ".index" suffix. Example: id "bread" gives
        // "gift.bread".
        return MEMORY_PREFIX + id;
    }

    /**
     * When this rule may give. Exactly one is set — {@link #MAP_CODEC} makes it a sum type on disk.
     */
    public sealed interface Timing permits Cooldown, Day, Window {
        /**
         * The three fields sit directly in the rule object. Decoding fails unless exactly one is
         * present, and encoding writes only the one that is set.
         */
        MapCodec<Timing> MAP_CODEC = RecordCodecBuilder.<Raw>mapCodec(i -> i.group(
                StoryDuration.CODEC.optionalFieldOf("cooldown").forGetter(Raw::cooldown),
                Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("day").forGetter(Raw::day),
                Window.CODEC.optionalFieldOf("time").forGetter(Raw::time)
        ).apply(i, Raw::new)).flatXmap(Raw::timing, t -> DataResult.success(Raw.of(t)));

        /** Whether a gift may be given now; {@code last} is the stamp of the last gift, empty when never given. */
        boolean allows(OptionalLong last, long gameTime, long dayTime);

        /** The value to remember once given; it is passed back as {@code last}. */
        long stamp(long gameTime, long dayTime);

        /** A readable description of the current state. */
        String describe(OptionalLong last, long gameTime, long dayTime);
    }

    private record Raw(Optional<Long> cooldown, Optional<Integer> day, Optional<Window> time) {
        DataResult<Timing> timing() {
            // Counts the timings present. Zero timings and several timings are both errors.
            int n = (cooldown.isPresent() ? 1 : 0) + (day.isPresent() ? 1 : 0) + (time.isPresent() ? 1 : 0);
            if (n != 1) {
                return DataResult.error(() -> "A gift rule needs exactly one of cooldown, day and time (found " + n + ")");
            }
            if (cooldown.isPresent()) return DataResult.success(new Cooldown(cooldown.get()));
            if (day.isPresent()) return DataResult.success(new Day(day.get()));
            return DataResult.success(time.get());
        }

        static Raw of(Timing timing) {
            return switch (timing) {
                case Cooldown c -> new Raw(Optional.of(c.ticks), Optional.empty(), Optional.empty());
                case Day d -> new Raw(Optional.empty(), Optional.of(d.day), Optional.empty());
                case Window w -> new Raw(Optional.empty(), Optional.empty(), Optional.of(w));
            };
        }
    }

    /** Every {@code ticks} of game time. */
    public record Cooldown(long ticks) implements Timing {
        @Override
        public boolean allows(OptionalLong last, long gameTime, long dayTime) {
            // The first gift is always allowed. A cooldown of 0 allows every check, and a last
            // stamp later than gameTime blocks until the difference reaches ticks.
            return last.isEmpty() || gameTime - last.getAsLong() >= ticks;
        }

        @Override
        public long stamp(long gameTime, long dayTime) {
            // Stamps game time, not day time, so changing the time of day neither shortens nor
            // resets the cooldown.
            return gameTime;
        }

        @Override
        public String describe(OptionalLong last, long gameTime, long dayTime) {
            if (last.isEmpty()) return "cooldown " + ticks + "t, never given";
            // Example: ticks 2400, last 1000, gameTime 2000 gives 1400t left. At gameTime 3400 or
            // later it reads "over".
            long left = ticks - (gameTime - last.getAsLong());
            return "cooldown " + ticks + "t, " + (left <= 0 ? "over" : left + "t left");
        }
    }

    /**
     * Once, on day {@code day} — counted from day 0 of the day time — and never again.
     */
    public record Day(int day) implements Timing {
        @Override
        public boolean allows(OptionalLong last, long gameTime, long dayTime) {
            // Only while never given and only on that exact day. Example: dayTime 50000 is day 2.
            // Once the day has passed without a gift, this never allows again.
            return last.isEmpty() && Math.floorDiv(dayTime, DAY_TICKS) == day;
        }

        @Override
        public long stamp(long gameTime, long dayTime) {
            return dayTime;
        }

        @Override
        public String describe(OptionalLong last, long gameTime, long dayTime) {
            long today = Math.floorDiv(dayTime, DAY_TICKS);
            return "day " + day + " (today is " + today + "), "
                    + (last.isPresent() ? "given" : (today == day ? "open" : "not given"));
        }
    }

    /**
     * Between two times of day, whatever the day. At most once per occurrence.
     *
     * <p>The occurrence is keyed by the day the window <em>starts</em>, so a window wrapping midnight
     * that is caught again after midnight is the same gift, not a new one.
     */
    public record Window(int from, int to) implements Timing {
        /**
         * Ticks of the day, in the 0..23999 scale used by DAY_TICKS.
         */
        public static final Map<String, Integer> NAMES = Map.of(
                "day", 1000,
                "noon", 6000,
                "night", 13000,
                "midnight", 18000,
                "sunrise", 23000,
                "sunset", 12000
        );

        // A time of day is a tick or one of the names above.
        private static final Codec<Integer> TICK = Codec.either(Codec.intRange(0, 24000), Codec.STRING)
                .flatXmap(e -> e.map(DataResult::success, name -> {
                            // Names are matched case-insensitively, so "Noon" works. Encoding
                            // always writes the number, so a name does not survive a round trip.
                            Integer tick = NAMES.get(name.toLowerCase(Locale.ROOT));
                            return tick == null
                                    ? DataResult.<Integer>error(() -> "Not a time of day (a tick, or one of " + NAMES.keySet() + "): " + name)
                                    : DataResult.success(tick);
                        }),
                        tick -> DataResult.success(Either.left(tick)));

        /**
         * Numeric ticks may be 0..24000. A "to" of 24000 is the end of the day, but a "from" of
         * 24000 is rejected by the check below.
         */
        public static final Codec<Window> CODEC = RecordCodecBuilder.<Window>create(i -> i.group(
                        TICK.fieldOf("from").forGetter(Window::from),
                        TICK.fieldOf("to").forGetter(Window::to)
                ).apply(i, Window::new))
                .validate(w -> w.from >= DAY_TICKS ? DataResult.error(() -> "A window cannot start at the end of the day") : DataResult.success(w));

        /** Whether the tick of day lies in the window; {@code from == to} is the whole day. */
        public boolean contains(int tickOfDay) {
            // Equal ends mean the whole day, not an empty window.
            if (from == to) return true;
            // A non-wrapping window is from inclusive to "to" exclusive. A wrapping window covers
            // from..23999 plus 0..to-1. Example: 13000..1000 contains 20000 and 500 but not 5000.
            return from < to ? tickOfDay >= from && tickOfDay < to : tickOfDay >= from || tickOfDay < to;
        }

        /**
         * The number of the occurrence this day time falls in: keyed by the day it starts on, so a window
         * wrapping midnight is the same occurrence after midnight.
         *
         * @return the day the occurrence started on, or {@link Long#MIN_VALUE} when outside the window
         */
        public long occurrence(long dayTime) {
            // floorMod keeps negative day times inside 0..23999.
            int tick = (int) Math.floorMod(dayTime, DAY_TICKS);
            if (!contains(tick)) return Long.MIN_VALUE;
            long day = Math.floorDiv(dayTime, DAY_TICKS);
            // Example: window 13000..1000, dayTime 48500 is day 2, tick 500. Since 500 < 1000 the
            // occurrence is 1, the same as dayTime 37000 (day 1, tick 13000).
            return from > to && tick < to ? day - 1 : day;
        }

        @Override
        public boolean allows(OptionalLong last, long gameTime, long dayTime) {
            long now = occurrence(dayTime);
            // A last stamp outside the window maps to MIN_VALUE, which never equals a real
            // occurrence, so it does not block.
            return now != Long.MIN_VALUE && (last.isEmpty() || occurrence(last.getAsLong()) != now);
        }

        @Override
        public long stamp(long gameTime, long dayTime) {
            // Stamps day time because occurrence() reads the stamp back as day time.
            return dayTime;
        }

        @Override
        public String describe(OptionalLong last, long gameTime, long dayTime) {
            long now = occurrence(dayTime);
            return "time " + from + ".." + to + " (now " + Math.floorMod(dayTime, DAY_TICKS) + "), "
                    + (now == Long.MIN_VALUE ? "outside the window"
                    : last.isPresent() && occurrence(last.getAsLong()) == now ? "given in this window" : "open");
        }
    }

    public sealed interface Reward permits ItemReward, LootReward, XpReward {}

    /** A stack, components and all. */
    public record ItemReward(ItemStackTemplate item) implements Reward {}

    /** A loot table. */
    public record LootReward(ResourceKey<LootTable> table) implements Reward {}

    /**
     * Xp: rolled between {@code min} and {@code max}, plus {@code perRelationship} for every point of
     * relationship already reached.
     */
    public record XpReward(int min, int max, float perRelationship) implements Reward {
        /** Exactly this many points. */
        public XpReward(int points) {
            this(points, points, 0f);
        }

        /** A range without a relationship bonus. */
        public XpReward(int min, int max) {
            this(min, max, 0f);
        }

        /**
         * This is the lower bound only; roll() gives the actual amount.
         */
        public int points() {
            return min;
        }

        public int roll(int relationship, RandomSource random) {
            // The range is inclusive. Example: 3..5 gives nextInt(3), so 3, 4 or 5. When min >=
            // max the result is always min.
            int base = min >= max ? min : min + random.nextInt(max - min + 1);
            // A negative relationship counts as 0, and the bonus is floored. Example: relationship
            // 7 with 0.5 per point adds 3, so 3..5 becomes 6..8.
            return base + (int) Math.floor((double) Math.max(0, relationship) * perRelationship);
        }
    }

    /**
     * One thing in the pool, with its own weight and its own stock.
     *
     * <p>{@code amount} limits this entry on its own — 0 means no limit.
     */
    public record Entry(Reward reward, int weight, int amount) {
        /** Xp as one number or a {@code {min, max}} range. */
        private record Range(int min, int max) {
            /**
             * Accepts a plain int or {min, max}. The min <= max check only applies to the object
             * form. A range with equal ends is written back as a plain int.
             */
            static final Codec<Range> CODEC = Codec.either(Codec.INT,
                            RecordCodecBuilder.<Range>create(i -> i.group(
                                    Codec.INT.fieldOf("min").forGetter(Range::min),
                                    Codec.INT.fieldOf("max").forGetter(Range::max)
                            ).apply(i, Range::new)).validate(r -> r.min > r.max
                                    ? DataResult.error(() -> "An xp range needs min <= max (" + r.min + " > " + r.max + ")")
                                    : DataResult.success(r)))
                    .xmap(e -> e.map(n -> new Range(n, n), r -> r),
                            r -> r.min == r.max ? Either.<Integer, Range>left(r.min) : Either.right(r));
        }

        // One entry, one reward.
        private record Raw(Optional<ItemStackTemplate> item,
                           Optional<ResourceKey<LootTable>> lootTable,
                           Optional<Range> xp,
                           Optional<Float> perRelationship) {
            DataResult<Reward> reward() {
                // Exactly one reward kind per entry; an entry with none or with several fails to
                // decode.
                int n = (item.isPresent() ? 1 : 0) + (lootTable.isPresent() ? 1 : 0) + (xp.isPresent() ? 1 : 0);
                if (n != 1) return DataResult.error(() -> "A gift entry needs exactly one of item, loot_table and xp (found " + n + ")");
                // per_relationship set on an item or loot entry is an error rather than being
                // ignored.
                if (xp.isEmpty() && perRelationship.isPresent()) {
                    return DataResult.error(() -> "per_relationship only goes with xp");
                }
                if (item.isPresent()) return DataResult.success(new ItemReward(item.get()));
                if (lootTable.isPresent()) return DataResult.success(new LootReward(lootTable.get()));
                float per = perRelationship.orElse(0f);
                // xp 0 is only rejected when there is also no bonus. Xp 0 with per_relationship >
                // 0 is kept.
                if (xp.get().min == 0 && xp.get().max == 0 && per == 0f) {
                    return DataResult.error(() -> "An xp gift of 0 does nothing");
                }
                return DataResult.success(new XpReward(xp.get().min, xp.get().max, per));
            }

            static Raw of(Reward reward) {
                return switch (reward) {
                    case ItemReward r -> new Raw(Optional.of(r.item), Optional.empty(), Optional.empty(), Optional.empty());
                    case LootReward r -> new Raw(Optional.empty(), Optional.of(r.table), Optional.empty(), Optional.empty());
                    case XpReward r -> new Raw(Optional.empty(), Optional.empty(),
                            Optional.of(new Range(r.min, r.max)),
                            r.perRelationship == 0f ? Optional.empty() : Optional.of(r.perRelationship));
                };
            }
        }

        private static final MapCodec<Reward> REWARD = RecordCodecBuilder.<Raw>mapCodec(i -> i.group(
                ItemStackTemplate.CODEC.optionalFieldOf("item").forGetter(Raw::item),
                LootTable.KEY_CODEC.optionalFieldOf("loot_table").forGetter(Raw::lootTable),
                Range.CODEC.optionalFieldOf("xp").forGetter(Raw::xp),
                Codec.FLOAT.optionalFieldOf("per_relationship").forGetter(Raw::perRelationship)
        ).apply(i, Raw::new)).flatXmap(Raw::reward, r -> DataResult.success(Raw.of(r)));

        /**
         * Weight 0 decodes but makes the entry unpickable. Amount defaults to 0, which means no
         * limit.
         */
        public static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                REWARD.forGetter(Entry::reward),
                Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("weight", DEFAULT_WEIGHT).forGetter(Entry::weight),
                Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("amount", 0).forGetter(Entry::amount)
        ).apply(i, Entry::new));

        /** Whether it may still be given, given how often it already has been. */
        public boolean inStock(int given) {
            // Example: amount 3 allows given values 0, 1 and 2, and stops at 3.
            return amount == 0 || given < amount;
        }

        /** Whether the entry can be picked: it has a weight and is in stock. */
        public boolean pickable(int given) {
            // Both conditions must hold: a weight above 0 and remaining stock.
            return weight > 0 && inStock(given);
        }
    }

    public static Builder of(String id) {
        return new Builder(id);
    }

    /**
     * Only the timing count is checked here. The codec checks on id, weights, xp and reward count
     * do not run on rules built this way.
     */
    public static final class Builder {
        private final String id;
        private int weight = DEFAULT_WEIGHT;
        private final List<LootItemCondition> conditions = new ArrayList<>();
        private Timing timing;
        private final List<Component> lines = new ArrayList<>();
        private final List<Entry> items = new ArrayList<>();
        private RelationshipValue minRelationship = DEFAULT_MIN_RELATIONSHIP;

        private Builder(String id) {
            this.id = id;
        }

        public Builder weight(int weight) {
            this.weight = weight;
            return this;
        }

        /** Adds conditions to this rule. */
        public Builder when(LootItemCondition.Builder... conditions) {
            // Each condition builder is built at the moment of this call.
            for (LootItemCondition.Builder c : conditions) {
                this.conditions.add(c.build());
            }
            return this;
        }

        public Builder when(LootItemCondition... conditions) {
            // List.of throws on null elements, so a null condition fails here.
            this.conditions.addAll(List.of(conditions));
            return this;
        }

        // ── When ──
        public Builder cooldown(long ticks) {
            return timing(new Cooldown(ticks));
        }

        /** A {@link StoryDuration}: {@code 12h}, {@code 7d}. */
        public Builder cooldown(String duration) {
            // A parse error is thrown as IllegalArgumentException, immediately.
            return cooldown(StoryDuration.parse(duration).getOrThrow(IllegalArgumentException::new));
        }

        public Builder day(int day) {
            return timing(new Day(day));
        }

        /** Between two ticks of day; wraps when {@code from > to}. */
        public Builder time(int from, int to) {
            return timing(new Window(from, to));
        }

        /**
         * A second cooldown, day or time call throws, mirroring the codec's exactly-one rule.
         */
        private Builder timing(Timing timing) {
            if (this.timing != null) {
                throw new IllegalStateException(id + ": a gift rule has exactly one timing");
            }
            this.timing = timing;
            return this;
        }

        /** Adds a line to this rule. */
        public Builder line(Component text) {
            lines.add(text);
            return this;
        }

        public Builder line(String langKey) {
            return line(Component.translatable(langKey));
        }

        /** Only from {@code stage} up. */
        public Builder minRelationship(RelationshipStage stage) {
            this.minRelationship = RelationshipValue.of(stage);
            return this;
        }

        /** Only from this relationship value up. */
        public Builder minRelationship(int relationship) {
            this.minRelationship = RelationshipValue.of(relationship);
            return this;
        }

        public Builder entry(Entry entry) {
            items.add(entry);
            return this;
        }

        // ── What there is to give ──
        /** {@code count} of an item, with its weight and how often it may be given at most. */
        public Builder item(ItemLike item, int count, int weight, int amount) {
            return entry(new Entry(new ItemReward(new ItemStackTemplate(item.asItem(), count)), weight, amount));
        }

        public Builder item(ItemLike item, int count, int weight) {
            return item(item, count, weight, 0);
        }

        /** One piece, the {@link #DEFAULT_WEIGHT default} weight, no limit. */
        public Builder item(ItemLike item) {
            return item(item, 1, DEFAULT_WEIGHT, 0);
        }

        /** Whatever the template carries: components, count and all. */
        public Builder item(ItemStackTemplate stack, int weight, int amount) {
            return entry(new Entry(new ItemReward(stack), weight, amount));
        }

        public Builder lootTable(ResourceKey<LootTable> table, int weight, int amount) {
            return entry(new Entry(new LootReward(table), weight, amount));
        }

        public Builder lootTable(ResourceKey<LootTable> table, int weight) {
            return lootTable(table, weight, 0);
        }

        /** A loot table by its id. */
        public Builder lootTable(Identifier table, int weight) {
            return lootTable(ResourceKey.create(Registries.LOOT_TABLE, table), weight, 0);
        }

        /** A fixed amount of xp. */
        public Builder xp(int points, int weight, int amount) {
            return entry(new Entry(new XpReward(points), weight, amount));
        }

        /** A fixed amount of xp, no limit. */
        public Builder xp(int points, int weight) {
            return xp(points, weight, 0);
        }

        /**
         * Xp rolled per gift between {@code min} and {@code max}, plus {@code perRelationship} for every
         * point of relationship already reached.
         */
        public Builder xpRange(int min, int max, float perRelationship, int weight, int amount) {
            return entry(new Entry(new XpReward(min, max, perRelationship), weight, amount));
        }

        /** A rolled range without a relationship bonus, no limit. */
        public Builder xpRange(int min, int max, int weight) {
            return xpRange(min, max, 0f, weight, 0);
        }

        public GiftRule build() {
            if (timing == null) {
                throw new IllegalStateException(id + ": a gift rule needs one of cooldown, day and time");
            }
            // Copies the lists so that later builder calls do not change the built rule.
            return new GiftRule(id, weight, List.copyOf(conditions), timing, List.copyOf(lines), List.copyOf(items),
                    minRelationship);
        }
    }
}
