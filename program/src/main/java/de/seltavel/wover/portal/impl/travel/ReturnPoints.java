package de.seltavel.wover.portal.impl.travel;

import de.seltavel.wover.entrypoint.LibWoverPortal;
import de.seltavel.wover.portal.api.PortalDefinition;
import de.seltavel.wover.portal.impl.detect.PortalIndex;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * The return points of an entity, stored on the entity, so that travellers
 * through the same portal do not follow each other's return points.
 */
public final class ReturnPoints {
    /** Return points of players: saved, and kept across death. */
    public static final AttachmentType<Map<ResourceKey<PortalDefinition>, ReturnPoint>> PERSISTENT =
            AttachmentRegistry.create(
                    LibWoverPortal.C.id("return_points"),
                    b -> b.persistent(ReturnPoint.MAP_CODEC).copyOnDeath()
            );

    /** Return points of all other entities: not saved. */
    public static final AttachmentType<Map<ResourceKey<PortalDefinition>, ReturnPoint>> TRANSIENT =
            AttachmentRegistry.create(
                    LibWoverPortal.C.id("return_points_transient")
            );

    private ReturnPoints() {
    }

    /** Loads the class, which registers the attachment types. */
    public static void initialize() {
    }

    /** Players use the persistent attachment, everything else the transient one. */
    private static AttachmentType<Map<ResourceKey<PortalDefinition>, ReturnPoint>> type(Entity entity) {
        // Only players are saved and kept across death; any other entity's points live in the
        // transient attachment.
        return entity instanceof Player ? PERSISTENT : TRANSIENT;
    }

    /** All points of the entity; points of portals that no longer exist are dropped and stored. */
    private static Map<ResourceKey<PortalDefinition>, ReturnPoint> all(Entity entity) {
        Map<ResourceKey<PortalDefinition>, ReturnPoint> map = entity.getAttached(type(entity));
        // No attachment reads as an empty immutable map, which is never stored.
        if (map == null) return Map.of();

        PortalIndex index = PortalIndex.current();
        // Keys whose definition the current index no longer finds are dropped.
        Map<ResourceKey<PortalDefinition>, ReturnPoint> pruned =
                ReturnPoint.prune(map, k -> index.find(k) != null);
        // Identity shows whether prune dropped anything. Only then is the pruned map written back,
        // so stale keys do not stay stored.
        if (pruned != map) store(entity, pruned);
        return pruned;
    }

    /** Sets the map, or clears the attachment when the map is empty. */
    private static void store(Entity entity, Map<ResourceKey<PortalDefinition>, ReturnPoint> map) {
        // An empty map removes the attachment instead of storing an empty one.
        if (map.isEmpty()) entity.removeAttached(type(entity));
        else entity.setAttached(type(entity), map);
    }

    /** A copy that can be written back - see {@link #replace}. */
    public static Map<ResourceKey<PortalDefinition>, ReturnPoint> snapshot(Entity entity) {
        // Immutable, so a caller cannot change the stored map through it.
        return Map.copyOf(all(entity));
    }

    /** Writes a whole snapshot back at once. */
    public static void replace(Entity entity, Map<ResourceKey<PortalDefinition>, ReturnPoint> points) {
        // Stored as an immutable copy, so later edits to the caller's map do not reach the entity.
        store(entity, Map.copyOf(points));
    }

    public static @Nullable ReturnPoint get(Entity entity, ResourceKey<PortalDefinition> key) {
        return all(entity).get(key);
    }

    public static void put(Entity entity, ResourceKey<PortalDefinition> key, ReturnPoint point) {
        // Stored maps are immutable, so the change is made on a copy and stored immutable again.
        HashMap<ResourceKey<PortalDefinition>, ReturnPoint> copy = new HashMap<>(all(entity));
        copy.put(key, point);
        store(entity, Map.copyOf(copy));
    }

    /** Removes the point and returns it, or {@code null} if there was none. */
    public static @Nullable ReturnPoint remove(Entity entity, ResourceKey<PortalDefinition> key) {
        Map<ResourceKey<PortalDefinition>, ReturnPoint> current = all(entity);
        ReturnPoint old = current.get(key);
        // Nothing is written when the key is absent.
        if (old == null) return null;
        HashMap<ResourceKey<PortalDefinition>, ReturnPoint> copy = new HashMap<>(current);
        copy.remove(key);
        store(entity, Map.copyOf(copy));
        return old;
    }
}
