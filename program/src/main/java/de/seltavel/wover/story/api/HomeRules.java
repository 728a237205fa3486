package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * Rules a room has to meet to count as a home. Every field is optional in the data format.
 */
public record HomeRules(
        boolean enclosed,
        Optional<Boolean> requireDoor,
        int minVolume,
        int minBeauty,
        int goodVolume,
        int goodBeauty,
        int maxBlocks,
        boolean migrate,
        Optional<Identifier> beautyRules
) {
    public static final String DEFAULT_BEAUTY_RULES = "wover:default";
    public static final int DEFAULT_MAX_BLOCKS = 2048;
    /**
     * The baseline that isDefault compares against. It has no beauty rule set, so rules naming the
     * default set explicitly are not equal to it.
     */
    public static final HomeRules NONE = new HomeRules(false, Optional.empty(), 0, 0, 0, 0, DEFAULT_MAX_BLOCKS, false);

    /** Eight-argument constructor without a beauty rule set, so the default set is used. */
    public HomeRules(
            boolean enclosed,
            Optional<Boolean> requireDoor,
            int minVolume,
            int minBeauty,
            int goodVolume,
            int goodBeauty,
            int maxBlocks,
            boolean migrate
    ) {
        this(enclosed, requireDoor, minVolume, minBeauty, goodVolume, goodBeauty, maxBlocks, migrate, Optional.empty());
    }

    /**
     * A missing max_blocks becomes 2048. A value that is present must lie in 64..16384. The
     * thresholds are not cross-checked, so a good value may sit below its minimum.
     */
    public static final MapCodec<HomeRules> MAP_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.BOOL.optionalFieldOf("enclosed", false).forGetter(HomeRules::enclosed),
            Codec.BOOL.optionalFieldOf("require_door").forGetter(HomeRules::requireDoor),
            Codec.INT.optionalFieldOf("min_volume", 0).forGetter(HomeRules::minVolume),
            Codec.INT.optionalFieldOf("min_beauty", 0).forGetter(HomeRules::minBeauty),
            Codec.INT.optionalFieldOf("good_volume", 0).forGetter(HomeRules::goodVolume),
            Codec.INT.optionalFieldOf("good_beauty", 0).forGetter(HomeRules::goodBeauty),
            Codec.intRange(64, 16384).optionalFieldOf("max_blocks", DEFAULT_MAX_BLOCKS).forGetter(HomeRules::maxBlocks),
            Codec.BOOL.optionalFieldOf("migrate", false).forGetter(HomeRules::migrate),
            Identifier.CODEC.optionalFieldOf("beauty_rules").forGetter(HomeRules::beautyRules)
    ).apply(instance, HomeRules::new));
    public static final Codec<HomeRules> CODEC = MAP_CODEC.codec();

    /** A copy of these rules that uses the named beauty rule set. */
    public HomeRules withBeautyRules(Identifier set) {
        return new HomeRules(enclosed, requireDoor, minVolume, minBeauty,
                goodVolume, goodBeauty, maxBlocks, migrate, Optional.of(set));
    }

    public HomeRules withBeautyRules(BeautyRuleSetKey set) {
        return withBeautyRules(set.identifier());
    }

    /** The beauty rule set to judge by; the default set when none is given. */
    public Identifier beautyRuleSet() {
        return beautyRules.orElse(BeautyRuleSets.DEFAULT_ID);
    }

    /**
     * Whether a door is required. Without an explicit {@code require_door} this follows {@code enclosed}.
     */
    public boolean needsDoor() {
        return requireDoor.orElse(enclosed);
    }

    public boolean isDefault() {
        // This is record equality, so changing any field, even migrate, makes the rules
        // non-default.
        return this.equals(NONE);
    }

    /**
     * Only a positive good threshold makes EXCEEDED reachable. With both at 0, a suitable room
     * always comes out as MINIMUM.
     */
    public boolean asksMore() {
        return goodVolume > 0 || goodBeauty > 0;
    }

    /**
     * Judges a room: it must be enclosed if asked, have a door if one is needed, and reach the minimum
     * volume and beauty. If good thresholds are set and also reached, the outcome is {@code EXCEEDED}.
     */
    public HomeOutcome outcome(boolean enclosed, int doors, int volume, int beauty) {
        // The rejections run first, so EXCEEDED is only given to rooms that already meet every
        // minimum.
        if (this.enclosed && !enclosed) return HomeOutcome.NOT_SUITABLE;
        // A zero or negative door count counts as no door.
        if (needsDoor() && doors <= 0) return HomeOutcome.NOT_SUITABLE;
        if (volume < minVolume || beauty < minBeauty) return HomeOutcome.NOT_SUITABLE;

        // Example: with minVolume 20, goodVolume 50 and goodBeauty 0, a room of volume 60 is
        // EXCEEDED and one of volume 30 is MINIMUM, as long as beauty reaches the minimum and is
        // at least 0.
        if (asksMore() && volume >= goodVolume && beauty >= goodBeauty) return HomeOutcome.EXCEEDED;
        return HomeOutcome.MINIMUM;
    }
}
