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
import de.seltavel.wover.story.impl.home.HomeRooms;
import de.seltavel.wover.story.impl.item.EntangledCompassItem;
import de.seltavel.wover.story.impl.net.EntangledCompassPayload;
import de.seltavel.wover.story.impl.net.EntangledCompassSelectPayload;
import de.seltavel.wover.story.impl.net.StoryMessages;
import de.seltavel.wunderlib.network.NetworkRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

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

/**
 * What an entangled compass can do.
 * <p>
 * A compass knows no places of its own: it reads the ones its player has
 * entangled ({@link StoryPlayerData}), per compass type. This class is where
 * such a place is entangled, forgotten, selected, and where the compass
 * needle is pointed.
 * <p>
 * A fixed place is resolved once through the target resolvers
 * ({@link StoryTargets}); a place that follows the player is searched for
 * again when the player has moved to another dimension or far away.
 *
 * @see EntangledCompassItem
 * @see CompassPlace
 */
@ApiStatus.Internal
public final class EntangledCompasses {
    /**
     * Interval in ticks at which a held compass also rechecks the distance to
     * where a followed place was last searched from — see
     * {@link #refresh(ItemStack, ServerPlayer, boolean)}.
     */
    public static final int RESEARCH_TICKS = 200;

    private EntangledCompasses() {
    }

    /**
     * The default sender, over the network.
     */
    public static final Sender NETWORK = new Sender() {
        @Override
        public boolean canSend(ServerPlayer player) {
            return NetworkRegistry.canSend(player, StoryMessages.ENTANGLED_COMPASS);
        }

        @Override
        public void send(ServerPlayer player, EntangledCompassPayload payload) {
            NetworkRegistry.sendToClient(player, StoryMessages.ENTANGLED_COMPASS, payload);
        }
    };

    /**
     * Volatile, so a sender swapped in by setSender is seen by every thread that sends afterwards.
     */
    private static volatile Sender sender = NETWORK;

    /**
     * Routes wire traffic through a different wire.
     *
     * @param sender the sender, or {@code null} for the default
     */
    public static void setSender(@Nullable Sender sender) {
        // Null maps back to NETWORK, so the field is never null.
        EntangledCompasses.sender = sender == null ? NETWORK : sender;
    }

    /**
     * Fetches a player's story data through the story state.
     *
     * @param player the player
     * @return the player's data
     */
    public static StoryPlayerData data(ServerPlayer player) {
        return StoryState.get(player.level().getServer()).player(player.getUUID());
    }

    /**
     * Looks one of wover's compasses up by its item id. Other items are not
     * compasses.
     *
     * @param compass the item id
     * @return the compass, if it is one
     */
    public static Optional<EntangledCompassItem> compass(Identifier compass) {
        // Unknown ids and items of any other class both give empty.
        return BuiltInRegistries.ITEM.getOptional(compass)
                .filter(EntangledCompassItem.class::isInstance)
                .map(EntangledCompassItem.class::cast);
    }

    /**
     * The compass type of an item: its registry id.
     *
     * @param item the compass
     * @return its id
     */
    public static Identifier typeOf(Item item) {
        return BuiltInRegistries.ITEM.getKey(item);
    }

    /**
     * Entangles one location with a compass, replacing whatever this compass
     * knew about that place.
     * <p>
     * Re-entangling keeps the old name unless a new one is given, and keeps a
     * position already resolved. A place that follows the player keeps its
     * last search, or is searched for right away if it is new.
     *
     * @param player   the player
     * @param compass  the compass type
     * @param location the place
     * @param name     its custom name, if one was chosen
     * @return {@code true} if anything changed
     */
    public static boolean entangle(ServerPlayer player, Identifier compass, CompassLocation location, Optional<Component> name) {
        StoryPlayerData data = data(player);
        Optional<CompassPlace> old = data.compassPlace(compass, location.key());
        // A position resolved earlier is reused. Resolving only happens for a fixed place that has
        // none yet.
        Optional<GlobalPos> at = old.flatMap(CompassPlace::at);

        // An unfound fixed place is still stored with no position; select looks for it again
        // later.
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

        // A new name wins. Otherwise the old name is kept, and if neither exists the place stays
        // unnamed.
        Optional<Component> keptName = name.or(() -> old.flatMap(CompassPlace::name));

        if (location.followsPlayer()) {
            // A known followed place keeps its last position and search origin without searching
            // again. A new one is searched for immediately from where the player stands.
            CompassPlace place = old.map(o -> new CompassPlace(location, keptName, o.at(), o.searchedFrom()))
                    .orElseGet(() -> search(player, new CompassPlace(location, keptName, Optional.empty())));
            return data.putCompassPlace(compass, place);
        }

        return data.putCompassPlace(compass, new CompassPlace(location, keptName, at));
    }

    /**
     * Forgets a location on one compass type.
     *
     * @param player   the player
     * @param compass  the compass type
     * @param location the place to forget
     * @return {@code true} if the compass had known it
     */
    public static boolean disentangle(ServerPlayer player, Identifier compass, CompassLocation location) {
        return data(player).removeCompassPlace(compass, location.key());
    }

    /**
     * @param player   the player
     * @param compass  the compass type
     * @param location the place
     * @return {@code true} if the compass knows it — whether or not it has a
     * position yet
     */
    public static boolean knows(ServerPlayer player, Identifier compass, CompassLocation location) {
        return data(player).compassPlace(compass, location.key()).isPresent();
    }

    /**
     * Resolves a place from where the player stands now, and records that
     * position as where the search was made.
     *
     * @param player the player
     * @param place  the place to find
     * @return the place after the search
     */
    public static CompassPlace search(ServerPlayer player, CompassPlace place) {
        // The search origin is recorded even when nothing is found. A failed search is therefore
        // retried only after a dimension change or a move of more than 512 blocks.
        Optional<GlobalPos> at = fix(player, place.location());
        return new CompassPlace(
                place.location(),
                place.name(),
                at,
                Optional.of(GlobalPos.of(player.level().dimension(), player.blockPosition()))
        );
    }

    /**
     * Is there a reason to search for this place here and now?
     * <p>
     * Only places that follow the player are searched. They ask when they
     * were never searched for, when the last search was in another dimension,
     * or — with {@code checkDistance} — when it was more than 512 blocks away
     * horizontally.
     *
     * @param player        the player
     * @param place         the place
     * @param checkDistance judge the distance, too
     * @return {@code true} if it should be searched for now
     */
    public static boolean needsSearch(ServerPlayer player, CompassPlace place, boolean checkDistance) {
        // Fixed places are never searched here; select handles them.
        if (!place.location().followsPlayer()) return false;

        // Never searched before means search now, whatever the distance.
        if (place.searchedFrom().isEmpty()) return true;

        GlobalPos from = place.searchedFrom().get();
        if (!from.dimension().equals(player.level().dimension())) return true;
        // Without checkDistance, only a dimension change triggers a search.
        if (!checkDistance) return false;

        double dx = from.pos().getX() - player.getX();
        double dz = from.pos().getZ() - player.getZ();
        // 262144 is 512 squared, so no square root is needed. Height is ignored. Example: dx = 400
        // and dz = 400 give 320000 > 262144, so a search is needed.
        return dx * dx + dz * dz > 262144.0;
    }

    private static Optional<GlobalPos> fix(ServerPlayer player, CompassLocation location) {
        // An explicit position wins over a target. Without its own dimension, it is taken to be in
        // the player's current dimension.
        if (location.pos().isPresent()) {
            return Optional.of(GlobalPos.of(
                    location.dimension().orElse(player.level().dimension()),
                    location.pos().get()
            ));
        }
        // Targets are resolved from the player's current level and block position. No pos and no
        // target means empty.
        return location.target().flatMap(t -> StoryTargets.locate(player.level(), player.blockPosition(), t));
    }

    /**
     * A person's home as a global position: the placed home room
     * ({@link HomeRooms}) if there is one, else their recorded home.
     *
     * @param server the server
     * @param npc    the person
     * @return the home, or empty if the person is unknown or has none
     */
    public static Optional<GlobalPos> home(MinecraftServer server, Identifier npc) {
        // An unknown character gives empty even if a home room is placed for it.
        Optional<NpcState> state = StoryState.get(server).existingNpc(npc);
        if (state.isEmpty()) return Optional.empty();

        // A placed home room takes precedence over the recorded home.
        Optional<GlobalPos> placed = HomeRooms.placed(server, npc).map(p -> GlobalPos.of(p.dimension(), p.pos()));
        if (placed.isPresent()) return placed;
        return state.get().home().map(h -> GlobalPos.of(h.dimension(), h.pos()));
    }

    /**
     * The position a compass should point at for a place: a character's
     * current position, a character's home, or the place's stored position.
     *
     * @param server the server
     * @param place  the place
     * @param level  the pointing player's level, if any
     * @param from   where the pointing player stands
     * @return its position, or empty
     */
    public static Optional<GlobalPos> position(
            MinecraftServer server,
            CompassPlace place,
            @Nullable ServerLevel level,
            BlockPos from
    ) {
        CompassLocation location = place.location();
        // Checked in this order, so a location with both a character and a character's home points
        // at the character.
        if (location.npc().isPresent()) {
            return StoryTargets.npcPosition(server, location.npc().get(), level, from);
        }
        if (location.npcHome().isPresent()) {
            return home(server, location.npcHome().get());
        }
        // For other places, at is whatever entangle or a search stored; it may be empty.
        return place.at();
    }

    /**
     * What the server-side tick does for an entangled compass the player
     * carries.
     *
     * @param stack     one stack of the player
     * @param player    its owner
     * @param tickCount the current tick count
     */
    public static void tick(ItemStack stack, ServerPlayer player, int tickCount) {
        // a compass that already points somewhere is refreshed once a second
        if (stack.has(DataComponents.LODESTONE_TRACKER) && tickCount % 20 != 0) return;

        // 200 is a multiple of 20, so every distance-check tick also passes the once-a-second
        // gate, e.g. tick 400. A stack without a lodestone tracker goes through on every tick.
        refresh(stack, player, tickCount % RESEARCH_TICKS == 0);
    }

    /**
     * Points the needle where the selected place stands now — searching for
     * it first, where it follows the player and needs it.
     *
     * @param stack  the compass
     * @param player its owner
     */
    public static void refresh(ItemStack stack, ServerPlayer player) {
        refresh(stack, player, false);
    }

    /**
     * As {@link #refresh(ItemStack, ServerPlayer)}.
     *
     * @param checkDistance whether to also search again for followed places
     *                      the player has moved far away from
     */
    public static void refresh(ItemStack stack, ServerPlayer player, boolean checkDistance) {
        EntangledTarget target = stack.get(StoryDataComponents.ENTANGLED_TARGET);
        // No selected target points the needle at nothing.
        if (target == null) {
            StoryPointers.point(stack, Optional.empty());
            return;
        }

        Identifier compass = typeOf(stack.getItem());
        Optional<CompassPlace> place = data(player).compassPlace(compass, target.key());
        // A target whose place was forgotten is treated like no target at all.
        if (place.isEmpty()) {
            StoryPointers.point(stack, Optional.empty());
            return;
        }

        if (needsSearch(player, place.get(), checkDistance)) {
            CompassPlace searched = search(player, place.get());
            // Writing the search back stores the new origin, so the next refresh does not search
            // again.
            data(player).putCompassPlace(compass, searched);
            place = Optional.of(searched);
        }

        // keep the label on the stack in step with the place's shown name
        Optional<Component> label = Optional.of(place.get().shownName());
        // The stack is only written when the label differs, so unchanged refreshes leave its
        // components alone.
        if (!label.equals(target.label())) {
            stack.set(StoryDataComponents.ENTANGLED_TARGET, new EntangledTarget(target.key(), label));
        }

        StoryPointers.point(
                stack,
                position(
                        player.level().getServer(),
                        place.get(),
                        player.level(),
                        player.blockPosition()
                )
        );
    }

    /**
     * Points the compass at a remembered place.
     *
     * @param stack  the compass
     * @param player its owner
     * @param key    the place
     * @return {@code true} if there is one to point at
     */
    public static boolean select(ItemStack stack, ServerPlayer player, String key) {
        // Non-compass stacks are refused before any data is read.
        if (!(stack.getItem() instanceof EntangledCompassItem)) return false;

        Identifier compass = typeOf(stack.getItem());
        StoryPlayerData data = data(player);
        Optional<CompassPlace> place = data.compassPlace(compass, key);
        if (place.isEmpty()) return false;

        // Unlike refresh, which asks needsSearch, a selection always searches for a followed
        // place.
        if (place.get().location().followsPlayer()) {
            // a followed place is searched for on every selection
            CompassPlace searched = search(player, place.get());
            data.putCompassPlace(compass, searched);
            place = Optional.of(searched);
        }
        if (place.get().location().isFixed() && place.get().at().isEmpty()) {
            // a fixed place that was not found when entangled is looked for again
            Optional<GlobalPos> at = fix(player, place.get().location());
            // If the fixed place is still not found, the stored place is left as is. The selection
            // still succeeds.
            if (at.isPresent()) {
                CompassPlace found = new CompassPlace(place.get().location(), place.get().name(), at);
                data.putCompassPlace(compass, found);
                place = Optional.of(found);
            }
        }

        // The target must be on the stack before refresh, which reads it.
        stack.set(
                StoryDataComponents.ENTANGLED_TARGET,
                new EntangledTarget(key, Optional.of(place.get().shownName()))
        );
        refresh(stack, player);
        return true;
    }

    /**
     * Opens the chooser for the compass in a hand.
     *
     * @param player the player
     * @param hand   the hand
     * @return {@code true} if it was sent
     */
    public static boolean open(ServerPlayer player, InteractionHand hand) {
        // Clients without the channel are refused before the stack is even looked at.
        if (!sender.canSend(player)) return false;

        ItemStack stack = player.getItemInHand(hand);
        if (!(stack.getItem() instanceof EntangledCompassItem)) return false;

        // The hand is sent along and echoed back in the select payload, so onSelect reads the same
        // hand.
        sender.send(player, build(player, stack, hand == InteractionHand.OFF_HAND));
        return true;
    }

    /**
     * Builds the list one compass shows: up to 256 of its player's places,
     * each with a description of where it is from the player.
     *
     * @param player the player
     * @param stack  the compass
     * @param offhand which hand it is in
     * @return the payload
     */
    public static EntangledCompassPayload build(ServerPlayer player, ItemStack stack, boolean offhand) {
        Identifier compass = typeOf(stack.getItem());
        MinecraftServer server = player.level().getServer();

        List<EntangledCompassPayload.Place> places = new ArrayList<>();
        for (CompassPlace place : data(player).compassPlaces(compass)) {
            // At most 256 places are listed, taken in the order compassPlaces returns them; the
            // rest are dropped.
            if (places.size() >= 256) break;

            Optional<GlobalPos> where = position(server, place, player.level(), player.blockPosition());
            // here is true only when the position is known and in the player's dimension.
            boolean here = where.filter(w -> w.dimension().equals(player.level().dimension())).isPresent();

            places.add(new EntangledCompassPayload.Place(
                    place.key(),
                    place.shownName(),
                    where(player, where),
                    here
            ));
        }

        // A compass with no target yet sends no selection.
        Optional<String> selected = Optional.ofNullable(stack.get(StoryDataComponents.ENTANGLED_TARGET))
                .map(EntangledTarget::key);

        return new EntangledCompassPayload(compass, offhand, places, selected);
    }

    /**
     * The line one of the chooser's places gets: a direction and a distance,
     * in words — or a note that the place is unknown, in another dimension,
     * or right here.
     */
    static Component where(ServerPlayer player, Optional<GlobalPos> where) {
        if (where.isEmpty()) return Component.translatable("wover.story.distance.unknown");
        if (!where.get().dimension().equals(player.level().dimension())) {
            return Component.translatable("wover.story.entangled_compass.elsewhere");
        }

        // The +0.5 measures to the block's centre. Example: player at x 0.5, z 0.5 and place at
        // block 10, 0 give dx = 10, dz = 0, distance 10.
        double dx = where.get().pos().getX() + 0.5 - player.getX();
        double dz = where.get().pos().getZ() + 0.5 - player.getZ();
        double distance = Math.sqrt(dx * dx + dz * dz);
        Optional<CompassPoint> point = CompassPoint.of(dx, dz);
        // Closer than 2 blocks, or where CompassPoint gives no direction, the place counts as
        // right here.
        if (distance < 2.0 || point.isEmpty()) {
            return Component.translatable("wover.story.direction.here");
        }

        return Component.translatable(
                "wover.story.entangled_compass.where",
                Component.translatable(point.get().translationKey()),
                Component.translatable(DistanceBand.of(distance).translationKey())
        );
    }

    /**
     * What the server does with the chooser's clicks.
     *
     * @param player  the player
     * @param payload the click
     */
    public static void onSelect(ServerPlayer player, EntangledCompassSelectPayload payload) {
        // The hand comes from the payload, matching the hand the chooser was opened for.
        ItemStack stack = player.getItemInHand(payload.offhand() ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
        if (!(stack.getItem() instanceof EntangledCompassItem)) return;
        // A click is dropped when the held compass is no longer the type the chooser listed, so a
        // key is never applied to another type's places.
        if (!Objects.equals(typeOf(stack.getItem()), payload.compass())) return;

        // A key that no longer exists simply changes nothing.
        select(stack, player, payload.key());
    }

    /**
     * Tells the player a compass picked up a place.
     *
     * @param player  the player
     * @param compass the compass
     * @param place   the place
     */
    public static void announce(ServerPlayer player, Item compass, CompassPlace place) {
        ItemStack icon = new ItemStack(compass);
        Component text = Component.translatable("wover.story.entangled_compass.added", place.shownName(), icon.getHoverName());

        // The toast carries the character's registry key when the place belongs to one, and none
        // otherwise.
        ItemToasts.show(player.level().getServer(), player, icon, text, place.location().character().map(NpcRegistry::createKey));
    }

    /**
     * Where a compass talks to the wire; replaceable so the decisions are
     * testable without a network.
     */
    public interface Sender {
        /**
         * @param player the player
         * @return {@code true} if the compass can reach them
         */
        boolean canSend(ServerPlayer player);

        /**
         * Sends a compass payload.
         *
         * @param player  the player
         * @param payload the payload
         */
        void send(ServerPlayer player, EntangledCompassPayload payload);
    }
}
