package de.seltavel.wover.story.impl;

import de.seltavel.wover.entrypoint.LibWoverStory;

import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.waypoints.WaypointStyleAsset;
import net.minecraft.world.waypoints.WaypointStyleAssets;

import org.jetbrains.annotations.ApiStatus;

/**
 * How an NPC's waypoint style id is built from the subject — styleOf
 * builds the style id of an NPC, npcOf turns a style id back into the NPC.
 */
@ApiStatus.Internal
public final class NpcWaypoints {
    private NpcWaypoints() {}

    /** Prefix of every NPC waypoint style; the rest is "namespace/path" of the subject. */
    public static final String STYLE_PREFIX = "story_npc/";

    /** Transmit range of NPC waypoints. */
    public static final double TRANSMIT_RANGE = 60_000_000.0;

    /**
     * Taken from an id built by the same factory styleOf uses, so npcOf checks against exactly
     * that namespace.
     */
    private static final String NAMESPACE = LibWoverStory.C.id("story_npc").getNamespace();

    public static ResourceKey<WaypointStyleAsset> styleOf(Identifier npc) {
        // Example: npc "foo:bar" gives the path "story_npc/foo/bar" in this library's namespace.
        return ResourceKey.create(WaypointStyleAssets.ROOT_ID, LibWoverStory.C.id(STYLE_PREFIX + npc.getNamespace() + "/" + npc.getPath()));
    }

    public static Optional<Identifier> npcOf(ResourceKey<WaypointStyleAsset> style) {
        var id = style.identifier();
        if (!id.getNamespace().equals(NAMESPACE) || !id.getPath().startsWith(STYLE_PREFIX)) return Optional.empty();
        var path = id.getPath().substring(STYLE_PREFIX.length());
        int slash = path.indexOf('/');
        // Splits at the first slash. Position 0 means an empty namespace and the last position
        // means an empty path; both are rejected. Further slashes stay in the path. tryBuild
        // yielding null also gives empty.
        if (slash <= 0 || slash == path.length() - 1) return Optional.empty();
        return Optional.ofNullable(Identifier.tryBuild(path.substring(0, slash), path.substring(slash + 1)));
    }
}
