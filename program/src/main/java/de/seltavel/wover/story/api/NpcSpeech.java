/*
 * Holds an NPC's speech configuration: a cooldown, idle lines, lines for when there is nothing to
 * say, lines keyed by event name, and a text scale kept between 0.25 and 4. Every codec field is
 * optional with a default. on(String) looks up event lines using the EVENT_ constants.
 */
package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Map;

import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.util.valueproviders.IntProviders;
import net.minecraft.util.valueproviders.UniformInt;

public record NpcSpeech(
        IntProvider cooldown,
        List<SpeechLine> idle,
        List<SpeechLine> nothingToSay,
        Map<String, List<SpeechLine>> on,
        float scale) {

    /**
     * The four-argument form fixes the scale at 1.
     */
    public NpcSpeech(IntProvider cooldown, List<SpeechLine> idle, List<SpeechLine> nothingToSay, Map<String, List<SpeechLine>> on) {
        this(cooldown, idle, nothingToSay, on, 1f);
    }

    /**
     * Every construction path clamps the scale, including the codec and the four-argument form.
     * For example, 10 becomes 4, 0.1 becomes 0.25, and NaN becomes 1.
     */
    public NpcSpeech {
        scale = clampScale(scale);
    }

    /** Bounds and default of the scale. */
    public static final float MIN_SCALE = 0.25F;
    public static final float MAX_SCALE = 4F;
    public static final float DEFAULT_SCALE = 1F;

    /** Clamps to the allowed range; NaN becomes the default. */
    public static float clampScale(float scale) {
        // NaN is checked first because Math.max and Math.min would pass NaN through unchanged.
        return Float.isNaN(scale) ? DEFAULT_SCALE : Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
    }

    /** Event keys for {@link #on(String)}. */
    public static final String EVENT_MEET = "meet";
    public static final String EVENT_HURT = "hurt";
    public static final String EVENT_HOME_LOST = "home_lost";
    public static final String EVENT_HOME_FOUND = "home_found";
    public static final String EVENT_REVIVED = "revived";
    public static final String EVENT_RESPAWNED = "respawned";
    public static final String EVENT_DOWNED = "downed";
    public static final String EVENT_SLEEPOVER = "sleepover";
    public static final String EVENT_SLEEPOVER_UNWELCOME = "sleepover_unwelcome";
    public static final String EVENT_SUSPICIOUS = "suspicious";
    public static final String EVENT_NO_TRADES = "no_trades";
    public static final String EVENT_TRADE_OPEN = "trade_open";
    public static final String EVENT_TRADE = "trade";

    /**
     * A uniform draw between 600 and 1200 inclusive, used when the data gives no cooldown and by
     * NONE.
     */
    public static final IntProvider DEFAULT_COOLDOWN = UniformInt.of(600, 1200);
    /**
     * Has no lines at all, so isEmpty() is true for it.
     */
    public static final NpcSpeech NONE = new NpcSpeech(DEFAULT_COOLDOWN, List.of(), List.of(), Map.of(), 1F);

    /**
     * The cooldown provider must stay within 1..1073741823. The scale is clamped on both read and
     * write, so out-of-range data loads as a clamped value instead of failing.
     */
    public static final Codec<NpcSpeech> CODEC = RecordCodecBuilder.create(i -> i.group(
            IntProviders.codec(1, 1073741823)
                        .optionalFieldOf("cooldown", DEFAULT_COOLDOWN)
                        .forGetter(NpcSpeech::cooldown),
            SpeechLine.CODEC.listOf()
                            .optionalFieldOf("idle", List.of())
                            .forGetter(NpcSpeech::idle),
            SpeechLine.CODEC.listOf()
                            .optionalFieldOf("nothing_to_say", List.of())
                            .forGetter(NpcSpeech::nothingToSay),
            Codec.unboundedMap(Codec.STRING, SpeechLine.CODEC.listOf())
                 .optionalFieldOf("on", Map.of())
                 .forGetter(NpcSpeech::on),
            Codec.FLOAT.xmap(NpcSpeech::clampScale, NpcSpeech::clampScale)
                       .optionalFieldOf("scale", DEFAULT_SCALE)
                       .forGetter(NpcSpeech::scale)
    ).apply(i, NpcSpeech::new));

    /** Lines for an event key, empty if none is set. */
    public List<SpeechLine> on(String event) {
        return on.getOrDefault(event, List.of());
    }

    /**
     * True when no list holds a line. An "on" map whose keys all map to empty lists still counts
     * as empty. Cooldown and scale play no part.
     */
    public boolean isEmpty() {
        return idle.isEmpty() &&
                nothingToSay.isEmpty() &&
                on.values().stream().allMatch(List::isEmpty);
    }
}
