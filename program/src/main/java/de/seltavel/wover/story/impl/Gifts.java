/*
 * Answers a player's gift request to a story NPC and pays it out. offer first checks the NPC and
 * player, then builds a Status per rule through statuses: timing from the player's last-payout
 * stamp, stock from world-wide counts, relationship limits and loot conditions. It picks one
 * available rule by weight, then one pickable item entry by weight, and writes the player stamp
 * and the world stock count. Only after that does give toss items, roll a loot table, or grant or
 * take experience, and the NPC may speak a random line. All randomness comes from one source per
 * request: the static override if set, else the level's source.
 */
package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.GiftRule;
import de.seltavel.wover.story.api.MemoryScope;
import de.seltavel.wover.story.api.MemoryValue;
import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcKey;
import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.api.StoryNpc;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.UUID;
import java.util.function.ToIntFunction;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * Resolves and pays out gift requests: timing, loot conditions, weighted
 * choice, relationship limits and the world-wide stock — plus the reward itself.
 *
 * <p>Every random choice draws from the level's source, unless a source was
 * forced with {@link #setRandom}.
 */
@ApiStatus.Internal
public final class Gifts {
    /** Toss speed toward the player, blocks/tick. */
    public static final double TOSS_SPEED = 0.22;
    /** Upward kick, blocks/tick. */
    public static final double TOSS_LIFT = 0.18;
    /** Pickup delay on tossed gifts, ticks. */
    public static final int PICKUP_DELAY = 15;

    private Gifts() {
    }

    /** Route gift randomness through {@code source}; {@code null} restores per-world random. */
    public static void setRandom(@Nullable RandomSource source) {
        forcedRandom = source;
    }

    /**
     * Volatile so a source installed by setRandom from any thread is seen by the server thread on
     * its next read.
     */
    private static volatile @Nullable RandomSource forcedRandom;

    /**
     * The random source gift moments should draw from: the override when one
     * is set, otherwise the gifter's level's source.
     */
    private static RandomSource random(ServerLevel level) {
        // The field is read once into a local, so a setRandom(null) between the null check and the
        // return cannot hand back null.
        RandomSource forced = forcedRandom;
        return forced != null ? forced : level.getRandom();
    }

    /** A world-clock reading clamped into the non-negative 32-bit range the memory stores. */
    public static int stamp(long time) {
        // Clamps to the top first, then to zero: 3_000_000_000 becomes 2147483647 and -5 becomes
        // 0.
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE, time));
    }

    /** The stamp of {@code player}'s last payout of {@code rule}, if any. */
    public static OptionalLong last(NpcState state, UUID player, GiftRule rule) {
        // Only an Int memory counts as a stamp; a value of any other kind reads as empty, so
        // timing treats the rule as never paid out.
        Optional<MemoryValue> value = state.memory(MemoryScope.PLAYER, player, rule.lastKey());
        return value.isPresent() && value.get() instanceof MemoryValue.Int i
                ? OptionalLong.of(i.value())
                : OptionalLong.empty();
    }

    /** How many of stock {@code index} have gone out across the whole world. */
    public static int given(NpcState state, GiftRule rule, int index) {
        // World scope with no player, so the count is shared by every player who receives from
        // this stock.
        Optional<MemoryValue> value = state.memory(
                MemoryScope.WORLD, null, rule.stockKey(index)
        );
        // A stored negative count reads as 0, and a missing or non-Int value also reads as 0.
        return value.isPresent() && value.get() instanceof MemoryValue.Int i
                ? Math.max(0, i.value())
                : 0;
    }

    /**
     * Forget gift memories of one player, or of every remembered player plus the
     * world-wide stock when {@code player} is empty.
     *
     * @return the number of memories removed
     */
    public static int reset(NpcState state, Optional<UUID> player) {
        int count = 0;
        // The remembered players are copied so that forgetting memories inside the loop never
        // iterates a collection that forget may change.
        List<UUID> players = player.isPresent()
                ? List.of(player.get())
                : new ArrayList<>(state.rememberedPlayers());
        for (UUID id : players) {
            // Only keys starting with "gift." are removed, and count rises only when forget
            // reports a removal.
            for (String key : new ArrayList<>(state.playerMemory(id).keySet())) {
                if (key.startsWith("gift.")
                        && state.forget(MemoryScope.PLAYER, id, key)) count++;
            }
        }
        // World-wide stock counts are cleared only in the all-players reset; a single-player reset
        // leaves them untouched.
        if (player.isEmpty()) {
            for (String key : new ArrayList<>(state.worldMemory().keySet())) {
                if (key.startsWith("gift.")
                        && state.forget(MemoryScope.WORLD, null, key)) count++;
            }
        }
        return count;
    }

    /** Why a rule is or is not on offer right now. */
    public record Status(
            GiftRule rule,
            OptionalLong last,
            boolean timingOk,
            boolean stockOk,
            int relationship,
            boolean relationshipBlocked,
            boolean conditionsHold,
            boolean asked
    ) {
        /** True when the rule can actually be answered. */
        public boolean available() {
            // Everything asked requires, plus the loot conditions, which statuses evaluates only
            // when asked is true.
            return rule.weight() > 0
                    && timingOk
                    && stockOk
                    && !relationshipBlocked
                    && conditionsHold;
        }
    }

    /** The state of every rule for this player, in definition order. */
    public static List<Status> statuses(
            MinecraftServer server,
            NpcState state,
            NpcDefinition def,
            ServerPlayer player,
            RandomSource random
    ) {
        // Both clocks come from the overworld, whatever dimension the player is in.
        long gameTime = server.overworld().getGameTime();
        long dayTime = server.overworld().getOverworldClockTime();
        // With no recorded relationship the player counts as 0 for the rule's limits.
        int relationship = state.relationship(player.getUUID()).orElse(0);
        List<Status> out = new ArrayList<>();
        for (GiftRule rule : def.gifts()) {
            OptionalLong last = last(state, player.getUUID(), rule);
            boolean timingOk = rule.timing().allows(last, gameTime, dayTime);
            // A rule with no item entries is always in stock; otherwise one pickable entry is
            // enough and the loop stops there.
            boolean stockOk = rule.items().isEmpty();
            for (int i = 0; i < rule.items().size() && !stockOk; i++) {
                stockOk = rule.items().get(i).pickable(given(state, rule, i));
            }
            boolean relationshipBlocked = !rule.allowsRelationship(relationship);
            // Loot conditions run only when every cheaper check passes, so they draw from random
            // only then; asked records whether they ran.
            boolean asked = rule.weight() > 0 && timingOk && stockOk && !relationshipBlocked;
            out.add(new Status(
                    rule,
                    last,
                    timingOk,
                    stockOk,
                    relationship,
                    relationshipBlocked,
                    asked && holds(rule.conditions(), player, random),
                    asked
            ));
        }
        return out;
    }

    /** Whether asking this NPC now would get the player a gift: some rule is available. */
    public static boolean wouldGive(
            MinecraftServer server, NpcKey npc, NpcState state, NpcDefinition def, ServerPlayer player
    ) {
        // Conditions are evaluated with the overworld's random source here, since no NPC level is
        // consulted.
        if (def.gifts().isEmpty()) return false;
        return statuses(server, state, def, player, random(server.overworld())).stream().anyMatch(Status::available);
    }

    /** Evaluate a rule's loot conditions with the player as {@code this_entity}. */
    public static boolean holds(
            List<LootItemCondition> conditions,
            ServerPlayer player,
            RandomSource random
    ) {
        if (conditions.isEmpty()) return true;

        // The player is both this_entity and the origin, under the ADVANCEMENT_ENTITY parameter
        // set.
        LootParams params = new LootParams.Builder(player.level())
                .withParameter(LootContextParams.THIS_ENTITY, player)
                .withParameter(LootContextParams.ORIGIN, player.position())
                .create(LootContextParamSets.ADVANCEMENT_ENTITY);
        LootContext context = new LootContext.Builder(params)
                .withOptionalRandomSource(random)
                .create(Optional.empty());
        // Every condition must pass; evaluation stops at the first failure.
        for (LootItemCondition condition : conditions) {
            if (!condition.test(context)) return false;
        }
        return true;
    }

    /** Pick by weight, or empty when everything weighs zero. */
    public static <T> Optional<T> pick(
            List<T> candidates,
            ToIntFunction<T> weigh,
            RandomSource random
    ) {
        // Summed as a long so many large weights cannot overflow, and negative weights count as
        // zero.
        long total = 0;
        for (T candidate : candidates) {
            total += Math.max(0, weigh.applyAsInt(candidate));
        }
        if (total <= 0) return Optional.empty();

        // The roll lies in [0, total), capped because nextInt takes an int. For weights 3, 0, 5
        // the total is 8. A roll of 4 leaves 1 after the first weight, skips the zero, and goes
        // negative on the third. A roll of 2 goes negative at the first.
        long roll = random.nextInt((int) Math.min(total, Integer.MAX_VALUE));
        for (T candidate : candidates) {
            // weigh is called twice per candidate, so it must return the same value both times for
            // the walk to match the total.
            int w = Math.max(0, weigh.applyAsInt(candidate));
            if (w == 0) continue;

            roll -= w;
            if (roll < 0) return Optional.of(candidate);
        }
        return Optional.empty();
    }

    /**
     * Answer a gift request. Pays out, stamps memory, and picks a line.
     *
     * @return whether a rule was answered
     */
    public static boolean offer(
            StoryNpc npc, ServerPlayer player, Optional<String> rule
    ) {
        // Gifts are answered only on the server side.
        if (!(npc.level() instanceof ServerLevel level)) return false;
        if (npc.isRemoved() || !npc.isAlive() || npc.isSleeping()) return false;

        MinecraftServer server = level.getServer();
        // The NPC must also be bound on this server, and the player alive and not a spectator.
        if (!npc.isBound(server) || player.isSpectator() || !player.isAlive()) return false;

        Optional<NpcKey> found = npc.character();
        Optional<NpcDefinition> def = found.flatMap(k -> k.get(level));
        // Without a character, a registered definition or any gift rules there is nothing to
        // answer.
        if (found.isEmpty() || def.isEmpty() || def
                .get()
                .gifts()
                .isEmpty()) return false;

        NpcState state = found.get().state(server);
        // One source serves the whole request, so a forced source drives the conditions, both
        // picks, the reward and the line.
        RandomSource random = random(level);

        List<Status> available = new ArrayList<>();
        for (Status status : statuses(server, state, def.get(), player, random)) {
            // When a rule id is requested, only that rule may be chosen; with none, any available
            // rule may be.
            if (status.available()
                    && rule
                    .map(id -> id.equals(status.rule().id()))
                    .orElse(true)) {
                available.add(status);
            }
        }
        // Available rules all weigh more than zero, so the pick is empty only when none are
        // available.
        Optional<Status> chosen = pick(available, s -> s.rule().weight(), random);
        if (chosen.isEmpty()) return false;

        GiftRule r = chosen.get().rule();

        Optional<Integer> entry = Optional.empty();
        // Pickability is recomputed from current counts. If every pickable entry weighs zero, this
        // returns false before any memory is written.
        if (!r.items().isEmpty()) {
            List<Integer> pickable = new ArrayList<>();
            for (int i = 0; i < r.items().size(); i++) {
                if (r.items().get(i).pickable(given(state, r, i))) pickable.add(i);
            }
            entry = pick(pickable, i -> r
                    .items()
                    .get(i)
                    .weight(), random);
            if (entry.isEmpty()) return false;
        }

        long gameTime = server.overworld().getGameTime();
        long dayTime = server.overworld().getOverworldClockTime();
        // The player's stamp is written before the reward is paid, keyed by the rule's last key.
        state.remember(MemoryScope.PLAYER,
                player.getUUID(),
                r.lastKey(),
                MemoryValue.of(stamp(r.timing().stamp(gameTime, dayTime)))
        );
        // Only entries with a positive amount are counted against stock; amount 0 is treated as
        // unlimited, as remaining shows. A count of 2 becomes 3.
        if (entry.isPresent() && r
                .items()
                .get(entry.get())
                .amount() > 0) {
            int count = given(state, r, entry.get()) + 1;
            state.remember(MemoryScope.WORLD,
                    null,
                    r.stockKey(entry.get()),
                    MemoryValue.of(count)
            );
        }

        // A rule without items pays nothing, yet it still stamps memory, may speak, and returns
        // true.
        if (entry.isPresent()) {
            give(level, npc, player,
                    r
                            .items()
                            .get(entry.get())
                            .reward(),
                    state.relationship(player.getUUID()).orElse(0), random
            );
        }

        // The spoken line is chosen uniformly from the rule's lines.
        if (!r.lines().isEmpty()) {
            Component line = r
                    .lines()
                    .get(random.nextInt(r
                            .lines()
                            .size()));
            StorySpeech.say(npc, line, Optional.empty());
        }
        return true;
    }

    private static void give(
            ServerLevel level,
            StoryNpc npc,
            ServerPlayer player,
            GiftRule.Reward reward,
            int relationship,
            RandomSource random
    ) {
        switch (reward) {
            // A fresh stack is created from the entry's item and tossed toward the player.
            case GiftRule.ItemReward r -> drop(level, npc, player, r
                    .item()
                    .create(), random);
            case GiftRule.LootReward r -> {
                // The table is rolled with the NPC as this_entity at its own position, using the
                // GIFT parameter set, and each resulting stack is tossed separately.
                LootTable table = level
                        .getServer()
                        .reloadableRegistries()
                        .getLootTable(r.table());
                LootParams params = new LootParams.Builder(level)
                        .withParameter(LootContextParams.THIS_ENTITY, npc)
                        .withParameter(LootContextParams.ORIGIN, npc.position())
                        .create(LootContextParamSets.GIFT);
                for (ItemStack stack : table.getRandomItems(params, random)) {
                    drop(level, npc, player, stack, random);
                }
            }
            case GiftRule.XpReward r -> {
                // A positive roll spawns orbs 0.3 above the NPC, aimed at the player; a negative
                // roll removes that much experience directly; zero does nothing.
                int points = r.roll(relationship, random);
                if (points > 0) {
                    ExperienceOrb.awardWithDirection(
                            level,
                            npc.position().add(0.0, 0.3, 0.0),
                            toward(npc, player, 0.12, 0.1),
                            points
                    );
                } else if (points < 0) {
                    takeExperience(player, -points);
                }
            }
        }
    }

    private static void drop(
            ServerLevel level,
            StoryNpc npc,
            ServerPlayer player,
            ItemStack stack,
            RandomSource random
    ) {
        // Empty stacks produce no entity.
        if (stack.isEmpty()) return;

        Vec3 v = toward(npc, player, TOSS_SPEED, TOSS_LIFT);
        // Each horizontal component gets up to ±0.02 of random offset, which spreads several
        // stacks from one loot roll slightly.
        Vec3 jitter = new Vec3(
                (random.nextDouble() - 0.5) * 0.04,
                0.0,
                (random.nextDouble() - 0.5) * 0.04
        );
        // Spawned 0.3 above the NPC's feet with the aimed velocity; the vertical part is not
        // jittered.
        ItemEntity item = new ItemEntity(level,
                npc.getX(),
                npc.getY() + 0.3,
                npc.getZ(),
                stack,
                v.x + jitter.x,
                v.y,
                v.z + jitter.z
        );
        item.setPickUpDelay(PICKUP_DELAY);
        level.addFreshEntity(item);
    }

    private static Vec3 toward(
            StoryNpc npc, ServerPlayer player, double speed, double lift
    ) {
        // Only the horizontal direction is normalised and scaled to speed, and lift is added as
        // the vertical part. For dx 3 and dz 4 the length is 5, so a speed of 0.22 gives (0.132,
        // lift, 0.176).
        double dx = player.getX() - npc.getX();
        double dz = player.getZ() - npc.getZ();
        double length = Math.sqrt(dx * dx + dz * dz);
        // When the NPC and player share nearly the same x and z, dividing by the tiny length is
        // avoided and the throw goes straight up.
        if (length < 1.0e-4) {
            dx = 0.0;
            dz = 0.0;
        } else {
            dx = dx / length * speed;
            dz = dz / length * speed;
        }
        return new Vec3(dx, lift, dz);
    }


    /** Experience needed to go from {@code level} to {@code level + 1}. */
    public static int pointsForNextLevel(int level) {
        // The cost grows by 2, 5 or 9 per level in three bands: level 10 costs 27, level 20 costs
        // 62 and level 35 costs 157.
        if (level >= 30) return 112 + (level - 30) * 9;
        if (level >= 15) return 37 + (level - 15) * 5;
        return 7 + level * 2;
    }

    /** Total experience held at exactly {@code level}, rounded to whole points. */
    public static long pointsToReach(int level) {
        long l = level;
        // Each band continues from the previous one. Level 16 holds 352, and level 17 holds 394 =
        // 352 + the 42 that level 16 costs. Level 32 holds 1628 = 1507 at level 31 + 121.
        if (level <= 16) return l * l + 6L * l;
        if (level <= 31) return Math.round(2.5 * l * l - 40.5 * l + 360.0);

        return Math.round(4.5 * l * l - 162.5 * l + 2220.0);
    }

    /** Total experience for a level plus progress towards the next one. */
    public static long totalPoints(int level, float progress) {
        // Progress is the fraction of the next level's cost, rounded: level 10 at 0.5 is 160 +
        // round(13.5) = 174.
        return pointsToReach(level) + Math.round(progress * pointsForNextLevel(level));
    }

    /** Inverse of {@link #totalPoints}: the level and leftover progress points for {@code total}. */
    public static int[] levelOf(long total) {
        int level = 0;
        long rest = Math.max(0L, total);
        // Walks up from level 0, subtracting each level's cost: 174 drops through levels 0 to 9
        // (160 in total), leaving 14 below the 27 that level 10 costs, so {10, 14}.
        while (rest >= pointsForNextLevel(level)) {
            rest -= pointsForNextLevel(level);
            level++;
        }
        return new int[]{level, (int) rest};
    }

    /** Take up to {@code points} of experience from {@code player}, never below zero. */
    public static int takeExperience(ServerPlayer player, int points) {
        // The total is derived from level and progress, not from the player's totalExperience
        // field.
        long total = totalPoints(player.experienceLevel, player.experienceProgress);
        // Negative requests take nothing, and a request larger than the total is capped at the
        // total.
        int taken = (int) Math.min(Math.max(0, points), total);
        if (taken <= 0) return 0;

        // The remaining total is split back into a level and leftover points, which replace the
        // player's current level and progress.
        int[] now = levelOf(total - taken);
        player.setExperienceLevels(now[0]);
        player.setExperiencePoints(now[1]);
        // totalExperience is lowered separately and kept at or above zero.
        player.totalExperience = Mth.clamp(player.totalExperience - taken, 0, Integer.MAX_VALUE);
        return taken;
    }

    /** The player's experience as a single comparable number. */
    public static long points(ServerPlayer player) {
        return totalPoints(player.experienceLevel, player.experienceProgress);
    }

    /** How many of an item stock remain; empty means unlimited. */
    public static OptionalInt remaining(NpcState state, GiftRule rule, int index) {
        GiftRule.Entry entry = rule.items().get(index);
        // An amount of 0 marks an unlimited stock.
        if (entry.amount() == 0) return OptionalInt.empty();

        // Never negative: an amount of 5 with 7 already given leaves 0.
        return OptionalInt.of(Math.max(0, entry.amount() - given(state, rule, index)));
    }
}
