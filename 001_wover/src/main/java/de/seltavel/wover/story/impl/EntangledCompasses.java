package de.seltavel.wover.story.impl;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.CompassLocation;
import de.seltavel.wover.story.api.CompassPlace;
import de.seltavel.wover.story.api.CompassPoint;
import de.seltavel.wover.story.api.DistanceBand;
import de.seltavel.wover.story.api.EntangledTarget;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.api.StoryDataComponents;
import de.seltavel.wover.story.api.StoryPlayerData;
import de.seltavel.wover.story.api.StoryState;
import de.seltavel.wover.story.api.StoryTarget;
import de.seltavel.wover.story.impl.home.HomeRooms;
import de.seltavel.wover.story.impl.item.EntangledCompassItem;
import de.seltavel.wover.story.impl.net.EntangledCompassPayload;
import de.seltavel.wover.story.impl.net.EntangledCompassSelectPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/// The destinations of entangled compasses, per player, and the rules the
/// item, its pointer and its menu share.
@ApiStatus.Internal
public final class EntangledCompasses {
    /**
     * Only static helpers; never instantiated.
     */
    private EntangledCompasses() {
    }

    /// How the compass menu reaches the player.
    @FunctionalInterface
    public interface Sender {
        boolean canSend(ServerPlayer player);

        void send(ServerPlayer player, EntangledCompassPayload payload);
    }

    /// The real one: the network of the running game.
    public static final Sender NETWORK = new Sender() {
        @Override
        public boolean canSend(ServerPlayer player) {
            return ServerPlayNetworking.canSend(player, EntangledCompassPayload.TYPE);
        }

        @Override
        public void send(ServerPlayer player, EntangledCompassPayload payload) {
            ServerPlayNetworking.send(player, payload);
        }
    };

    /**
     * Volatile, so a sender swapped through setSender is seen by the server thread that opens
     * menus.
     */
    private static volatile Sender sender = NETWORK;

    /// Swap the compass menu's transport. Pass `null` to restore [#NETWORK].
    public static void setSender(@Nullable Sender test) {
        sender = test == null ? NETWORK : test;
    }

    /// Every this many ticks a held compass also checks how far the player
    /// has moved since the last search.
    public static final int RESEARCH_TICKS = 200;

    /// The compass data one player holds on the server.
    public static StoryPlayerData data(ServerPlayer player) {
        // Compass data lives in the server-wide story state, keyed by the player's UUID.
        return StoryState.get(player.level().getServer()).player(player.getUUID());
    }

    /// The compass item behind an item-type id, or empty — the id may be gone.
    public static Optional<EntangledCompassItem> compass(Identifier compass) {
        // The id may name an item that is not an entangled compass; such ids give empty too.
        return BuiltInRegistries.ITEM
                .getOptional(compass)
                .filter(EntangledCompassItem.class::isInstance)
                .map(EntangledCompassItem.class::cast);
    }

    /// The item-type id of one item — the key of this compass' data.
    public static Identifier typeOf(Item item) {
        return BuiltInRegistries.ITEM.getKey(item);
    }

    // ----------------------------- entangling -----------------------------

    /// Record a destination on a compass type for this player.
    ///
    /// An empty `name` keeps whatever name was chosen before. A fixed place
    /// not located yet is looked for now; if it is not found, it is still
    /// recorded and the needle spins. A place that follows the player keeps
    /// its last search, or is searched right away when it is new.
    ///
    /// @return the answer of the player data on storing the place.
    public static boolean entangle(
            ServerPlayer player,
            Identifier compass,
            CompassLocation location,
            Optional<Component> name
    ) {
        StoryPlayerData data = data(player);
        Optional<CompassPlace> old = data.compassPlace(compass, location.key());

        // A position already stored is reused as is; only a fixed place with none yet is looked
        // for here.
        Optional<GlobalPos> at = old.flatMap(CompassPlace::at);
        if (at.isEmpty() && location.isFixed()) {
            at = fix(player, location);
            if (at.isEmpty()) {
                LibWoverStory.C.LOG.info(
                        "The place {} of the compass {} was not found for {}; it is known, the needle spins",
                        location.key(),
                        compass,
                        player.getPlainTextName()
                );
            }
        }

        // An empty name falls back to the old place's name, and to none when the place is new.
        Optional<Component> keptName = name.isPresent()
                ? name
                : old.flatMap(CompassPlace::name);

        if (location.followsPlayer()) {
            // A known place keeps its last search; a new one is searched now.
            CompassPlace place = old
                    .map(o -> new CompassPlace(location, keptName, o.at(), o.searchedFrom()))
                    .orElseGet(() -> search(player, new CompassPlace(location, keptName, Optional.empty())));
            return data.putCompassPlace(compass, place);
        }
        return data.putCompassPlace(compass, new CompassPlace(location, keptName, at));
    }

    /// Remove a destination from a compass type for this player. The reverse
    /// of [#entangle].
    ///
    /// @return `true` if a destination was there to forget.
    public static boolean disentangle(
            ServerPlayer player,
            Identifier compass,
            CompassLocation location
    ) {
        return data(player).removeCompassPlace(compass, location.key());
    }

    /// Is there a destination for this address, on this compass?
    public static boolean knows(ServerPlayer player, Identifier compass, CompassLocation location) {
        return data(player).compassPlace(compass, location.key()).isPresent();
    }

    // ---------------------------- pursuit ----------------------------

    /// Look up the place behind a destination from wherever the player is, and
    /// stamp the player's position on it, so later checks can tell how far the
    /// player has moved since.
    ///
    /// An absent place is stamped too: the stamp still means "here we looked".
    public static CompassPlace search(ServerPlayer player, CompassPlace place) {
        Optional<GlobalPos> at = fix(player, place.location());
        // The stamp is the player's block position in the player's dimension, set even when
        // nothing was found.
        return new CompassPlace(
                place.location(),
                place.name(),
                at,
                Optional.of(GlobalPos.of(player.level().dimension(), player.blockPosition()))
        );
    }

    /// Does this place need a fresh [#search]? Only places that follow the
    /// player are searched: when they carry no stamp, when the stamp lies in
    /// another dimension, and — if `checkDistance` — when the player has moved
    /// more than 512 blocks from it.
    public static boolean needsSearch(ServerPlayer player, CompassPlace place, boolean checkDistance) {
        if (!place.location().followsPlayer()) {
            return false;
        }
        // A place that was never searched is searched on the next refresh, whatever checkDistance
        // says.
        if (place.searchedFrom().isEmpty()) {
            return true;
        }

        GlobalPos from = place.searchedFrom().get();
        // A change of dimension forces a search even when checkDistance is false.
        if (!from.dimension().equals(player.level().dimension())) {
            return true;
        }
        if (!checkDistance) {
            return false;
        }

        // Only X and Z count, so climbing or digging never triggers a search; the stamp is a block
        // corner, not its centre.
        double dx = from.pos().getX() - player.getX();
        double dz = from.pos().getZ() - player.getZ();
        // 262144 is 512 squared: at dx = 400, dz = 400 the sum is 320000, so a search is due.
        return dx * dx + dz * dz > 262144.0;
    }

    /// Find the place behind one address: a given position (in its dimension,
    /// or the player's), otherwise its target located from the player.
    private static Optional<GlobalPos> fix(ServerPlayer player, CompassLocation location) {
        // An explicit position wins over a target; without a dimension it is read in the player's
        // current one.
        if (location.pos().isPresent()) {
            return Optional.of(GlobalPos.of(
                    location.dimension().orElse(player.level().dimension()),
                    location.pos().get()
            ));
        }
        // Targets are located from the player's block position; a location with neither position
        // nor target gives empty.
        return location.target().flatMap((StoryTarget t) -> StoryTargets.locate(player.level(), player.blockPosition(), t));
    }

    // ---------------------------- unfolding ----------------------------

    /// The live position behind a destination: an NPC where it is now, an
    /// NPC's home as it stands now, anything else at its recorded place.
    ///
    /// @param level the player's own dimension, passed on to
    ///        [StoryTargets#npcPosition]; may be `null`.
    public static Optional<GlobalPos> position(
            MinecraftServer server,
            CompassPlace place,
            @Nullable ServerLevel level,
            BlockPos from
    ) {
        CompassLocation location = place.location();
        // Order matters: an NPC outranks an NPC home, and only other places fall back to the
        // stored position.
        if (location.npc().isPresent()) {
            return StoryTargets.npcPosition(server, location.npc().get(), level, from);
        }
        if (location.npcHome().isPresent()) {
            return home(server, location.npcHome().get());
        }
        return place.at();
    }

    /// The place of an NPC's home — the placed home room if there is one,
    /// otherwise the home in the NPC's state. Empty without NPC state.
    public static Optional<GlobalPos> home(MinecraftServer server, Identifier npc) {
        // Without NPC state there is no home, even if a home room was placed.
        Optional<NpcState> state = StoryState.get(server).existingNpc(npc);
        if (state.isEmpty()) {
            return Optional.empty();
        }

        Optional<GlobalPos> placed = HomeRooms.placed(server, npc).map(p -> GlobalPos.of(p.dimension(), p.pos()));
        if (placed.isPresent()) {
            return placed;
        }
        return state.get().home().map(h -> GlobalPos.of(h.dimension(), h.pos()));
    }

    // ----------------------------- holding -----------------------------

    /// A held compass: refreshed every tick, or once a second when it already
    /// carries a lodestone tracker; every [#RESEARCH_TICKS] ticks the refresh
    /// also checks the distance to the last search.
    public static void tick(ItemStack stack, ServerPlayer player, int tickCount) {
        // With a tracker only every 20th tick refreshes. Every multiple of 200 is also one of 20,
        // so the distance check still runs on tick 200, 400 and so on.
        if (stack.has(DataComponents.LODESTONE_TRACKER) && tickCount % 20 != 0) {
            return;
        }
        refresh(stack, player, tickCount % RESEARCH_TICKS == 0);
    }

    /// Point the compass at its selected destination. An absent target
    /// **spins** ([StoryPointers]' convention).
    public static void refresh(ItemStack stack, ServerPlayer player) {
        refresh(stack, player, false);
    }

    /// Point the compass at its selected destination, searching the place
    /// again when [#needsSearch] says so, and keep the shown label in step
    /// with the place's name. `checkDistance` is passed on to [#needsSearch].
    public static void refresh(ItemStack stack, ServerPlayer player, boolean checkDistance) {
        EntangledTarget target = stack.get(StoryDataComponents.ENTANGLED_TARGET);
        // A stack without a selected destination spins.
        if (target == null) {
            StoryPointers.point(stack, Optional.empty());
            return;
        }

        Identifier compass = typeOf(stack.getItem());
        // The key may have been disentangled meanwhile; the stack keeps its target but the needle
        // spins.
        Optional<CompassPlace> place = data(player).compassPlace(compass, target.key());
        if (place.isEmpty()) {
            StoryPointers.point(stack, Optional.empty());
            return;
        }
        // The new search is stored before pointing, so the next tick finds the fresh stamp and
        // does not search again.
        if (needsSearch(player, place.get(), checkDistance)) {
            CompassPlace searched = search(player, place.get());
            data(player).putCompassPlace(compass, searched);
            place = Optional.of(searched);
        }

        Optional<Component> label = Optional.of(place.get().shownName());
        // The stack is written only when the label changed; an unchanged label leaves the
        // component as it is.
        if (!label.equals(target.label())) {
            stack.set(StoryDataComponents.ENTANGLED_TARGET, new EntangledTarget(target.key(), label));
        }

        StoryPointers.point(stack, position(
                player.level().getServer(),
                place.get(),
                player.level(),
                player.blockPosition()
        ));
    }

    // ----------------------------- selection -----------------------------

    /// Select one destination on a held compass. A stack that is no entangled
    /// compass, or an unknown key, does nothing.
    ///
    /// A destination that follows the player is searched again here, from the
    /// player's current position.
    public static boolean select(ItemStack stack, ServerPlayer player, String key) {
        if (!(stack.getItem() instanceof EntangledCompassItem)) {
            return false;
        }

        Identifier compass = typeOf(stack.getItem());
        StoryPlayerData data = data(player);
        Optional<CompassPlace> place = data.compassPlace(compass, key);
        if (place.isEmpty()) {
            return false;
        }

        // Selecting re-stamps a following place from where the player stands now, whatever the
        // distance.
        if (place.get().location().followsPlayer()) {
            CompassPlace searched = search(player, place.get());
            data.putCompassPlace(compass, searched);
            place = Optional.of(searched);
        }
        // A fixed place that was not found before is looked for again.
        if (place.get().location().isFixed() && place.get().at().isEmpty()) {
            Optional<GlobalPos> at = fix(player, place.get().location());
            if (at.isPresent()) {
                CompassPlace found = new CompassPlace(place.get().location(), place.get().name(), at);
                data.putCompassPlace(compass, found);
                place = Optional.of(found);
            }
        }

        // The target is set first, since refresh reads it from the stack. The search above just
        // stamped the place, so refresh does not search again.
        stack.set(
                StoryDataComponents.ENTANGLED_TARGET,
                new EntangledTarget(key, Optional.of(place.get().shownName()))
        );
        refresh(stack, player, false);
        return true;
    }

    /// Open the compass menu for the compass in one hand.
    ///
    /// Refuses — `false`, no menu — when the menu cannot be sent to the player
    /// or the hand holds no entangled compass.
    public static boolean open(ServerPlayer player, InteractionHand hand) {
        // Checked before anything is built, so a client without the payload type gets no menu and
        // no work is done.
        if (!sender.canSend(player)) {
            return false;
        }

        ItemStack stack = player.getItemInHand(hand);
        if (!(stack.getItem() instanceof EntangledCompassItem)) {
            return false;
        }

        // The hand is sent along so the later selection can find the same stack.
        sender.send(player, build(player, stack, hand == InteractionHand.OFF_HAND));
        return true;
    }

    /// The destinations of one compass (at most 256) — the payload the
    /// compass menu paints.
    public static EntangledCompassPayload build(ServerPlayer player, ItemStack stack, boolean offhand) {
        Identifier compass = typeOf(stack.getItem());
        MinecraftServer server = player.level().getServer();
        List<EntangledCompassPayload.Place> places = new ArrayList<>();
        for (CompassPlace place : data(player).compassPlaces(compass)) {
            // Places after the first 256 in the order compassPlaces gives are left out of the
            // menu.
            if (places.size() >= 256) {
                break;
            }

            Optional<GlobalPos> where = position(server, place, player.level(), player.blockPosition());
            // "Here" only means the same dimension as the player; distance plays no part.
            boolean here = where.filter(w -> w.dimension().equals(player.level().dimension())).isPresent();
            places.add(new EntangledCompassPayload.Place(place.key(), place.shownName(), where(player, where), here));
        }

        Optional<String> selected = Optional.ofNullable(stack.get(StoryDataComponents.ENTANGLED_TARGET))
                .map(EntangledTarget::key);
        return new EntangledCompassPayload(compass, offhand, places, selected);
    }

    /// What stands behind a destination, as words: unknown, elsewhere, here,
    /// or a direction with a distance band.
    static Component where(ServerPlayer player, Optional<GlobalPos> where) {
        if (where.isEmpty()) {
            return Component.translatable("wover.story.distance.unknown");
        }
        if (!where.get().dimension().equals(player.level().dimension())) {
            return Component.translatable("wover.story.entangled_compass.elsewhere");
        }

        // The +0.5 measures to the centre of the block. Player at (0.5, 0.5) and block at (3, 0)
        // give dx = 3, dz = 0 and a distance of 3.
        double dx = where.get().pos().getX() + 0.5 - player.getX();
        double dz = where.get().pos().getZ() + 0.5 - player.getZ();
        double distance = Math.sqrt(dx * dx + dz * dz);
        Optional<CompassPoint> point = CompassPoint.of(dx, dz);

        // Below 2 blocks, or without a compass point, the place reads as here. The negated test
        // also treats a NaN distance as here.
        if (!(distance >= 2.0) || point.isEmpty()) {
            return Component.translatable("wover.story.direction.here");
        } else {
            return Component.translatable(
                    "wover.story.entangled_compass.where",
                    Component.translatable(point.get().translationKey()),
                    Component.translatable(DistanceBand.of(distance).translationKey())
            );
        }
    }

    // ---------------------------- interactions ----------------------------

    /// A destination was chosen in the menu. The compass in the hand is
    /// checked **again** before it is changed.
    public static void onSelect(ServerPlayer player, EntangledCompassSelectPayload payload) {
        // Between opening the menu and choosing, the hand may now hold something else, or another
        // compass type; then nothing changes.
        ItemStack stack = player.getItemInHand(payload.offhand() ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
        if (!(stack.getItem() instanceof EntangledCompassItem)
            || !Objects.equals(typeOf(stack.getItem()), payload.compass())) {
            return;
        }

        select(stack, player, payload.key());
    }

    // ------------------------------ messages ------------------------------

    /// The toast that reports a new destination, with the compass as icon.
    public static void announce(ServerPlayer player, Item compass, CompassPlace place) {
        ItemStack icon = new ItemStack(compass);
        Component text = Component.translatable(
                "wover.story.entangled_compass.added",
                place.shownName(),
                icon.getHoverName()
        );
        ItemToasts.show(
                player.level().getServer(),
                player,
                icon,
                text,
                place.location().character().map(NpcRegistry::createKey)
        );
    }
}
