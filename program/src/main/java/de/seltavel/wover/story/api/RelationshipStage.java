/*
 * Sorts an integer relationship value into one of eight named stages that cover -100 to 100
 * without gaps. Each stage has inclusive bounds, a lowercase id used by byId and translationKey,
 * and an optional particle-texture icon. Stages are declared in ascending order, which of relies
 * on.
 */
package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;

import de.seltavel.wover.core.api.codec.WoverCodecs;

import java.util.Optional;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * The player facing bucket a relationship value falls into, with its value range and an optional icon.
 */
public enum RelationshipStage {
    /**
     * Keep the constants ascending, with each min one above the previous max, because of scans in
     * this order.
     */
    ABYSMAL("abysmal", -100, -81, Icon.THUNDERCLOUD),
    VERY_LOW("very_low", -80, -51, Icon.SAD_SMILEY),
    LOW("low", -50, -21, null),
    NEUTRAL("neutral", -20, 20, null),
    MEDIUM("medium", 21, 40, null),
    HIGH("high", 41, 60, null),
    VERY_HIGH("very_high", 61, 90, Icon.SMILEY),
    EXCEPTIONAL("exceptional", 91, 100, Icon.HEART);

    public static final Codec<RelationshipStage> CODEC = WoverCodecs.enumOf(RelationshipStage.class);

    public enum Icon {
        THUNDERCLOUD(Identifier.withDefaultNamespace("textures/particle/angry.png")),
        SAD_SMILEY(Identifier.fromNamespaceAndPath("wover", "textures/particle/sad_smiley.png")),
        SMILEY(Identifier.fromNamespaceAndPath("wover", "textures/particle/smiley.png")),
        HEART(Identifier.withDefaultNamespace("textures/particle/heart.png"));

        private final Identifier texture;

        Icon(Identifier texture) {
            this.texture = texture;
        }

        public Identifier texture() {
            return texture;
        }
    }

    private final String id;
    private final int min;
    private final int max;
    /**
     * Null for LOW through HIGH, and icon() wraps it in an Optional.
     */
    @Nullable
    private final Icon icon;

    RelationshipStage(String id, int min, int max, @Nullable Icon icon) {
        this.id = id;
        this.min = min;
        this.max = max;
        this.icon = icon;
    }

    /**
     * Returns the first stage whose max is at least value. For example, 30 passes the maxima -81,
     * -51, -21 and 20 and stops at MEDIUM's 40. Values below -100 land in ABYSMAL, and values
     * above 100 reach the EXCEPTIONAL fallback, although contains rejects both.
     */
    public static RelationshipStage of(int value) {
        for (RelationshipStage stage : values()) {
            if (value <= stage.max) return stage;
        }
        return EXCEPTIONAL;
    }

    /**
     * Matches the lowercase id field, not the constant name, so "very_low" finds VERY_LOW but
     * "VERY_LOW" gives empty.
     */
    public static Optional<RelationshipStage> byId(String id) {
        for (RelationshipStage stage : values()) {
            if (stage.id.equals(id)) return Optional.of(stage);
        }
        return Optional.empty();
    }

    public String id() {
        return id;
    }

    public int min() {
        return min;
    }

    public int max() {
        return max;
    }

    /**
     * Both bounds are inclusive, and unlike with of, a value outside -100 to 100 belongs to no
     * stage.
     */
    public boolean contains(int value) {
        return value >= this.min && value <= this.max;
    }

    public String translationKey() {
        return "wover.story.relationship.stage." + this.id;
    }

    public Optional<Icon> icon() {
        return Optional.ofNullable(icon);
    }
}
