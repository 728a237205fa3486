package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;

import de.seltavel.wover.core.api.codec.WoverCodecs;

/**
 * Where an NPC shows up in the UI.
 *
 * <ul>
 *   <li>{@link #NONE} – both bar and map
 *   <li>{@link #BAR_ONLY} – only the bar
 *   <li>{@link #MAP_ONLY} – only the map
 *   <li>{@link #HIDDEN} – neither
 * </ul>
 */
public enum NpcVisibility {
    /**
     * Arguments are (bar, map). NONE hides nothing, so it shows on both.
     */
    NONE(true, true),
    BAR_ONLY(true, false),
    MAP_ONLY(false, true),
    HIDDEN(false, false);

    public static final Codec<NpcVisibility> CODEC = WoverCodecs.enumOf(NpcVisibility.class);

    private final boolean bar;
    private final boolean map;

    NpcVisibility(boolean bar, boolean map) {
        this.bar = bar;
        this.map = map;
    }

    public boolean showsOnBar() {
        return bar;
    }

    public boolean showsOnMap() {
        return map;
    }

    /** Looks up by ordinal; out-of-range ids give {@link #NONE}. */
    public static NpcVisibility byId(int id) {
        NpcVisibility[] values = values();
        // Negative or too-large ids fall back to NONE instead of throwing. Reordering the
        // constants changes which id maps to which value.
        return id >= 0 && id < values.length ? values[id] : NONE;
    }
}
