package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.RelationshipStage;

import org.jetbrains.annotations.ApiStatus;

/**
 * The feeling shown toward a player, derived from the relationship stage.
 */
@ApiStatus.Internal
public enum Feeling {
    NONE, HEART, SMILEY, SAD, ANGRY;

    /**
     * Exclusive bounds: a value above HEART_ABOVE is at least EXCEPTIONAL.min, e.g. a minimum of
     * 80 gives 79.
     */
    public static final int HEART_ABOVE = RelationshipStage.EXCEPTIONAL.min() - 1;
    public static final int SMILEY_ABOVE = RelationshipStage.VERY_HIGH.min() - 1;
    /**
     * A value below SAD_BELOW lies under LOW.min, and one below ANGRY_BELOW lies under
     * VERY_LOW.min.
     */
    public static final int SAD_BELOW = RelationshipStage.LOW.min();
    public static final int ANGRY_BELOW = RelationshipStage.VERY_LOW.min();

    /**
     * Only four stages show a feeling: {@link RelationshipStage#EXCEPTIONAL} a heart,
     * {@link RelationshipStage#VERY_HIGH} a smiley, {@link RelationshipStage#VERY_LOW} sadness and
     * {@link RelationshipStage#ABYSMAL} anger; every other stage shows none.
     */
    public static Feeling of(RelationshipStage stage) {
        return switch (stage) {
            case EXCEPTIONAL -> HEART;
            case VERY_HIGH -> SMILEY;
            case VERY_LOW -> SAD;
            case ABYSMAL -> ANGRY;
            default -> NONE;
        };
    }

    public static Feeling of(int relationship) {
        // Goes through RelationshipStage.of, so the feeling follows the stage boundaries rather
        // than the constants above.
        return of(RelationshipStage.of(relationship));
    }
}
