package de.seltavel.wover.story.api;

/**
 * A coarse distance band, for "there is one to the north-east" -style hints that do not
 * spoil the block by block location.
 */
public enum DistanceBand {
    NEARBY("near"),
    A_SHORT_WALK("walk"),
    FAR("far");

    /**
     * Below this distance, "nearby".
     */
    public static final int NEARBY_BLOCKS = 48;
    /**
     * Below this distance, "a short walk".
     */
    public static final int WALK_BLOCKS = 240;

    private final String id;

    DistanceBand(String id) {
        this.id = id;
    }

    /**
     * For example A_SHORT_WALK gives wover.story.distance.walk.
     */
    public String translationKey() {
        return "wover.story.distance." + this.id;
    }

    /**
     * Returns the band for a distance in blocks.
     *
     * @param blocks the distance in blocks
     *
     * @return the distance band
     */
    public static DistanceBand of(double blocks) {
        // The thresholds are exclusive upper bounds: 47.9 blocks is NEARBY, 48 is A_SHORT_WALK,
        // and 240 or more is FAR. NaN fails both comparisons and ends up FAR.
        if (blocks < NEARBY_BLOCKS) return NEARBY;
        if (blocks < WALK_BLOCKS) return A_SHORT_WALK;
        return FAR;
    }
}
