package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcKeys;
import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.api.NpcStatus;
import de.seltavel.wover.story.api.StoryDataComponents;
import de.seltavel.wover.story.api.StoryEntities;
import de.seltavel.wover.story.api.StoryState;
import de.seltavel.wover.story.api.StoryWisp;
import de.seltavel.wover.story.impl.block.StoryVesselBlock;
import de.seltavel.wover.story.impl.form.CarriedForm;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.InventoryCarrier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.ApiStatus;

/**
 * Keeps the wisp of every downed character with a wisp-fated carried form next to its vessel.
 * <p>
 * The wisp follows the vessel wherever it is found:
 * <ul>
 *   <li>a placed vessel block ({@link Kind#BLOCK}),</li>
 *   <li>a vessel item lying on the ground ({@link Kind#ITEM}),</li>
 *   <li>a player or mob carrying the vessel in its equipment or inventory, including inside
 *       bundles and containers ({@link Kind#CARRIER}, hovering at the shoulder),</li>
 *   <li>otherwise the place the vessel was last seen ({@link Kind#LAST_KNOWN}).</li>
 * </ul>
 * All lookups are in-memory indexes filled by observation ({@link #itemSeen}, {@link #claim});
 * {@link #tick} runs {@link #update} every {@link #INTERVAL} ticks, which spawns, moves or
 * removes companions. The uuid stored here is only a lookup cache.
 */
@ApiStatus.Internal
public final class WispCompanions {
    /// Update cadence in ticks.
    public static final int INTERVAL = 20;

    /// Mob-inventory scan radius around a last-seen vessel position.
    public static final int MOB_RADIUS = 12;

    /// Hover height of a non-carried wisp above its anchor.
    public static final double HOVER_HEIGHT = 1.4;

    /// Shoulder hover height above a carrier's feet.
    public static final double SHOULDER_HEIGHT = 1.5;

    /// Carried-wisp shoulder offsets: off the right shoulder, hanging slightly behind.
    public static final double SIDE = 1.3;
    public static final double BACK = 1.0;

    /// Distance from its hover point beyond which a companion snaps instead of flying.
    public static final double SNAP_DISTANCE = 24.0;

    /// How a character's wisp relates to its vessel.
    public enum Kind {
        BLOCK,
        ITEM,
        CARRIER,
        /// No known holder: hovering where the vessel was last seen.
        LAST_KNOWN
    }

    /// Where a character's wisp hovers. The uuid is set when the vessel is tracked through a
    /// live entity (the dropped item or its carrier); block and last-seen anchors carry no
    /// entity and hover over their fixed position.
    public record Anchor(Kind kind, ResourceKey<Level> dimension, Vec3 pos, Optional<UUID> entity) {
    }

    /// Indexed companion wisps and observed vessel items, per character.
    private static final Map<Identifier, Live> COMPANIONS = new ConcurrentHashMap<>();
    private static final Map<Identifier, ItemRef> ITEMS = new ConcurrentHashMap<>();
    /// Where each vessel was last seen — the fallback when no holder is found.
    private static final Map<Identifier, Anchor> LAST = new ConcurrentHashMap<>();

    private WispCompanions() {
    }

    /**
     * Forget the observed vessel item and the last-seen place of a character.
     */
    public static void forget(final Identifier npc) {
        // The companion index is left untouched here. An existing wisp goes away on the next
        // update or refresh instead.
        ITEMS.remove(npc);
        LAST.remove(npc);
    }

    /// Note where a vessel was last seen: the position used when its holder is out of sight.
    public static void rememberPlace(final Identifier npc, final ResourceKey<Level> dimension, final Vec3 pos) {
        LAST.put(npc, new Anchor(Kind.LAST_KNOWN, dimension, pos, Optional.empty()));
    }

    /// Drop every indexed companion and discovered location.
    public static void clear() {
        COMPANIONS.clear();
        ITEMS.clear();
        LAST.clear();
    }

    /**
     * Note a vessel item observed in a server level: indexes the item entity and remembers
     * its position as the last-seen place.
     */
    public static void itemSeen(final ItemEntity item) {
        // Items without the vessel component give null and are ignored, as are items seen outside
        // a server level.
        final Identifier npc = item.getItem().get(StoryDataComponents.VESSEL_NPC);
        if (npc != null && item.level() instanceof final ServerLevel level) {
            ITEMS.put(npc, new ItemRef(level.dimension(), item.getUUID()));
            LAST.put(
                    npc,
                    new Anchor(Kind.LAST_KNOWN, level.dimension(), item.position(), Optional.empty())
            );
        }
    }

    /** Runs {@link #update} every {@link #INTERVAL} ticks. */
    public static void tick(final MinecraftServer server) {
        // Runs on ticks 0, 20, 40 and so on, so each character is reconciled about once a second
        // at the normal 20 ticks per second.
        if (server.getTickCount() % INTERVAL != 0) return;
        update(server);
    }

    /**
     * Reconcile every character: downed ones get their companion refreshed, all others lose
     * any indexed companion.
     */
    public static void update(final MinecraftServer server) {
        final StoryState story = StoryState.get(server);
        for (final Identifier id : story.npcIds()) {
            final NpcState state = story.existingNpc(id).orElse(null);
            // A missing state counts as not downed: any indexed wisp is removed.
            if (state != null && state.status() == NpcStatus.DOWNED) {
                refresh(server, id);
            } else if (COMPANIONS.containsKey(id)) {
                // Only indexed characters are touched, so non-downed characters cost no level
                // lookups.
                remove(server, id);
            }
        }
    }

    /**
     * Whether this character should have a companion wisp: it is downed and its downed form
     * is a {@link CarriedForm} marked as wisp, read from the definition.
     */
    public static boolean wants(final MinecraftServer server, final Identifier npc) {
        return StoryState.get(server).existingNpc(npc)
                .map(state -> state.status() == NpcStatus.DOWNED && form(server, npc).isPresent())
                .orElse(false);
    }

    /** The carried downed form of a wisp-fated character; any other shape yields empty. */
    private static Optional<CarriedForm> form(final MinecraftServer server, final Identifier npc) {
        // Definitions are read through the overworld, whichever dimension the vessel is in.
        return NpcKeys.npc(npc).get(server.overworld())
                .flatMap(NpcDefinition::downed).map(NpcDefinition.Downed::form)
                .filter(f -> f instanceof final CarriedForm c && c.wisp()).map(f -> (CarriedForm) f);
    }

    /**
     * Settle one character's wisp: spawn it where the vessel is, update its anchor if it
     * exists, and remove it when it is no longer wanted or the vessel cannot be located.
     */
    public static void refresh(final MinecraftServer server, final Identifier npc) {
        // Leave the wisp alone while a revival is pending.
        if (Revivals.pending(server, npc)) {
            return;
        }
        if (!wants(server, npc)) {
            remove(server, npc);
            return;
        }
        // Cannot throw: wants only returns true when existingNpc is present.
        final NpcState state = StoryState.get(server).existingNpc(npc).orElseThrow();
        final Optional<Anchor> anchor = locate(server, npc, state);
        if (anchor.isEmpty()) {
            // No known place for the vessel: remove the wisp rather than invent a position.
            remove(server, npc);
            return;
        }
        // Each confirmation refreshes the fallback memory.
        LAST.put(npc, new Anchor(Kind.LAST_KNOWN, anchor.get().dimension(), anchor.get().pos(), Optional.empty()));

        StoryWisp existing = companion(server, npc).orElse(null);
        // The anchor moved to another dimension: discard the stray and spawn a fresh wisp
        // in the right level below.
        if (existing != null && !existing.level().dimension().equals(anchor.get().dimension())) {
            existing.discard();
            COMPANIONS.remove(npc);
            existing = null;
        }
        // The form was just required by wants, so the default tint applies only if the form no
        // longer resolves on this second read.
        final int tint = form(server, npc).map(CarriedForm::wispTint).orElse(0x9CC8FF);
        if (existing != null) {
            existing.setGeneration(state.generation());
            existing.setCompanionAnchor(anchor.get());
            existing.setTint(tint);
            return;
        }

        final ServerLevel level = server.getLevel(anchor.get().dimension());
        if (level == null) {
            return;
        }
        final StoryWisp wisp = StoryEntities.STORY_WISP.create(level, EntitySpawnReason.COMMAND);
        if (wisp == null) {
            return;
        }
        wisp.setCharacter(NpcKeys.npc(npc));
        // Only spawn where entities tick, otherwise the wisp would sit frozen; a later
        // refresh tries again.
        final Vec3 at = hoverPoint(anchor.get(), anchor.get().pos(), 0, wisp.sizeFactor());
        // Returning here leaves the created wisp unadded and unindexed, so nothing is left behind.
        // The next refresh builds a new one.
        if (!level.isPositionEntityTicking(BlockPos.containing(at))) {
            return;
        }
        // The initial yaw is random. The position is the hover point computed above.
        wisp.snapTo(at.x, at.y, at.z, level.getRandom().nextFloat() * 360f, 0f);
        wisp.setGeneration(state.generation());
        wisp.setCompanion(true);
        wisp.setTint(tint);
        wisp.setCompanionAnchor(anchor.get());
        // The index entry is written before the entity joins the level, so it already names this
        // uuid when the wisp is added. It is undone below if the add fails.
        COMPANIONS.put(npc, new Live(level.dimension(), wisp.getUUID()));

        // The world refused the entity: keep no uuid of it in the index.
        if (!level.addFreshEntity(wisp)) {
            COMPANIONS.remove(npc);
        }
    }

    /** Discard a character's wisp if it exists, leaving the index clean. */
    public static void remove(final MinecraftServer server, final Identifier npc) {
        // The entry is removed even when the entity cannot be found, for example when its level or
        // chunk is not loaded.
        final Live live = COMPANIONS.remove(npc);
        if (live == null) {
            return;
        }
        final ServerLevel level = server.getLevel(live.dimension());
        final Entity entity = level == null ? null : level.getEntity(live.uuid());
        if (entity != null) {
            entity.discard();
        }
    }

    /** The indexed companion wisp of a character, if it is currently loaded and alive. */
    public static Optional<StoryWisp> companion(final MinecraftServer server, final Identifier npc) {
        final Live live = COMPANIONS.get(npc);
        if (live == null) {
            return Optional.empty();
        }
        final ServerLevel level = server.getLevel(live.dimension());
        final Entity entity = level == null ? null : level.getEntity(live.uuid());
        // The companion flag is required, so a plain wisp that happens to reuse the indexed uuid
        // is not treated as a companion.
        return entity instanceof final StoryWisp wisp && !wisp.isRemoved() && wisp.isCompanion()
                ? Optional.of(wisp)
                : Optional.empty();
    }

    /**
     * Index an observed companion wisp. A second wisp for one character is rejected while
     * the indexed one is still alive; a stale index entry is replaced.
     *
     * @return whether {@code wisp} is now the indexed companion
     */
    public static boolean claim(final MinecraftServer server, final StoryWisp wisp) {
        final Optional<Identifier> npc = wisp.characterId();
        // Wisps without a character, or outside a server level, are never indexed.
        if (npc.isEmpty() || !(wisp.level() instanceof final ServerLevel level)) {
            return false;
        }
        final Live live = COMPANIONS.get(npc.get());
        // Seeing the same wisp again also rewrites its dimension, which keeps the entry current.
        if (live == null || live.uuid().equals(wisp.getUUID())) {
            // Fresh binding, or the same wisp seen again.
            COMPANIONS.put(npc.get(), new Live(level.dimension(), wisp.getUUID()));
            return true;
        }
        // A different indexed wisp that is actually alive wins; otherwise the index entry
        // was stale and the newcomer takes the slot.
        final ServerLevel other = server.getLevel(live.dimension());
        final Entity occupant = other == null ? null : other.getEntity(live.uuid());
        // The occupant is looked up only in its recorded dimension. If it cannot be found there,
        // the newcomer takes the slot.
        if (occupant instanceof final StoryWisp w && !w.isRemoved() && w.isCompanion()) {
            return false;
        }
        COMPANIONS.put(npc.get(), new Live(level.dimension(), wisp.getUUID()));
        return true;
    }

    // ---- Discovery ----

    /**
     * Resolve where a character's wisp belongs. Order: the live discovery ({@link #find});
     * the place the vessel was last seen; and finally the stored form spot.
     */
    public static Optional<Anchor> locate(final MinecraftServer server, final Identifier npc, final NpcState state) {
        // refresh rewrites LAST on every successful locate, so the form spot is reached only when
        // the vessel has never been seen or its memory was forgotten or cleared.
        return find(server, npc, state).or(() -> Optional.ofNullable(LAST.get(npc)))
                .or(() -> state.formSpot().map(spot -> new Anchor(
                        Kind.LAST_KNOWN,
                        spot.dimension(),
                        Vec3.atBottomCenterOf(spot.pos()),
                        Optional.empty()
                )));
    }

    /**
     * The discovery core: the placed vessel block, then the observed vessel item, then the
     * online players, then mobs within {@link #MOB_RADIUS} of the last-seen place. Only
     * loaded chunks are inspected.
     */
    public static Optional<Anchor> find(
            final MinecraftServer server,
            final Identifier npc,
            final NpcState state
    ) {
        // A placed form (no entity) counts only while its vessel block is actually there.
        final Optional<NpcState.Form> form = state.form();
        // A form that has an entity is not a placed block, so only entity-less forms are checked
        // against the vessel block.
        if (form.isPresent() && form.get().entity().isEmpty()) {
            final ServerLevel level = server.getLevel(form.get().dimension());
            final BlockPos pos = form.get().pos();
            // hasChunkAt guards the block read to loaded chunks. An unloaded vessel block falls
            // through to the other lookups.
            if (level != null && level.hasChunkAt(pos)
                    && level.getBlockState(pos).getBlock() instanceof StoryVesselBlock) {
                return Optional.of(new Anchor(Kind.BLOCK, form.get().dimension(), Vec3.atBottomCenterOf(pos),
                        Optional.empty()));
            }
        }
        final ItemRef ref = ITEMS.get(npc);
        if (ref != null) {
            final ServerLevel level = server.getLevel(ref.dimension());
            final Entity entity = level == null ? null : level.getEntity(ref.uuid());
            if (entity instanceof final ItemEntity item
                    && !item.isRemoved() && isCurrentVessel(server, item.getItem(), npc)) {
                return Optional.of(new Anchor(Kind.ITEM, ref.dimension(), item.position(), Optional.of(item.getUUID())));
            }
            // Dropped here so a stale uuid is not looked up again. A later itemSeen indexes the
            // item anew.
            ITEMS.remove(npc); // the observed vessel is gone or no longer current: fall through
        }
        for (final ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (holds(server, player, npc)) {
                return Optional.of(new Anchor(
                        Kind.CARRIER, player.level().dimension(), player.position(), Optional.of(player.getUUID())
                ));
            }
        }
        final Anchor last = LAST.get(npc);
        if (last != null) {
            final ServerLevel level = server.getLevel(last.dimension());
            // The mob scan only runs when the last-seen position is already loaded. The box is a
            // 24-block cube centred on that position.
            if (level != null && level.hasChunkAt(BlockPos.containing(last.pos()))) {
                final AABB box = new AABB(last.pos(), last.pos()).inflate(MOB_RADIUS);
                for (final LivingEntity mob : level.getEntitiesOfClass(
                        LivingEntity.class, box, e -> !(e instanceof ServerPlayer) && e.isAlive()
                )) {
                    if (holds(server, mob, npc)) {
                        return Optional.of(new Anchor(
                                Kind.CARRIER, last.dimension(), mob.position(), Optional.of(mob.getUUID())
                        ));
                    }
                }
            }
        }
        // Nothing found; the caller falls back to remembered places.
        return Optional.empty();
    }

    /**
     * Whether {@code stack} carries this character's vessel, directly or nested up to two
     * levels deep in containers and bundles.
     */
    public static boolean holdsVessel(final MinecraftServer server, final ItemStack stack, final Identifier npc) {
        return contains(server, stack, npc, 2);
    }

    /**
     * Whether {@code stack} is this character's current vessel: the tag matches and
     * {@link VesselItems#isCurrent} accepts it, so a stale item never counts.
     */
    private static boolean isCurrentVessel(final MinecraftServer server, final ItemStack stack, final Identifier npc) {
        return npc.equals(stack.get(StoryDataComponents.VESSEL_NPC))
                && VesselItems.isCurrent(server, stack);
    }

    /// The player's inventory, the item carried on the cursor and the open menu's own slots.
    private static boolean holds(final MinecraftServer server, final ServerPlayer player, final Identifier npc) {
        for (final ItemStack stack : player.getInventory()) {
            if (contains(server, stack, npc, 2)) return true;
        }
        // The stack held on the cursor is checked too, since it is in neither the inventory nor
        // any slot.
        if (contains(server, player.containerMenu.getCarried(), npc, 2)) return true;
        // Slots backed by the player's own inventory are already checked above.
        for (final Slot slot : player.containerMenu.slots) {
            if (!(slot.container instanceof Inventory)
                    && contains(server, slot.getItem(), npc, 2)) return true;
        }
        return false;
    }

    /// Every equipment slot plus the inventory of {@link InventoryCarrier} mobs.
    static boolean holds(final MinecraftServer server, final LivingEntity mob, final Identifier npc) {
        for (final EquipmentSlot slot : EquipmentSlot.values()) {
            if (contains(server, mob.getItemBySlot(slot), npc, 2)) return true;
        }
        if (mob instanceof final InventoryCarrier carrier) {
            for (final ItemStack stack : carrier.getInventory()) {
                if (contains(server, stack, npc, 2)) return true;
            }
        }
        return false;
    }

    /**
     * Whether {@code stack} is or contains this character's current vessel. {@code depth}
     * limits how many levels of container and bundle contents are followed.
     */
    private static boolean contains(
            final MinecraftServer server,
            final ItemStack stack,
            final Identifier npc,
            final int depth
    ) {
        if (stack.isEmpty()) {
            return false;
        }
        if (isCurrentVessel(server, stack, npc)) {
            return true;
        }
        // The stack itself is tested before the depth check, so depth 0 still matches a bare
        // vessel. With depth 2, a vessel in a bundle inside a shulker box is found, but one nested
        // a level deeper is not.
        if (depth <= 0) {
            return false;
        }
        // Shulker boxes and similar items carry their contents as ItemContainerContents.
        final ItemContainerContents box = stack.get(DataComponents.CONTAINER);
        if (box != null) {
            for (final ItemStackTemplate inner : box.nonEmptyItems()) {
                // Each template is turned into a fresh stack just for this test. Nothing is
                // written back into the container.
                if (contains(server, inner.create(), npc, depth - 1)) return true;
            }
        }
        final BundleContents bundle = stack.get(DataComponents.BUNDLE_CONTENTS);
        if (bundle != null) {
            for (final ItemStackTemplate inner : bundle.items()) {
                if (contains(server, inner.create(), npc, depth - 1)) return true;
            }
        }
        return false;
    }

    // ---- Hover motion ----

    /**
     * Where a companion flies to, pure: a little above {@code current} with a gentle bob,
     * at shoulder height for carriers and at hover height otherwise.
     */
    public static Vec3 hoverPoint(final Anchor anchor, final Vec3 current, final int age) {
        return hoverPoint(anchor, current, age, 1.0);
    }

    /** Hover geometry for a form of the given size: heights and the bob's amplitude scale
     *  with it. */
    public static Vec3 hoverPoint(final Anchor anchor, final Vec3 current, final int age, final double sizeFactor) {
        // The bob period is 2π / 0.1 ≈ 63 ticks. Example: at sizeFactor 1 and age 16, sin(1.6) ≈
        // 1.0, so bob ≈ 0.12 and a block wisp sits 1.52 above its anchor. The full range is 1.28
        // to 1.52 for hover and 1.38 to 1.62 for carriers.
        final double bob = Math.sin(age * 0.1) * 0.12 * sizeFactor;
        return switch (anchor.kind()) {
            case BLOCK, ITEM, LAST_KNOWN -> current.add(0, HOVER_HEIGHT * sizeFactor + bob, 0);
            case CARRIER -> current.add(0, SHOULDER_HEIGHT * sizeFactor + bob, 0);
        };
    }

    /**
     * The hover target of an anchor on a wisp's own level, resolved fresh from the referent
     * entity if there is one: a carrier's wisp sits off the entity's right shoulder, slightly
     * behind. Empty when the referent is gone.
     */
    public static Optional<Vec3> target(final StoryWisp wisp, final ServerLevel level, final Anchor anchor, final int age) {
        if (anchor.entity().isEmpty()) {
            // Block and last-seen anchors hover over their stored position, with no entity lookup.
            return Optional.of(hoverPoint(anchor, anchor.pos(), age, wisp.sizeFactor()));
        }
        final Entity thing = level.getEntity(anchor.entity().get());
        // Empty when the referent is not present in this wisp's own level or has been removed.
        if (thing == null || thing.isRemoved()) {
            return Optional.empty();
        }
        if (anchor.kind() == Kind.CARRIER) {
            // Living entities use the body rotation, so the wisp keeps its shoulder when only the
            // head turns.
            final double yaw = Math.toRadians(thing instanceof final LivingEntity living
                    ? living.yBodyRot : thing.getYRot());
            // These are the facing and right-hand unit vectors for the yaw. Example: at yaw 0,
            // forward is (0, 0, 1) and right is (-1, 0, 0).
            final Vec3 forward = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
            final Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
            // At yaw 0 the offset from the carrier is (-1.3, 0, -1.0): SIDE to the right and BACK
            // behind. The heights are then added by hoverPoint.
            final Vec3 base = thing.position().add(right.scale(SIDE)).subtract(forward.scale(BACK));
            return Optional.of(hoverPoint(anchor, base, age, wisp.sizeFactor()));
        }
        return Optional.of(hoverPoint(anchor, thing.position(), age, wisp.sizeFactor()));
    }

    private record Live(ResourceKey<Level> dimension, UUID uuid) {
    }

    private record ItemRef(ResourceKey<Level> dimension, UUID uuid) {
    }
}
