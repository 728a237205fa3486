package de.seltavel.wover.story.impl.home;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.HomeCheck;
import de.seltavel.wover.story.api.HomeFor;
import de.seltavel.wover.story.api.HomeOutcome;
import de.seltavel.wover.story.api.HomeRules;
import de.seltavel.wover.story.api.MemoryScope;
import de.seltavel.wover.story.api.MemoryValue;
import de.seltavel.wover.story.api.NpcKey;
import de.seltavel.wover.story.api.NpcKeys;
import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.api.QuestRegistry;
import de.seltavel.wover.story.api.QuestStatus;
import de.seltavel.wover.story.api.StoryDataComponents;
import de.seltavel.wover.story.impl.HomeLogic;
import de.seltavel.wover.story.impl.Quests;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractBedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * Tracks the home item placed for an NPC: where it stands, which quest and player it belongs to,
 * and how the room around it rates. Rooms are reviewed on placement, on use of the item, and by a
 * periodic audit while the placing player is near. Everything is kept as world memory on the NPC.
 */
@ApiStatus.Internal
public final class HomeRooms {
    /**
     * The quest record is stored as "playerUUID|questId"; the questId field is empty when no quest
     * is bound. questRunning, questId and questPlayer split this record on "|".
     */
    public static final String KEY_QUEST = "home_quest";
    /**
     * The item record is stored as "dimension|x|y|z|playerUUID". parse reads exactly this order,
     * so the writer in place and parse must change together.
     */
    public static final String KEY_ITEM = "home_item";
    public static final String KEY_STACK = "home_stack";
    public static final String KEY_MIGRATED = "home_migrated";
    /** Game ticks before a rated room is rated again. */
    public static final int CACHE_TICKS = 40;
    /** Game ticks between two passes of the reviewer — 5 seconds. */
    public static final int AUDIT_INTERVAL = 100;
    /** The audit only looks at an item whose placing player is within this distance — 48 blocks. */
    public static final double AUDIT_DISTANCE = 48.0;
    /** Search radius for a bed around a home item that is not a bed itself. */
    public static final int BED_RADIUS = 6;
    /** Game ticks between two use-triggered reviews per player. */
    private static final int USE_COOLDOWN = 10;
    /**
     * The time is the server tick count when the rating was measured. The rules are kept as their
     * hashCode, not the object itself.
     */
    private record Cached(long time, int rules, HomeCheck check) {}

    /**
     * Keyed by NPC, with one entry each; a check with other rules replaces that NPC's entry. All
     * these maps are static and live until clear.
     */
    private static final Map<Identifier, Cached> CACHE = new HashMap<>();
    /** Last outcome per NPC — the audit reports when it changes. */
    private static final Map<Identifier, HomeOutcome> AUDITED = new HashMap<>();
    /** Per-player use cooldown. */
    private static final Map<java.util.UUID, Long> USED = new HashMap<>();

    /** Home item about to be placed on this thread: set by {@link #aboutToPlace}, taken by {@link #afterPlaced}. */
    private static final ThreadLocal<ItemStack> PLACING = new ThreadLocal<>();

    private HomeRooms() {}

    /**
     * PLACING.remove only clears the calling thread's value.
     */
    public static void clear() {
        CACHE.clear();
        AUDITED.clear();
        USED.clear();
        PLACING.remove();
    }

    // ------------------------------------------------------------------ state

    private static NpcState state(MinecraftServer server, Identifier npc) {
        return NpcKeys.npc(npc).state(server);
    }

    /**
     * Only Text values count. A value of another kind under the key reads as absent.
     */
    private static Optional<String> text(NpcState state, String key) {
        return state.memory(MemoryScope.WORLD, null, key)
                .filter(v -> v instanceof MemoryValue.Text)
                .map(MemoryValue::display);
    }

    /**
     * Overwrites any existing quest record, including one that place started.
     */
    public static void begin(MinecraftServer server, Identifier npc, ServerPlayer player, Optional<Identifier> quest) {
        state(server, npc).remember(MemoryScope.WORLD, null, KEY_QUEST,
                MemoryValue.of(player.getUUID() + "|" + quest.map(Identifier::toString).orElse("")));
        invalidate(npc);
    }

    public static void end(MinecraftServer server, Identifier npc) {
        NpcState state = state(server, npc);
        state.forget(MemoryScope.WORLD, null, KEY_QUEST);
        state.forget(MemoryScope.WORLD, null, KEY_ITEM);
        state.forget(MemoryScope.WORLD, null, KEY_STACK);
        state.forget(MemoryScope.WORLD, null, KEY_MIGRATED);
        invalidate(npc);
    }

    /** {@code false} without a home quest record. With one, it counts as running when no quest is
     *  bound, when the player is offline, or when the bound quest is {@link QuestStatus#ACTIVE}. */
    public static boolean questRunning(MinecraftServer server, Identifier npc) {
        Optional<String> value = text(state(server, npc), KEY_QUEST);
        if (value.isEmpty()) return false;
        // The -1 limit keeps a trailing empty field, so "uuid|" gives two parts with an empty
        // quest, which counts as running. A malformed UUID makes UUID.fromString throw.
        var parts = value.get().split("\\|", -1);
        if (parts.length < 2 || parts[1].isEmpty()) return true;
        ServerPlayer player = server.getPlayerList().getPlayer(java.util.UUID.fromString(parts[0]));
        if (player == null) return true; // offline – keep waiting
        var quest = ResourceKey.create(QuestRegistry.QUEST_REGISTRY, Identifier.parse(parts[1]));
        return Quests.hasStatus(player, quest, QuestStatus.ACTIVE, java.util.Optional.empty());
    }

    public static Optional<Identifier> questId(MinecraftServer server, Identifier npc) {
        return text(state(server, npc), KEY_QUEST)
                .map(v -> v.split("\\|", -1))
                .filter(p -> p.length > 1 && !p[1].isEmpty())
                .map(p -> Identifier.parse(p[1]));
    }

    /**
     * Empty when there is no record or the player is offline, because a null from getPlayer
     * becomes an empty Optional.
     */
    public static Optional<ServerPlayer> questPlayer(MinecraftServer server, Identifier npc) {
        return text(state(server, npc), KEY_QUEST)
                .map(v -> v.split("\\|", -1)[0])
                .map(java.util.UUID::fromString)
                .map(id -> server.getPlayerList().getPlayer(id));
    }

    // --------------------------------------------------------------- placement

    /** Where the item stands. */
    public record Placed(ResourceKey<Level> dimension, BlockPos pos, java.util.UUID player) {}

    public static Optional<Placed> placed(MinecraftServer server, Identifier npc) {
        return text(state(server, npc), KEY_ITEM).flatMap(HomeRooms::parse);
    }

    /**
     * Any malformed record, such as missing fields, a bad number or a bad UUID, fails inside the
     * try and gives empty instead of throwing.
     */
    private static Optional<Placed> parse(String value) {
        try {
            String[] p = value.split("\\|");
            return Optional.of(new Placed(
                    ResourceKey.create(Registries.DIMENSION, Identifier.parse(p[0])),
                    new BlockPos(Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3])),
                    java.util.UUID.fromString(p[4])));
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }

    /** The placed item stack with its components, decoded with this server's registries. */
    public static Optional<ItemStack> placedStack(MinecraftServer server, Identifier npc) {
        // Invalid JSON or a stack the codec rejects gives empty.
        return text(state(server, npc), KEY_STACK).flatMap(json -> {
            try {
                var element = com.google.gson.JsonParser.parseString(json);
                return net.minecraft.world.item.ItemStack.CODEC
                        .parse(server.registryAccess().createSerializationContext(com.mojang.serialization.JsonOps.INSTANCE), element)
                        .result();
            } catch (RuntimeException e) {
                return Optional.empty();
            }
        });
    }

    /** NPCs of the story that currently have a home item placed. */
    public static List<Identifier> withPlacedItem(MinecraftServer server) {
        var story = de.seltavel.wover.story.api.StoryState.get(server);
        // Only checks that an item record exists, not that its block still stands. check forgets
        // records whose block is gone.
        return story.npcIds().stream().filter(id -> text(story.npc(id), KEY_ITEM).isPresent()).toList();
    }

    /** Forget the cached rating of an NPC's room, so the next check measures again. */
    public static void invalidate(Identifier npc) {
        CACHE.remove(npc);
    }

    // ---------------------------------------------------------------- reviewer

    /** Remembers a single copy of a home item that is about to be placed; any other stack
     *  clears what was remembered. */
    public static void aboutToPlace(ItemStack stack) {
        if (!stack.isEmpty() && stack.get(StoryDataComponents.HOME_FOR) != null) {
            PLACING.set(stack.copyWithCount(1));
        } else {
            PLACING.remove();
        }
    }

    /** A block was placed: bind the remembered home item to its NPC and rate the room once. */
    public static void afterPlaced(ServerLevel level, ServerPlayer player, BlockPos pos) {
        // The stack is taken and cleared before any test, so an earlier pending stack never
        // carries over to a later placement on this thread.
        ItemStack stack = PLACING.get();
        PLACING.remove();
        // Only block items become home items; any other stack is dropped here.
        if (stack == null || !(stack.getItem() instanceof BlockItem)) return;
        HomeFor mark = stack.get(StoryDataComponents.HOME_FOR);
        if (mark == null) return;
        place(level, player, pos, stack, mark);
    }

    /** Binds a placed home item to its NPC: remembers dimension, position, placing player and the
     *  stack, starts the quest record if there is none, and reviews the room. */
    public static void place(ServerLevel level, ServerPlayer player, BlockPos pos, ItemStack stack, HomeFor mark) {
    	MinecraftServer server = level.getServer();
        NpcKey key = NpcKeys.npc(mark.npc());
        NpcState state = key.state(server);
        ItemStack single = stack.copyWithCount(1);
        // Written in the exact field order parse expects.
        state.remember(MemoryScope.WORLD, null, KEY_ITEM, MemoryValue.of(
                level.dimension().identifier() + "|" + pos.getX() + "|" + pos.getY() + "|" + pos.getZ() + "|" + player.getUUID()));
        net.minecraft.world.item.ItemStack.CODEC
                .encodeStart(server.registryAccess().createSerializationContext(com.mojang.serialization.JsonOps.INSTANCE), single)
                .result().ifPresent(json -> state.remember(MemoryScope.WORLD, null, KEY_STACK,
                        MemoryValue.of(json.toString())));
        // A new position needs its own migration.
        state.forget(MemoryScope.WORLD, null, KEY_MIGRATED);
        // Start the quest record if none was begun.
        if (text(state, KEY_QUEST).isEmpty()) {
            // An existing record keeps its player and quest; only a missing one is filled from
            // this placement.
            state.remember(MemoryScope.WORLD, null, KEY_QUEST,
                    MemoryValue.of(player.getUUID() + "|" + mark.quest().map(Identifier::toString).orElse("")));
        }
        invalidate(mark.npc());
        // review below records the outcome for the new position, so the audit never compares it
        // with the old position's outcome.
        AUDITED.remove(mark.npc());
        // Only logged; the review below reports to the player.
        LibWoverStory.C.LOG.debug("{} got its home item at {}", mark.npc(), pos.toShortString());
        // force is true because the cache was just invalidated anyway and the new position must be
        // measured now.
        review(server, mark.npc(), player, true);
    }

    /**
     * Rate the room, tell the player (if any), remember the outcome and migrate the home if
     * warranted.
     *
     * @param force drop the cached rating first
     * @return the rating
     */
    public static HomeCheck review(MinecraftServer server, Identifier npc, @Nullable ServerPlayer player, boolean force) {
        // The cache is dropped before check, the outcome is recorded after it, and migration runs
        // last, so it sees this exact rating.
        if (force) invalidate(npc);
        HomeCheck check = check(server, npc, Optional.empty());
        if (player != null) player.sendSystemMessage(HomeReports.line(npc, check), true);
        AUDITED.put(npc, check.outcome());
        maybeMigrate(server, npc, check);
        return check;
    }

    /** A player used a block: if it is part of a home item, review that room for the player. */
    public static void onUse(ServerLevel level, ServerPlayer player, BlockPos pos) {
        MinecraftServer server = level.getServer();
        long now = server.getTickCount();
        // Only the first NPC whose item covers pos is reviewed. The cooldown is consulted only on
        // a match, so using other blocks never spends it.
        for (Identifier npc : withPlacedItem(server)) {
            if (!isItem(level, npc, pos)) continue;
            // Per-player cooldown, so repeated use does not spam reports.
            Long last = USED.get(player.getUUID());
            // With a cooldown of 10, a use at tick 105 after a review at 100 is ignored; a use at
            // 110 reviews again.
            if (last != null && now - last < USE_COOLDOWN) return;
            USED.put(player.getUUID(), now);
            review(server, npc, player, true);
            return;
        }
    }

    private static boolean isItem(ServerLevel level, Identifier npc, BlockPos pos) {
        Optional<Placed> placed = placed(level.getServer(), npc);
        // An item in another dimension never matches, even at the same coordinates.
        if (placed.isEmpty() || !placed.get().dimension().equals(level.dimension())) return false;
        if (placed.get().pos().equals(pos)) return true;
        // A bed counts from either half.
        return cellsOf(level, placed.get().pos()).contains(pos);
    }

    /**
     * A block broke: if it is part of a home item, the NPC forgets the item. Outside creative mode
     * the stored stack is dropped in place of the block.
     *
     * @return {@code false} when the break was handled here
     */
    public static boolean onBreak(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state) {
        // Only the first matching NPC is handled. In creative mode, or without a decodable stored
        // stack, the memory is still forgotten but true lets the normal break continue.
        MinecraftServer server = level.getServer();
        for (Identifier npc : withPlacedItem(server)) {
            if (!isItem(level, npc, pos)) continue;
            Optional<ItemStack> stack = placedStack(server, npc);
            Optional<Placed> placed = placed(server, npc);
            // Resolve the bed head while the block is still there.
            BlockPos head = HomeLogic.headOf(placed.map(Placed::pos).orElse(pos),
                    level.getBlockState(placed.map(Placed::pos).orElse(pos)));
            NpcState npcState = state(server, npc);
            npcState.forget(MemoryScope.WORLD, null, KEY_ITEM);
            npcState.forget(MemoryScope.WORLD, null, KEY_STACK);
            npcState.forget(MemoryScope.WORLD, null, KEY_MIGRATED);
            invalidate(npc);
            AUDITED.remove(npc);
            HomeLogic.bedGone(level, head, player);
            if (!player.isCreative() && stack.isPresent()) {
                // No drops from the block itself, so only the stored stack with its components
                // comes out.
                level.destroyBlock(pos, false, player);
                Block.popResource(level, pos, stack.get());
                player.sendSystemMessage(
                        Component.translatable("wover.story.home.taken_back", NpcKeys.npc(npc).name()), true);
                return false;
            }
            return true;
        }
        return true;
    }

    /** The cells an item occupies — both halves of a bed, otherwise just the position. */
    public static Set<BlockPos> cellsOf(ServerLevel level, BlockPos pos) {
        // Always contains pos. For a bed it also contains headOf's result, and when pos is that
        // head, the cell behind its facing. The set removes a duplicate head.
        Set<BlockPos> cells = new HashSet<>();
        cells.add(pos);
        BlockState state = level.getBlockState(pos);
        if (state.is(BlockTags.BEDS)) {
            BlockPos head = HomeLogic.headOf(pos, state);
            cells.add(head);
            if (head.equals(pos) && state.hasProperty(AbstractBedBlock.FACING)) {
                cells.add(pos.relative(state.getValue(AbstractBedBlock.FACING).getOpposite()));
            }
        }
        return cells;
    }

    // ------------------------------------------------------------------ rating

    /**
     * Rate the room around the NPC's home item, cached for {@link #CACHE_TICKS}. An item whose
     * block is gone is forgotten.
     *
     * @param override rules to use instead of the item's own
     */
    public static HomeCheck check(MinecraftServer server, Identifier npc,
            Optional<de.seltavel.wover.story.api.HomeRules> override) {
        Optional<Placed> placed = placed(server, npc);
        if (placed.isEmpty()) return HomeCheck.NOT_PLACED;
        // The level the item was placed in.
        ServerLevel level = server.getLevel(placed.get().dimension());
        // An unloaded chunk or missing level gives NOT_PLACED but keeps the records, because the
        // block cannot be seen.
        if (level == null || !level.hasChunkAt(placed.get().pos())) return HomeCheck.NOT_PLACED;

        Optional<ItemStack> stack = placedStack(server, npc);

        // An item whose block is gone, or replaced by another block, is forgotten.
        BlockState block = level.getBlockState(placed.get().pos());
        // Air always forgets the item. A different block forgets it only when the stored stack
        // decodes to a block item.
        if (block.isAir() || (stack.isPresent() && stack.get().getItem() instanceof BlockItem item
                && !block.is(item.getBlock()))) {
            NpcState npcState = state(server, npc);
            npcState.forget(MemoryScope.WORLD, null, KEY_ITEM);
            npcState.forget(MemoryScope.WORLD, null, KEY_STACK);
            npcState.forget(MemoryScope.WORLD, null, KEY_MIGRATED);
            invalidate(npc);
            return HomeCheck.NOT_PLACED;
        }

        // Precedence is the override, then the rules in the stored stack's HOME_FOR, then
        // HOME_RULES.NONE.
        HomeRules rules = override.orElseGet(() -> stack
                .map(s -> s.get(StoryDataComponents.HOME_FOR))
                .map(HomeFor::rules).orElse(HomeRules.NONE));

        // The rules are part of the cache key, so an override never gets another rule set's
        // answer. A clock that went backwards also misses the cache.
        long now = server.getTickCount();
        Cached cached = CACHE.get(npc);
        // Measured at tick 200, the cached rating serves ticks 200 to 239; tick 240, or any tick
        // below 200, measures again.
        if (cached != null && cached.rules() == rules.hashCode()
                && now - cached.time() < CACHE_TICKS && now >= cached.time()) {
            return cached.check();
        }

        HomeCheck result = measure(level, placed.get().pos(), rules);
        CACHE.put(npc, new Cached(now, rules.hashCode(), result));
        return result;
    }

    /**
     * Scan and rate the room at {@code pos}, uncached, with the beauty rule set resolved from the
     * level's registries.
     */
    public static HomeCheck measure(ServerLevel level, BlockPos pos, HomeRules rules) {
        // The scan starts from every cell of the item, so a bed is measured from both halves,
        // capped at the rules' maxBlocks.
        RoomScan scan = RoomScan.of(new LevelRoomBlocks(level), cellsOf(level, pos), rules.maxBlocks());
        return rate(scan, rules, de.seltavel.wover.story.impl.BeautyRuleSetsImpl
                .resolve(level.registryAccess(), rules.beautyRuleSet()));
    }

    /** Rate a gathered scan with the shipped default beauty rules; a world passes its own through
     *  {@link #rate(RoomScan, HomeRules, de.seltavel.wover.story.api.BeautyRuleSet)}. */
    public static HomeCheck rate(RoomScan scan, HomeRules rules) {
        return rate(scan, rules, de.seltavel.wover.story.api.BeautyRuleSets.shippedDefault());
    }

    /** Rate a gathered scan with the given beauty rules. */
    public static HomeCheck rate(RoomScan scan, HomeRules rules,
            de.seltavel.wover.story.api.BeautyRuleSet beauty) {
        HomeBeauty.Score score = HomeBeauty.score(scan, beauty);
        List<HomeCheck.Part> parts = score.parts().stream().map(HomeRooms::part).toList();
        int doors = scan.doors().size();
        return new HomeCheck(
                true, scan.enclosed(), scan.sky(), scan.capped(), doors, scan.volume(),
                score.score(), parts,
                rules.outcome(scan.enclosed(), doors, scan.volume(), score.score()),
                rules);
    }

    /** A beauty part as a report part, with its tags as translatable components. */
    private static HomeCheck.Part part(HomeBeauty.Part p) {
        de.seltavel.wover.story.api.BeautyRule rule = p.rule();
        List<net.minecraft.network.chat.Component> tags = rule.tags().stream()
                .map(t -> net.minecraft.network.chat.Component.translatable(t.translationKey()))
                .toList();
        // Double.NaN stands for a rule without a cap.
        return new HomeCheck.Part(rule.id(), p.points(), p.count(),
                rule.label(), rule.cap().orElse(Double.NaN), rule.suggest(), tags);
    }

    // ----------------------------------------------------------------- migrate

    /** Migrates the NPC's home once per item position when the rules allow it and the outcome is
     *  at least {@link HomeOutcome#MINIMUM}; the placing player has to be online. */
    private static void maybeMigrate(MinecraftServer server, Identifier npc, HomeCheck check) {
        if (!check.placed() || !check.rules().migrate() || !check.outcome().atLeast(HomeOutcome.MINIMUM)) return;
        NpcState state = state(server, npc);
        Optional<Placed> placed = placed(server, npc);
        if (placed.isEmpty()) return;
        // The marker holds only x|y|z, not the dimension.
        String where = placed.get().pos().getX() + "|" + placed.get().pos().getY() + "|" + placed.get().pos().getZ();
        if (text(state, KEY_MIGRATED).filter(where::equals).isPresent()) return;
        Optional<ServerPlayer> player = server.getPlayerList().getPlayers().stream()
                .filter(p -> p.getUUID().equals(placed.get().player())).findFirst();
        if (player.isEmpty()) return;
        // The marker is written only when migration succeeds, so a failed migration is tried again
        // at the next review or audit.
        if (HomeLogic.migrate(server, npc, player.get())) {
            state.remember(MemoryScope.WORLD, null, KEY_MIGRATED, MemoryValue.of(where));
        }
    }

    // ---------------------------------------------------------------- resolver

    /** The NPC whose placed home item is the bed with this head, in this level. */
    public static Optional<Identifier> reservedFor(ServerLevel level, de.seltavel.wover.story.api.StoryState story,
            BlockPos bed) {
        for (Identifier id : story.npcIds()) {
            // Unlike placed, this reads existing NPC state from the given story.
            Optional<Placed> placed = story.existingNpc(id)
                    .flatMap(s -> text(s, KEY_ITEM)).flatMap(HomeRooms::parse);
            if (placed.isEmpty() || !placed.get().dimension().equals(level.dimension())) continue;
            // Items in unloaded chunks are skipped, not forgotten. The first matching NPC in
            // npcIds order wins.
            if (!level.hasChunkAt(placed.get().pos())) continue;
            BlockState state = level.getBlockState(placed.get().pos());
            if (state.is(BlockTags.BEDS) && HomeLogic.headOf(placed.get().pos(), state).equals(bed)) {
                return Optional.of(id);
            }
        }
        return Optional.empty();
    }

    /** The bed head of the home item if it is a bed, otherwise a bed found within
     *  {@link #BED_RADIUS} of it. */
    public static Optional<BlockPos> bedFor(ServerLevel level, Identifier npc, Placed placed) {
        BlockState state = level.getBlockState(placed.pos());
        // A bed item answers with its own head without searching.
        if (state.is(BlockTags.BEDS)) return Optional.of(HomeLogic.headOf(placed.pos(), state));
        return HomeLogic.findBedForHome(level, npc, placed.pos(), BED_RADIUS, true);
    }

    // --------------------------------------------------------------- watching

    /** Periodic audit: re-rates homes whose placing player is near while the quest runs, and
     *  reports changed outcomes. */
    public static void tick(MinecraftServer server) {
        // Runs on ticks 17, 117, 217, and so on, once every AUDIT_INTERVAL.
        if (server.getTickCount() % AUDIT_INTERVAL != 17) return;
        for (Identifier npc : withPlacedItem(server)) {
            Optional<Placed> placed = placed(server, npc);
            Optional<ServerPlayer> player = placed.flatMap(p -> server.getPlayerList().getPlayers().stream()
                    .filter(x -> x.getUUID().equals(p.player())).findFirst());
            // Only measure near the online placing player, in the item's dimension.
            if (placed.isEmpty() || player.isEmpty()) continue;
            if (player.get().level().dimension() != placed.get().dimension()) continue;
            // Squared distances avoid a root: 48 × 48 = 2304, so a player 49 blocks straight away
            // is skipped.
            if (player.get().blockPosition().distSqr(placed.get().pos()) > AUDIT_DISTANCE * AUDIT_DISTANCE) continue;
            if (!questRunning(server, npc)) continue;
            // Forced fresh, so the audit never reports a cached rating.
            invalidate(npc);
            HomeCheck check = check(server, npc, Optional.empty());
            // put returns the previous outcome. The first audit of an NPC has none and reports
            // nothing, and an item that was forgotten is not reported.
            HomeOutcome before = AUDITED.put(npc, check.outcome());
            if (before != null && before != check.outcome() && check.placed()) {
                player.get().sendSystemMessage(HomeReports.line(npc, check), true);
            }
            maybeMigrate(server, npc, check);
        }
    }
}
