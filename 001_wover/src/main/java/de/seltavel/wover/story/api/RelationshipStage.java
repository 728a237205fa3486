/*
 * Splits the relationship scale into eight named bands with inclusive, gap-free ranges. Each band
 * has an id, which is used for parsing and for translation keys, and an optional icon. The of
 * method maps a number to its band by walking the constants in declaration order, and byId finds a
 * band by its id.
 */
package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;

import de.seltavel.wover.core.api.codec.WoverCodecs;

import java.util.Optional;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * Human readable relationship stages, usable as {@link RelationshipValue}.
 */
public enum RelationshipStage {
    /**
     * The bands must stay in ascending order and adjacent, because of returns the first band whose
     * max is not below the value.
     */
    ABYSMAL("abysmal", Relationship.MIN, -81, Icon.THUNDERCLOUD),
    VERY_LOW("very_low", -80, -51, Icon.SAD_SMILEY),
    LOW("low", -50, -21, null),
    NEUTRAL("neutral", -20, 20, null),
    MEDIUM("medium", 21, 40, null),
    HIGH("high", 41, 60, null),
    VERY_HIGH("very_high", 61, 90, Icon.SMILEY),
    EXCEPTIONAL("exceptional", 91, Relationship.MAX, Icon.HEART);

    /** Icons shown for the stages; {@literal null} = no icon. */
    public enum Icon {
        /**
         * Vanilla textures use the default namespace, while the smiley textures live under the
         * wover namespace.
         */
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

    public static final Codec<RelationshipStage> CODEC = WoverCodecs.enumOf(RelationshipStage.class);

    private final String id;
    private final int min;
    private final int max;
    @Nullable
    private final Icon icon;

    RelationshipStage(String id, int min, int max, @Nullable Icon icon) {
        this.id = id;
        this.min = min;
        this.max = max;
        this.icon = icon;
    }

    /**
     * For example, 45 passes ABYSMAL through MEDIUM (max 40) and stops at HIGH (max 60). A value
     * below MIN maps to ABYSMAL, and one above MAX falls through to EXCEPTIONAL.
     */
    public static RelationshipStage of(int value) {
        for (RelationshipStage stage : values()) {
            if (value <= stage.max) {
                return stage;
            }
        }
        return EXCEPTIONAL;
    }

    /**
     * Compares against the lowercase id, such as "very_low", not the constant name; there is no
     * case folding.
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

    public boolean contains(int value) {
        return value >= min && value <= max;
    }

    /** The translation key of the localized stage name. */
    public String translationKey() {
        return "wover.story.relationship.stage." + id;
    }

    public Optional<Icon> icon() {
        return Optional.ofNullable(icon);
    }
}
