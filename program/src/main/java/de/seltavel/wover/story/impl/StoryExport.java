/*
 * Turns the story state into a JSON document and writes it as a file in the world folder. write
 * collects what it needs from the server and hands build plain values plus two lookup functions,
 * so build never touches the server itself. build fills the npcs, player_data and unique_quests
 * sections through the npc, player and quest helpers. The npc and player_data passes add player
 * uuids to a shared LinkedHashSet, and the players section is built last from that set. message
 * turns the written path into a clickable chat line.
 */
package de.seltavel.wover.story.impl;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.JsonOps;

import de.seltavel.wover.story.api.ScreenDefinition;
import de.seltavel.wover.story.api.MemoryProvenance;
import de.seltavel.wover.story.api.MemoryScope;
import de.seltavel.wover.story.api.MemoryValue;
import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.api.QuestProgress;
import de.seltavel.wover.story.api.StoryPlayerData;
import de.seltavel.wover.story.api.StoryState;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.ApiStatus;

/**
 * Serialises the {@link StoryState} into a timestamped JSON file inside
 * the world folder, with every NPC and its relation to the players.
 *
 * <p>Running it again simply writes a new file with a new timestamp.
 *
 * <pre>{@code
 * Path file = StoryExport.write(server, Optional.empty());
 * Component message = StoryExport.message(file);
 * }</pre>
 * Pass a player id to limit the export to that one player; an empty
 * optional exports everyone.
 */
@ApiStatus.Internal
public final class StoryExport {

    /** Identifies the file as a wover story export. */
    public static final String FORMAT = "wover:story_state";
    /** Version of the file layout. */
    public static final int VERSION = 1;

    /**
     * File names come from local time, down to the second. Two exports in the same second resolve
     * to the same path, and Files.writeString replaces the earlier file's content.
     */
    private static final DateTimeFormatter FILE_NAME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss", Locale.ROOT);

    /**
     * Only static members exist, so the private constructor keeps the class from being
     * instantiated.
     */
    private StoryExport() {
    }

    /**
     * Writes the export, limited to {@code only} when it is present, and
     * returns the absolute path of the new file.
     */
    public static Path write(MinecraftServer server, Optional<UUID> only) throws IOException {
        // Names come from the server's name cache and online status from the player list, both
        // wrapped as functions. build stays free of server calls, and a uuid the cache does not
        // know yields an empty name.
        JsonObject data = build(
                StoryState.get(server),
                only,
                id -> server.services().nameToIdCache().get(id).map(NameAndId::name),
                id -> server.getPlayerList().getPlayer(id) != null,
                server.overworld().getGameTime(),
                System.currentTimeMillis(),
                server.getWorldData().getLevelName()
        );
        // The folder is <world>/wover/story_export. createDirectories does nothing when it already
        // exists and creates any missing parents.
        Path dir = server.getWorldPath(LevelResource.ROOT).resolve("wover").resolve("story_export");
        Files.createDirectories(dir);
        // The path is made absolute and normalised because message shows it in the hover text and
        // hands it to the click event.
        Path file = dir.resolve(LocalDateTime.now().format(FILE_NAME) + ".json")
                          .toAbsolutePath().normalize();
        Files.writeString(
                file,
                new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(data),
                StandardCharsets.UTF_8
        );
        return file;
    }

    /**
     * Shows only the file name, underlined. Clicking sends an open-file event with the full path,
     * and hovering shows the full path as text.
     */
    public static Component message(Path file) {
        return Component.literal("Story state exported: ").append(Component
                .literal(file.getFileName().toString())
                .withStyle(s -> s
                        .withUnderlined(true)
                        .withClickEvent(new ClickEvent.OpenFile(file.toString()))
                        .withHoverEvent(new HoverEvent.ShowText(Component.literal(file.toString())))));
    }


    // ------------------------------------------------------------------
    // Build. Works on plain values, without touching the server.
    // ------------------------------------------------------------------

    /// the latest status of all the npcs and the relation to all chosen players
    public static JsonObject build(
            StoryState state,
            Optional<UUID> only,
            Function<UUID, Optional<String>> names,
            Predicate<UUID> online,
            long gameTime,
            long realTime,
            String worldName
    ) {
        // An empty optional accepts every uuid, and a present one accepts only that uuid. This
        // filter is applied to player-keyed entries, but not to unique quest finishes or
        // npc-to-npc relationships.
        Predicate<UUID> include = id -> only.isEmpty() || only.get().equals(id);

        /// every player referenced anywhere in the export, listed with
        /// their name under "players"
        Set<UUID> playerIds = new LinkedHashSet<>();

        JsonObject npcs = new JsonObject();
        // Sorting by identifier keeps the npc order the same between exports of the same state.
        for (Identifier npcId : state.npcIds().stream().sorted().toList()) {
            npcs.add(npcId.toString(), npc(npcId, state.npc(npcId), include, playerIds));
        }

        JsonObject playerData = new JsonObject();
        // The full set of npc ids is passed in so the trade stock of each npc can be looked up for
        // this player.
        for (UUID playerId : state.playerIds()) {
            if (!include.test(playerId)) continue;
            playerData.add(playerId.toString(), player(state.player(playerId), state.npcIds()));
            playerIds.add(playerId);
        }

        JsonObject unique = new JsonObject();
        // Unique finishes are written for every quest, whatever only holds. The finishing player's
        // uuid is not added to playerIds, so it may be absent from the players section.
        state.uniqueFinishes().forEach((questKey, finish) -> {
            JsonObject f = new JsonObject();
            f.addProperty("by", finish.player().toString());
            f.addProperty("name", finish.name());
            f.addProperty("time", finish.time());
            f.addProperty("real", finish.realTime());
            unique.add(questKey.toString(), f);
        });

        // This runs after the npc and player_data passes have filled playerIds, so players appear
        // in order of first reference. The name is left out when the lookup is empty, while online
        // is always written.
        JsonObject who = new JsonObject();
        for (UUID id : playerIds) {
            JsonObject p = new JsonObject();
            names.apply(id).ifPresent(name -> p.addProperty("name", name));
            p.addProperty("online", online.test(id));
            who.add(id.toString(), p);
        }

        JsonObject root = new JsonObject();
        root.addProperty("format", FORMAT);
        root.addProperty("version", VERSION);
        // realTime is the wall-clock value passed in by write, in milliseconds since the epoch.
        root.addProperty("exported_at", realTime);
        /// game time of the overworld
        root.addProperty("game_time", gameTime);
        root.addProperty("world", worldName);
        only.ifPresent(id -> root.addProperty("only_player", id.toString()));
        /// keyed by uuid, with the known name next to it
        root.add("players", who);
        root.add("npcs", npcs);
        root.add("player_data", playerData);
        // unique_quests is left out when empty, whereas players, npcs and player_data are always
        // present, possibly as empty objects.
        if (!unique.isEmpty()) root.add("unique_quests", unique);
        return root;
    }

    /**
     * Enum values are written in lower case, and optional fields are written only when present.
     * Every player-keyed map goes through include and records the uuids it keeps in playerIds.
     */
    private static JsonObject npc(
            Identifier npcId,
            NpcState s,
            Predicate<UUID> include,
            Set<UUID> playerIds
    ) {
        JsonObject o = new JsonObject();
        o.addProperty("status", lower(s.status()));
        s.suspendedFrom().ifPresent(status -> o.addProperty("suspended_from", lower(status)));
        s.visibility().ifPresent(vis -> o.addProperty("visibility", lower(vis)));
        o.addProperty("generation", s.generation());
        s.entity().ifPresent(uuid -> o.addProperty("entity", uuid.toString()));
        // When the dimension is known but the position is not, last_seen falls back to
        // BlockPos.ZERO and is written as [0, 0, 0].
        s.lastDimension().ifPresent(dim ->
                o.add("last_seen", place(dim, s.lastPos().orElse(BlockPos.ZERO))));
        s.home().ifPresent(home -> o.add("home", place(home.dimension(), home.pos())));
        s.bed().ifPresent(bed -> o.add("bed", pos(bed)));

        /// the structure the npc lives in, with its bounding box
        s.homeStructure().ifPresent(home -> {
            JsonObject h = new JsonObject();
            h.addProperty("structure", home.structure().toString());
            // The box corners are wrapped in BlockPos only so that pos writes them as [x, y, z]
            // like every other position.
            h.add("min", pos(new BlockPos(home.box().minX(), home.box().minY(), home.box().minZ())));
            h.add("max", pos(new BlockPos(home.box().maxX(), home.box().maxY(), home.box().maxZ())));
            o.add("home_structure", h);
        });

        s.form().ifPresent(form -> {
            JsonObject f = place(form.dimension(), form.pos());
            form.entity().ifPresent(uuid -> f.addProperty("entity", uuid.toString()));
            o.add("form", f);
        });

        s.death().ifPresent(loc -> {
            /// written as "downed" while the npc is only downed
            JsonObject d = place(loc.dimension(), loc.pos());
            d.addProperty("time", loc.time());
            d.addProperty("cause", loc.cause());
            // The one death location object goes under "downed" if s.downed() is present and under
            // "death" otherwise, so never under both.
            o.add(s.downed().isPresent() ? "downed" : "death", d);
        });

        // met, relationships and pending_spawn are numeric maps per player and share byPlayer's
        // filtering. npc_relationships is keyed by the other npc's identifier and is not filtered.
        o.add("met", byPlayer(s.met(), include, playerIds));
        o.add("relationships", byPlayer(s.relationships(), include, playerIds));
        JsonObject npcRel = new JsonObject();
        s.npcRelationships().forEach((other, v) -> npcRel.addProperty(other.toString(), v));
        o.add("npc_relationships", npcRel);
        o.add("pending_spawn", byPlayer(s.pendingDelays(), include, playerIds));

        JsonObject hurt = new JsonObject();
        s.allowedHurt().forEach((k, expiry) -> {
            if (!include.test(k)) return;
            playerIds.add(k);
            // With an expiry the value is that number; with an empty OptionalLong it is the
            // boolean true. Readers must accept both types.
            if (expiry.isPresent()) hurt.addProperty(k.toString(), expiry.getAsLong());
            else hurt.addProperty(k.toString(), true);
        });
        if (!hurt.isEmpty()) o.add("hurt_allowed", hurt);

        /// every recorded relationship change, per player
        JsonObject history = new JsonObject();
        // Only players with a relationships entry get a history. byPlayer has already added those
        // same filtered keys to playerIds, which is why none are added here. Players whose change
        // list is empty are skipped.
        for (UUID playerId : s.relationships().keySet()) {
            if (!include.test(playerId)) continue;
            JsonArray changes = new JsonArray();
            for (NpcState.RelationshipChange c : s.relationshipHistory(playerId)) {
                JsonObject e = new JsonObject();
                e.addProperty("delta", c.delta());
                e.addProperty("time", c.time());
                // The reason component is encoded with the chat component codec into a JSON tree.
                // If encoding fails, result() is empty and the entry simply has no reason.
                c.reason()
                        .flatMap(r -> ComponentSerialization.CODEC
                                .encodeStart(JsonOps.INSTANCE, r).result())
                        .ifPresent(r -> e.add("reason", r));
                changes.add(e);
            }
            if (!changes.isEmpty()) history.add(playerId.toString(), changes);
        }
        if (!history.isEmpty()) o.add("relationship_history", history);

        // One meta object is shared by the world call and every per-player call, so all metadata
        // lands in a single flat map keyed by path.
        JsonObject meta = new JsonObject();
        JsonObject memory = new JsonObject();
        // World memory has no player, so null is passed as the player for the cause and provenance
        // lookups.
        memory.add("world", memoryMap(s, npcId, MemoryScope.WORLD,
                null, s.worldMemory(), meta));
        JsonObject perPlayer = new JsonObject();
        // Only remembered players that pass include get a memory section, and they are recorded in
        // playerIds.
        for (UUID playerId : s.rememberedPlayers()) {
            if (!include.test(playerId)) continue;
            playerIds.add(playerId);
            perPlayer.add(playerId.toString(), memoryMap(s, npcId,
                    MemoryScope.PLAYER, playerId, s.playerMemory(playerId), meta));
        }
        memory.add("player", perPlayer);
        o.add("memory", memory);
        /// keyed world/<key> or player/<uuid>/<key>, only for entries that
        /// have a cause or a provenance
        if (!meta.isEmpty()) o.add("memory_meta", meta);
        return o;
    }

    private static JsonObject memoryMap(
            NpcState s,
            Identifier self,
            MemoryScope scope,
            UUID player,
            Map<String, MemoryValue> values,
            JsonObject meta
    ) {
        JsonObject out = new JsonObject();
        // Each value is always written. A meta entry is added only when a cause or a provenance
        // exists. For example, player scope with key mood gives "player/<uuid>/mood", and world
        // scope gives "world/mood".
        values.forEach((key, value) -> {
            out.add(key, value(value));
            JsonObject m = new JsonObject();
            s.memoryCause(scope, player, key)
                    .ifPresent(c -> m.addProperty("cause", c.toString()));
            s.memoryProvenance(scope, player, key)
                    .ifPresent(p -> provenance(m, p, self));
            if (m.isEmpty()) return;
            meta.add((scope == MemoryScope.WORLD
                              ? "world/" : "player/" + player + "/") + key, m);
        });
        return out;
    }

    private static void provenance(
            JsonObject m,
            MemoryProvenance p,
            Identifier self
    ) {
        m.addProperty("shared", p.shared());
        p.origin().ifPresent(o -> m.addProperty("origin", o.toString()));
        /// first hand when the npc itself is the origin or no origin is known
        m.addProperty("hand", p.origin().map(self::equals).orElse(true) ? "first" : "second");
        p.heardFrom().ifPresent(h -> m.addProperty("heard_from", h.toString()));
        m.addProperty("changed_at", p.changedAt());
        // Zero is treated as not received, so received_at is omitted in that case.
        if (p.receivedAt() != 0L) m.addProperty("received_at", p.receivedAt());
    }

    /**
     * Builds one player's entry: shown screens, chosen buttons, pending screens, quests and trade
     * stock.
     */
    private static JsonObject player(StoryPlayerData data, Set<Identifier> npcIds) {
        JsonObject o = new JsonObject();

        JsonArray shown = new JsonArray();
        data.shownScreens().forEach(d -> shown.add(d.identifier().toString()));
        o.add("screens_shown", shown);

        JsonObject chosen = new JsonObject();
        // Chosen buttons are looked up only for screens in shownScreens, so buttons of any other
        // screen do not appear.
        for (ResourceKey<ScreenDefinition> d : data.shownScreens()) {
            Set<String> options = data.chosenButtons(d);
            if (options.isEmpty()) continue;
            JsonArray a = new JsonArray();
            options.forEach(a::add);
            chosen.add(d.identifier().toString(), a);
        }
        if (!chosen.isEmpty()) o.add("chosen_buttons", chosen);

        // Pending and delayed screens share one array. Pending entries carry only "screen", while
        // delayed entries also carry "due", which is how the two kinds differ.
        JsonArray pending = new JsonArray();
        for (ResourceKey<ScreenDefinition> p : data.pendingScreens()) {
            JsonObject e = new JsonObject();
            e.addProperty("screen", p.identifier().toString());
            pending.add(e);
        }
        for (StoryPlayerData.DelayedScreen p : data.delayedScreens()) {
            JsonObject e = new JsonObject();
            e.addProperty("screen", p.screen().identifier().toString());
            e.addProperty("due", p.due());
            pending.add(e);
        }
        o.add("pending_screens", pending);

        JsonObject quests = new JsonObject();
        // Quests are keyed by the identifier of their resource key, in the iteration order of
        // data.quests().
        data.quests().forEach((id, q) -> quests.add(id.identifier().toString(), quest(q)));
        o.add("quests", quests);

        /// only npcs with a non empty trade stock for this player
        JsonObject stock = new JsonObject();
        // Only npc ids known to the state are checked, in sorted order. Stock an npc has for this
        // player is exported only when tradeStock returns a non-empty value.
        for (Identifier npcId : npcIds.stream().sorted().toList()) {
            data.tradeStock(npcId)
                    .filter(t -> !t.isEmpty())
                    .ifPresent(t -> {
                        JsonObject e = new JsonObject();
                        JsonObject uses = new JsonObject();
                        // Each table becomes a key whose value is a JSON array of the entries in
                        // a.
                        t.uses().forEach((table, a) -> {
                            JsonArray list = new JsonArray();
                            a.forEach(list::add);
                            uses.add(table.toString(), list);
                        });
                        e.add("uses", uses);
                        e.addProperty("last_use", t.lastUse());
                        stock.add(npcId.toString(), e);
                    });
        }
        if (!stock.isEmpty()) o.add("trade_stock", stock);
        return o;
    }

    /**
     * completed and started are always written, while stage, failed_at and finished appear only
     * when present.
     */
    private static JsonObject quest(QuestProgress q) {
        JsonObject o = new JsonObject();
        o.addProperty("status", lower(q.status()));
        q.stage().ifPresent(s -> o.addProperty("stage", s));
        JsonArray done = new JsonArray();
        for (QuestProgress.CompletedStage c : q.completed()) {
            JsonObject e = new JsonObject();
            e.addProperty("stage", c.stage());
            e.addProperty("time", c.time());
            done.add(e);
        }
        o.add("completed", done);
        q.failedAt().ifPresent(s -> o.addProperty("failed_at", s));
        o.addProperty("started", q.started());
        q.finishedAt().ifPresent(f -> {
            JsonObject finished = new JsonObject();
            finished.addProperty("time", f.time());
            finished.addProperty("real", f.realTime());
            o.add("finished", finished);
        });
        return o;
    }

    /**
     * Writes each included player's number under its uuid and records that uuid in playerIds.
     * Excluded players are neither written nor recorded.
     */
    private static <V extends Number> JsonObject byPlayer(
            Map<UUID, V> map,
            Predicate<UUID> include,
            Set<UUID> playerIds
    ) {
        JsonObject o = new JsonObject();
        map.forEach((id, v) -> {
            if (!include.test(id)) return;
            playerIds.add(id);
            o.addProperty(id.toString(), v);
        });
        return o;
    }

    private static JsonElement value(MemoryValue v) {
        // The switch has no default, so it depends on MemoryValue permitting exactly these three
        // cases. Adding a new kind requires an arm here.
        return switch (v) {
            case MemoryValue.Bool b -> new JsonPrimitive(b.value());
            case MemoryValue.Int i -> new JsonPrimitive(i.value());
            case MemoryValue.Text t -> new JsonPrimitive(t.value());
        };
    }

    private static JsonObject place(ResourceKey<Level> dimension, BlockPos pos) {
        JsonObject o = new JsonObject();
        o.addProperty("dimension", dimension.identifier().toString());
        o.add("pos", pos(pos));
        return o;
    }

    /**
     * Positions are written as a three-element array in x, y, z order.
     */
    private static JsonArray pos(BlockPos pos) {
        JsonArray a = new JsonArray();
        a.add(pos.getX());
        a.add(pos.getY());
        a.add(pos.getZ());
        return a;
    }

    private static String lower(Enum<?> e) {
        return e.name().toLowerCase(Locale.ROOT);
    }
}
