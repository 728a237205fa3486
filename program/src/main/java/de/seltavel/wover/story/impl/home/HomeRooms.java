package de.seltavel.wover.story.impl.home;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.BeautyRule;
import de.seltavel.wover.story.api.BeautyRuleSet;
import de.seltavel.wover.story.api.BeautyRuleSets;
import de.seltavel.wover.story.api.HomeCheck;
import de.seltavel.wover.story.api.HomeFor;
import de.seltavel.wover.story.api.HomeOutcome;
import de.seltavel.wover.story.api.HomeRules;
import de.seltavel.wover.story.api.MemoryScope;
import de.seltavel.wover.story.api.MemoryValue;
import de.seltavel.wover.story.api.NpcKey;
import de.seltavel.wover.story.api.NpcKeys;
import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.api.QuestDefinition;
import de.seltavel.wover.story.api.QuestRegistry;
import de.seltavel.wover.story.api.QuestStatus;
import de.seltavel.wover.story.api.StoryDataComponents;
import de.seltavel.wover.story.api.StoryState;
import de.seltavel.wover.story.impl.BeautyRuleSetsImpl;
import de.seltavel.wover.story.impl.HomeLogic;
import de.seltavel.wover.story.impl.ItemToasts;
import de.seltavel.wover.story.impl.Quests;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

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
 * Home-room logic for story NPCs. Covers two things —
 *
 * <ul>
 *   <li><b>Where it physically is:</b> Measuring the room around the placed
 *       block with {@link RoomScan} and rating it via
 *       {@link HomeBeauty}</li>
 *   <li><b>Who owns it and why:</b> The
 *       {@code home_item}/{@code home_quest} records on the NPC</li>
 * </ul>
 *
 * The {@code home_item} record <em>is</em> the placement, so there is one
 * source of truth for where an NPC's home is.
 */
@ApiStatus.Internal
public final class HomeRooms {

    public static final String KEY_QUEST = "home_quest";
    public static final String KEY_ITEM = "home_item";
    public static final String KEY_STACK = "home_stack";
    public static final String KEY_MIGRATED = "home_migrated";

    /** How long (in ticks) a measurement may be relied upon before it is re-measured. */
    public static final int CACHE_TICKS = 40;
    /** How often (in ticks) placements are re-audited. */
    public static final int AUDIT_INTERVAL = 100;
    /** How close the placing player must be for the periodic audit to run. */
    public static final double AUDIT_DISTANCE = 48.0;
    /** How far a home's bed may be searched for. */
    public static final int BED_RADIUS = 6;

    /** A measurement, when it was taken, and the hash of the rules it was measured under. */
    private record Cached(long time, int rules, HomeCheck check) { }

    private static final Map<Identifier, Cached> CACHE = new HashMap<>();
    /** Survives invalidation, so unloaded placements can still report their last result. */
    private static final Map<Identifier, Cached> LAST = new HashMap<>();
    private static final Map<Identifier, HomeOutcome> AUDITED = new HashMap<>();
    /**
     * Keyed by player UUID and emptied only by clear.
     */
    private static final Map<UUID, Long> USED = new HashMap<>();
    /**
     * The stack currently being placed, captured in {@link #aboutToPlace} before
     * block-item placement consumes it, and read back in {@link #afterPlaced}.
     */
    private static final ThreadLocal<ItemStack> PLACING = new ThreadLocal<>();

    private HomeRooms() {
    }

    /** Drops all cached and transient state. */
    public static void clear() {
        CACHE.clear();
        LAST.clear();
        AUDITED.clear();
        USED.clear();
        // ThreadLocal.remove clears only the calling thread's capture.
        PLACING.remove();
    }

    private static NpcState state(MinecraftServer server, Identifier npc) {
        return NpcKeys.npc(npc).state(server);
    }

    private static Optional<String> text(NpcState state, String key) {
        return state
                .memory(MemoryScope.WORLD, null, key)
                .filter(v -> v instanceof MemoryValue.Text)
                .map(MemoryValue::display);
    }

    /** Records that the home quest for this NPC has begun for the player. */
    public static void begin(
            MinecraftServer server, Identifier npc, ServerPlayer player, Optional<Identifier> quest
    ) {
        // The stored value has the form "player-uuid|quest-id", with an empty quest id when none
        // is given.
        state(server, npc).remember(
                MemoryScope.WORLD, null, KEY_QUEST,
                MemoryValue.of(player.getUUID() + "|" + quest.map(Identifier::toString).orElse(""))
        );
        invalidate(npc);
    }

    /** Forgets the home quest and the placed item. */
    public static void end(MinecraftServer server, Identifier npc) {
        NpcState state = state(server, npc);
        state.forget(MemoryScope.WORLD, null, KEY_QUEST);
        state.forget(MemoryScope.WORLD, null, KEY_ITEM);
        state.forget(MemoryScope.WORLD, null, KEY_STACK);
        state.forget(MemoryScope.WORLD, null, KEY_MIGRATED);
        invalidate(npc);
    }

    /**
     * Whether the home quest is still running. {@code true} if no quest is linked
     * or its player is offline.
     */
    public static boolean questRunning(MinecraftServer server, Identifier npc) {
        // With no quest record at all the answer is false; only a record without a quest id, or
        // with an offline player, counts as running.
        Optional<String> value = text(state(server, npc), KEY_QUEST);
        if (value.isEmpty()) {
            return false;
        }
        // The limit of -1 keeps a trailing empty field, so "uuid|" splits into two parts with an
        // empty quest and counts as running. Without it the split would yield one part and take
        // the same branch only by the length test.
        String[] parts = value.get().split("\\|", -1);
        if (parts.length < 2 || parts[1].isEmpty()) {
            return true;
        }
        ServerPlayer player = server.getPlayerList().getPlayer(UUID.fromString(parts[0]));
        if (player == null) {
            return true;
        }
        ResourceKey<QuestDefinition> quest = ResourceKey.create(QuestRegistry.QUEST_REGISTRY, Identifier.parse(parts[1]));
        return Quests.hasStatus(player, quest, QuestStatus.ACTIVE, Optional.empty());
    }

    /** The quest linked to this home, if any. */
    public static Optional<Identifier> questId(MinecraftServer server, Identifier npc) {
        return text(state(server, npc), KEY_QUEST)
                .map(v -> v.split("\\|", -1))
                .filter(p -> p.length > 1 && !p[1].isEmpty())
                .map(p -> Identifier.parse(p[1]));
    }

    /** The player who started the home quest, if online. */
    public static Optional<ServerPlayer> questPlayer(MinecraftServer server, Identifier npc) {
        // getPlayer returns null for an offline player, and Optional.map turns that null into
        // empty.
        return text(state(server, npc), KEY_QUEST)
                .map(v -> v.split("\\|", -1)[0])
                .map(UUID::fromString)
                .map(id -> server.getPlayerList().getPlayer(id));
    }

    // Placement

    /** Where an NPC's home item sits, in which dimension, and who placed it. */
    public record Placed(ResourceKey<Level> dimension, BlockPos pos, UUID player) { }

    /** Where the NPC's home item is, or empty if it hasn't been placed. */
    public static Optional<Placed> placed(MinecraftServer server, Identifier npc) {
        return text(state(server, npc), KEY_ITEM).flatMap(HomeRooms::parse);
    }

    private static Optional<Placed> parse(String value) {
        try {
            // The expected layout is dimension|x|y|z|player, as written by place. A missing field,
            // a bad number or a bad UUID throws, and the catch turns it into "not placed".
            String[] p = value.split("\\|");
            return Optional.of(new Placed(
                    ResourceKey.create(Registries.DIMENSION, Identifier.parse(p[0])),
                    new BlockPos(Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3])),
                    UUID.fromString(p[4])
            ));
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }

    /**
     * The placed home stack as it was handed over, with all of its components.
     * Used so the toast can show the item that was placed. Empty if none is
     * stored or it can't be decoded.
     */
    public static Optional<ItemStack> placedStack(MinecraftServer server, Identifier npc) {
        return text(state(server, npc), KEY_STACK)
                .flatMap(json -> {
                    try {
                        JsonElement element = JsonParser.parseString(json);
                        // A decode failure gives an empty result, and malformed JSON throws into
                        // the catch below.
                        return ItemStack.CODEC.parse(
                                server.registryAccess().createSerializationContext(JsonOps.INSTANCE),
                                element
                        ).result();
                    } catch (RuntimeException e) {
                        return Optional.empty();
                    }
                });
    }

    /** All NPCs that have a placed home item. */
    public static List<Identifier> withPlacedItem(MinecraftServer server) {
        StoryState story = StoryState.get(server);
        return story.npcIds().stream()
                .filter(id -> text(story.npc(id), KEY_ITEM).isPresent())
                .toList();
    }

    /** Drops the cached measurement of the NPC's home. */
    public static void invalidate(Identifier npc) {
        CACHE.remove(npc);
    }

    // Placing

    /**
     * Captures a home-marked stack before block-item placement consumes it;
     * clears the capture for any other stack.
     */
    public static void aboutToPlace(ItemStack stack) {
        if (!stack.isEmpty() && stack.get(StoryDataComponents.HOME_FOR) != null) {
            // A one-item copy is kept so that placement shrinking the player's stack does not
            // change what is recorded.
            PLACING.set(stack.copyWithCount(1));
        } else {
            PLACING.remove();
        }
    }

    /** Completes the placement captured by {@link #aboutToPlace}, if it was a home-marked block item. */
    public static void afterPlaced(ServerLevel level, ServerPlayer player, BlockPos pos) {
        ItemStack stack = PLACING.get();
        // The capture is cleared before any check, so one placement can never complete with a
        // stack captured for an earlier one on this thread.
        PLACING.remove();
        // Only block items complete a placement; anything else is ignored.
        if (stack == null || !(stack.getItem() instanceof BlockItem)) {
            return;
        }
        HomeFor mark = stack.get(StoryDataComponents.HOME_FOR);
        if (mark != null) {
            place(level, player, pos, stack, mark);
        }
    }

    /**
     * Records the placed home item and its stack for the NPC, starts the home
     * quest if none is recorded yet, and reviews the room right away.
     */
    public static void place(
            ServerLevel level, ServerPlayer player, BlockPos pos, ItemStack stack, HomeFor mark
    ) {
        MinecraftServer server = level.getServer();
        NpcKey key = NpcKeys.npc(mark.npc());
        NpcState state = key.state(server);

        ItemStack single = stack.copyWithCount(1);
        state.remember(MemoryScope.WORLD, null, KEY_ITEM, MemoryValue.of(
                level.dimension().identifier() + "|"
                        + pos.getX() + "|" + pos.getY() + "|" + pos.getZ() + "|"
                        + player.getUUID()
        ));
        // If encoding fails, no stack is stored. The home then falls back to HomeRules.NONE, and
        // only air marks it as gone.
        ItemStack.CODEC
                .encodeStart(server.registryAccess().createSerializationContext(JsonOps.INSTANCE), single)
                .result()
                .ifPresent(json -> state.remember(
                        MemoryScope.WORLD, null, KEY_STACK, MemoryValue.of(json.toString())
                ));
        // Clearing the marker lets the NPC migrate again, even when the item is placed back at the
        // same coordinates.
        state.forget(MemoryScope.WORLD, null, KEY_MIGRATED);
        // Without this, an unloaded new placement could report the result measured at the old
        // position.
        LAST.remove(mark.npc());
        // An existing quest record is kept, so whoever began the quest stays linked to it.
        if (text(state, KEY_QUEST).isEmpty()) {
            state.remember(MemoryScope.WORLD, null, KEY_QUEST, MemoryValue.of(
                    player.getUUID() + "|" + mark.quest().map(Identifier::toString).orElse("")
            ));
        }
        invalidate(mark.npc());
        // With no previous outcome, the next audit cannot report a change caused by the new
        // placement itself. review stores the fresh outcome right after this.
        AUDITED.remove(mark.npc());

        LibWoverStory.C.LOG.debug("{} got its home item at {}", mark.npc(), pos.toShortString());
        // Passing true forces a fresh measurement instead of a cached one.
        review(server, mark.npc(), player, true);
    }

    /**
     * Checks the home as it now exists, reports the result to the player (if
     * given) through an item toast, remembers the outcome and considers
     * migration.
     */
    public static HomeCheck review(
            MinecraftServer server, Identifier npc, @Nullable ServerPlayer player, boolean fresh
    ) {
        if (fresh) {
            invalidate(npc);
        }
        HomeCheck check = check(server, npc, Optional.empty());
        if (player != null) {
            notice(server, player, npc, HomeReports.line(npc, check));
        }
        AUDITED.put(npc, check.outcome());
        maybeMigrate(server, npc, check);
        return check;
    }

    private static void notice(MinecraftServer server, ServerPlayer player, Identifier npc, Component text) {
        ItemToasts.notice(
                player,
                placedStack(server, npc).orElse(ItemStack.EMPTY),
                text,
                Optional.of(NpcKeys.npc(npc).key())
        );
    }

    /** Ticks a player must wait between two use-triggered reviews. */
    private static final int USE_COOLDOWN = 10;

    /**
     * Reviews a home when a player uses its block, at most once per
     * {@link #USE_COOLDOWN} ticks per player.
     */
    public static void onUse(ServerLevel level, ServerPlayer player, BlockPos pos) {
        MinecraftServer server = level.getServer();
        long now = server.getTickCount();
        for (Identifier npc : withPlacedItem(server)) {
            if (!isItem(level, npc, pos)) {
                continue;
            }
            Long last = USED.get(player.getUUID());
            // The cooldown is per player across all homes. While it runs, the use returns without
            // trying any other NPC.
            if (last != null && now - last < USE_COOLDOWN) {
                return;
            }
            USED.put(player.getUUID(), now);
            review(server, npc, player, true);
            // A cell is handled for the first matching NPC only.
            return;
        }
    }

    /** Does <em>this</em> cell belong to the NPC's placed home item? */
    private static boolean isItem(ServerLevel level, Identifier npc, BlockPos pos) {
        Optional<Placed> placed = placed(level.getServer(), npc);
        if (placed.isEmpty() || !placed.get().dimension().equals(level.dimension())) {
            return false;
        }
        if (placed.get().pos().equals(pos)) {
            return true;
        }
        // Both halves of a bed count as the home item, so using either half triggers the review.
        return cellsOf(level, placed.get().pos()).contains(pos);
    }

    /**
     * Handles breaking a placed home block: the placement is forgotten and the
     * bed logic is told.
     *
     * <p>Returns {@code false} if the block was already removed here and the
     * stored stack dropped in its place (non-creative players), {@code true} to
     * let the break go on normally.
     */
    public static boolean onBreak(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state) {
        MinecraftServer server = level.getServer();
        for (Identifier npc : withPlacedItem(server)) {
            if (!isItem(level, npc, pos)) {
                continue;
            }
            Optional<ItemStack> stack = placedStack(server, npc);
            Optional<Placed> placed = placed(server, npc);
            // The head must be found before the placement is forgotten and before the block is
            // destroyed, because both the stored position and the bed state are read here.
            BlockPos head = HomeLogic.headOf(
                    placed.map(Placed::pos).orElse(pos),
                    level.getBlockState(placed.map(Placed::pos).orElse(pos))
            );

            NpcState npcState = state(server, npc);
            npcState.forget(MemoryScope.WORLD, null, KEY_ITEM);
            npcState.forget(MemoryScope.WORLD, null, KEY_STACK);
            npcState.forget(MemoryScope.WORLD, null, KEY_MIGRATED);
            invalidate(npc);
            LAST.remove(npc);
            AUDITED.remove(npc);
            HomeLogic.bedGone(level, head, player);

            // Non-creative players get the stored stack back instead of the normal drop.
            if (!player.isCreative() && !stack.isEmpty()) {
                // The block is removed without drops and the stored stack is popped instead.
                // Returning false stops the normal break, so the player never gets two items.
                level.destroyBlock(pos, false, player);
                Block.popResource(level, pos, stack.get());
                ItemToasts.notice(
                        player,
                        stack.get(),
                        Component.translatable("wover.story.home.taken_back", NpcKeys.npc(npc).name()),
                        Optional.of(NpcKeys.npc(npc).key())
                );
                return false;
            }
            return true;
        }
        return true;
    }

    // Measurement

    /**
     * The cells of a placed home block: the block itself and, for a bed, both
     * of its halves.
     */
    public static Set<BlockPos> cellsOf(ServerLevel level, BlockPos pos) {
        Set<BlockPos> cells = new HashSet<>();
        cells.add(pos);
        BlockState state = level.getBlockState(pos);
        if (state.is(BlockTags.BEDS)) {
            BlockPos head = HomeLogic.headOf(pos, state);
            cells.add(head);
            // When the given cell is the head, the foot lies opposite the bed's facing. When it is
            // the foot, headOf already supplied the other half.
            if (head.equals(pos) && state.hasProperty(AbstractBedBlock.FACING)) {
                cells.add(pos.relative(state.getValue(AbstractBedBlock.FACING).getOpposite()));
            }
        }
        return cells;
    }

    /**
     * Checks the home as it now is, using a recent measurement where possible.
     * If the chunk is not loaded, the last known result is reused. If the block
     * is gone or replaced, the placement is forgotten.
     *
     * @param override rules to use instead of the placed stack's own {@code home_for} rules.
     */
    public static HomeCheck check(MinecraftServer server, Identifier npc, Optional<HomeRules> override) {
        Optional<Placed> placed = placed(server, npc);
        if (placed.isEmpty()) {
            return HomeCheck.NOT_PLACED;
        }
        ServerLevel level = server.getLevel(placed.get().dimension());
        if (level == null) {
            return HomeCheck.NOT_PLACED;
        }
        Optional<ItemStack> stack = placedStack(server, npc);
        // An override always wins. Without a stack or a home_for component, the rules are
        // HomeRules.NONE.
        HomeRules rules = override.orElseGet(() -> stack
                .map(s -> s.get(StoryDataComponents.HOME_FOR))
                .map(HomeFor::rules)
                .orElse(HomeRules.NONE));

        // In an unloaded chunk, the last result stands in only if it was measured under the same
        // rules hash; otherwise the block is read and measured as usual.
        if (!level.hasChunkAt(placed.get().pos())) {
            Cached last = LAST.get(npc);
            // Rules are compared by hash code only.
            if (last != null && last.rules() == rules.hashCode()) {
                return last.check();
            }
        }

        BlockState block = level.getBlockState(placed.get().pos());
        // && binds tighter than ||, so the block counts as gone when it is air, or when a stored
        // block item no longer matches it. With no decodable stack, only air counts as gone.
        if (
                block.isAir()
                        || stack.isPresent()
                        && stack.get().getItem() instanceof BlockItem item
                        && !block.is(item.getBlock())
        ) {
            // The home block is gone or replaced: forget the placement.
            NpcState npcState = state(server, npc);
            npcState.forget(MemoryScope.WORLD, null, KEY_ITEM);
            npcState.forget(MemoryScope.WORLD, null, KEY_STACK);
            npcState.forget(MemoryScope.WORLD, null, KEY_MIGRATED);
            invalidate(npc);
            LAST.remove(npc);
            return HomeCheck.NOT_PLACED;
        }

        long now = server.getTickCount();
        Cached cached = CACHE.get(npc);
        // The entry is reused only under the same rules hash and within the window. For example,
        // cached at tick 100, it is reused through tick 139 and re-measured at 140. An entry
        // stamped later than the current tick is never reused.
        if (
                cached != null
                        && cached.rules() == rules.hashCode()
                        && now - cached.time() < CACHE_TICKS
                        && now >= cached.time()
        ) {
            return cached.check();
        }

        HomeCheck result = measure(level, placed.get().pos(), rules);
        // Both maps take the result. CACHE entries are dropped on invalidation, while LAST keeps
        // the result for unloaded chunks.
        CACHE.put(npc, new Cached(now, rules.hashCode(), result));
        LAST.put(npc, new Cached(now, rules.hashCode(), result));
        return result;
    }

    /** Measures a home, limited by the rules' {@code maxBlocks}, and rates it with their beauty rule set. */
    public static HomeCheck measure(ServerLevel level, BlockPos pos, HomeRules rules) {
        RoomScan scan = RoomScan.of(new LevelRoomBlocks(level), cellsOf(level, pos), rules.maxBlocks());
        return rate(scan, rules, BeautyRuleSetsImpl.resolve(level.registryAccess(), rules.beautyRuleSet()));
    }

    /** Rates a measured room under fixed rules, against the shipped baseline. */
    public static HomeCheck rate(RoomScan scan, HomeRules rules) {
        return rate(scan, rules, BeautyRuleSets.shippedDefault());
    }

    /** Rates a measured room, weighing its beauty against the given rule set. */
    public static HomeCheck rate(RoomScan scan, HomeRules rules, BeautyRuleSet beauty) {
        HomeBeauty.Score score = HomeBeauty.score(scan, beauty);
        List<HomeCheck.Part> parts = score.parts().stream().map(HomeRooms::part).toList();

        int doors = scan.doors().size();
        return new HomeCheck(
                true,
                scan.enclosed(),
                scan.sky(),
                scan.capped(),
                doors,
                scan.volume(),
                score.score(),
                parts,
                rules.outcome(scan.enclosed(), doors, scan.volume(), score.score()),
                rules
        );
    }

    private static HomeCheck.Part part(HomeBeauty.Part p) {
        BeautyRule rule = p.rule();
        List<Component> tags = rule.tags().stream()
                .<Component>map(t -> Component.translatable(t.translationKey()))
                .toList();
        return new HomeCheck.Part(
                rule.id(),
                p.points(),
                p.count(),
                rule.label(),
                rule.cap().orElse(Double.NaN),
                rule.suggest(),
                tags
        );
    }

    // Migration

    /**
     * Migrates the NPC once per placement position, when the home is at least
     * minimal, its rules allow migration and the placing player is online.
     */
    private static void maybeMigrate(MinecraftServer server, Identifier npc, HomeCheck check) {
        // Migration needs a placed home whose rules allow it and whose outcome is at least
        // MINIMUM.
        if (!check.placed() || !check.rules().migrate() || !check.outcome().atLeast(HomeOutcome.MINIMUM)) {
            return;
        }
        NpcState state = state(server, npc);
        Optional<Placed> placed = placed(server, npc);
        if (placed.isEmpty()) {
            return;
        }
        // The marker holds only x|y|z, so the dimension plays no part in the once-per-position
        // check.
        String where = placed.get().pos().getX() + "|" + placed.get().pos().getY() + "|" + placed.get().pos().getZ();
        if (text(state, KEY_MIGRATED).filter(where::equals).isPresent()) {
            return;
        }
        // Only the player who placed the item can trigger migration, and only while online.
        Optional<ServerPlayer> player = server.getPlayerList().getPlayers().stream()
                .filter(p -> p.getUUID().equals(placed.get().player()))
                .findFirst();
        if (player.isEmpty()) {
            return;
        }
        if (HomeLogic.migrate(server, npc, player.get())) {
            // The marker is written only when migration succeeds, so a failed attempt is retried
            // on the next review or audit.
            state.remember(MemoryScope.WORLD, null, KEY_MIGRATED, MemoryValue.of(where));
        }
    }

    // Beds

    /** The NPC whose placed home bed has this head position, if any. */
    public static Optional<Identifier> reservedFor(ServerLevel level, StoryState story, BlockPos bed) {
        for (Identifier id : story.npcIds()) {
            Optional<Placed> placed = story.existingNpc(id)
                    .flatMap(s -> text(s, KEY_ITEM))
                    .flatMap(HomeRooms::parse);
            if (placed.isEmpty() || !placed.get().dimension().equals(level.dimension())) {
                continue;
            }
            // Unloaded placements are skipped, so their beds are not reported as reserved here.
            if (!level.hasChunkAt(placed.get().pos())) {
                continue;
            }
            BlockState state = level.getBlockState(placed.get().pos());
            if (state.is(BlockTags.BEDS) && HomeLogic.headOf(placed.get().pos(), state).equals(bed)) {
                return Optional.of(id);
            }
        }
        return Optional.empty();
    }

    /**
     * An NPC's bed: the home block itself if it is a bed, otherwise a bed
     * searched for near it.
     */
    public static Optional<BlockPos> bedFor(ServerLevel level, Identifier npc, Placed placed) {
        BlockState state = level.getBlockState(placed.pos());
        if (state.is(BlockTags.BEDS)) {
            return Optional.of(HomeLogic.headOf(placed.pos(), state));
        }
        return HomeLogic.findBedForHome(level, npc, placed.pos(), BED_RADIUS);
    }

    // Auditing

    /**
     * Periodically re-checks homes whose placing player is nearby while the
     * quest runs, and tells the player when the outcome changed.
     */
    public static void tick(MinecraftServer server) {
        // Audits run on ticks 17, 117, 217 and so on, once every AUDIT_INTERVAL ticks.
        if (server.getTickCount() % AUDIT_INTERVAL != 17) {
            return;
        }
        for (Identifier npc : withPlacedItem(server)) {
            Optional<Placed> placed = placed(server, npc);
            Optional<ServerPlayer> player = placed.flatMap(p -> server
                    .getPlayerList().getPlayers().stream()
                    .filter(x -> x.getUUID().equals(p.player()))
                    .findFirst());
            // The squared distance is compared with 48 squared, which is 2304, to avoid a square
            // root.
            if (placed.isEmpty() || player.isEmpty()
                    || player.get().level().dimension() != placed.get().dimension()
                    || player.get().blockPosition().distSqr(placed.get().pos())
                    > AUDIT_DISTANCE * AUDIT_DISTANCE
                    || !questRunning(server, npc)) {
                continue;
            }
            // Each audit re-measures instead of using the cache.
            invalidate(npc);
            HomeCheck check = check(server, npc, Optional.empty());
            // put returns the previous outcome, which is null on the first audit after placement,
            // so no change is announced then.
            HomeOutcome before = AUDITED.put(npc, check.outcome());
            // No change is announced once the home is no longer placed.
            if (before != null && before != check.outcome() && check.placed()) {
                notice(server, player.get(), npc, HomeReports.line(npc, check));
            }
            maybeMigrate(server, npc, check);
        }
    }
}
