package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;

import de.seltavel.wover.core.api.codec.WoverCodecs;

/**
 * Where an NPC shows up for a player: on the NPC bar, on the map, both or neither.
 */
public enum NpcVisibility {
    /** Visible on both the bar and the map. The fallback of {@link #byId}. */
    NONE(true, true),
    /** Shown in the bar but not on the map. */
    BAR_ONLY(true, false),
    /** Shown on the map but not in the bar. */
    MAP_ONLY(false, true),
    /** Hidden from both. */
    HIDDEN(false, false);

    /**
     * Reordering or inserting constants changes what byId returns for a given id, since byId
     * indexes values().
     */
    public static final Codec<NpcVisibility> CODEC = WoverCodecs.enumOf(NpcVisibility.class);

    private final boolean bar;
    private final boolean map;

    NpcVisibility(boolean bar, boolean map) {
        this.bar = bar;
        this.map = map;
    }

    /** Whether the NPC's bar element is drawn. */
    public boolean showsOnBar() {
        return bar;
    }

    /** Whether the NPC's map marker is drawn. */
    public boolean showsOnMap() {
        return map;
    }

    public static NpcVisibility byId(int id) {
        NpcVisibility[] all = values();
        // An out-of-range id, such as -1 or 4, falls back to NONE rather than failing.
        return id >= 0 && id < all.length ? all[id] : NONE;
    }
}
