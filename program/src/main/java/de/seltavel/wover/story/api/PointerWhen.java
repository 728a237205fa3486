package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.Level;

/**
 * A condition on daytime and weather.
 *
 * <ul>
 *   <li><b>time</b> – a daytime window, optionally wrapping past midnight
 *       ({@code from 22000 to 2000} covers the night)
 *   <li><b>weather</b> – only in the listed weather; empty means any
 * </ul>
 */
public record PointerWhen(
        Optional<PointerWhen.Span> time,
        List<PointerWhen.Weather> weather
) {
    /** Matches always. */
    public static final PointerWhen ALWAYS = new PointerWhen(Optional.empty(),List.of());
    /** One MC day. */
    public static final int DAY = 24000;

    /** A daytime window {@code from}..{@code to}; wraps past midnight when {@code to < from}. */
    public record Span(int from, int to) {
        /**
         * Both ends must lie within one day, 0 to 23999, and are inclusive. When from equals to,
         * only that single tick is covered.
         */
        public static final Codec<Span> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(0, DAY - 1).fieldOf("from").forGetter(Span::from),
                Codec.intRange(0, DAY - 1).fieldOf("to").forGetter(Span::to)
        ).apply(i, Span::new));

        public boolean covers(long dayTime) {
            // Both ends are inclusive. For example, from 22000 to 2000 wraps, so 23000 and 1000
            // match but 12000 does not.
            return from <= to
                    ? dayTime >= from && dayTime <= to
                    : dayTime >= from || dayTime <= to;
        }
    }

    /** Weather in {@link #of rain/thunder levels}. */
    public enum Weather implements StringRepresentable {
        CLEAR("clear"),
        RAIN("rain"),
        THUNDER("thunder");

        public static final Codec<Weather> CODEC = StringRepresentable.fromEnum(Weather::values);

        private final String id;

        Weather(String id) {
            this.id = id;
        }

        @Override
        public String getSerializedName() {
            return id;
        }

        /**
         * Thunder needs both rain and thunder levels to be high.
         */
        public static Weather of(float rainLevel, float thunderLevel) {
            // This is a product test. Rain 1.0 with thunder 0.95 gives 0.95, which is THUNDER.
            // Thunder 1.0 with rain 0.5 gives 0.5, which falls through to RAIN.
            if (rainLevel * thunderLevel > 0.9f) return THUNDER;
            // Rain at 0.2 or below counts as clear.
            return rainLevel > 0.2f ? RAIN : CLEAR;
        }
    }

    /**
     * Weather defaults to an empty list, which means any weather. A weather listed twice fails
     * decoding.
     */
    public static final Codec<PointerWhen> CODEC = RecordCodecBuilder.<PointerWhen>create(i -> i.group(
            Span.CODEC.optionalFieldOf("time").forGetter(PointerWhen::time),
            Weather.CODEC.listOf().optionalFieldOf("weather", List.of()).forGetter(PointerWhen::weather)
    ).apply(i, PointerWhen::new)).validate(w -> w.weather.stream().distinct().count() == w.weather.size()
            ? DataResult.success(w)
            : DataResult.error(() -> "A weather is listed twice")
    );

    /**
     * Network data goes through the same codec, so the day ranges and the duplicate check also
     * apply when it is received.
     */
    public static final StreamCodec<ByteBuf, PointerWhen> STREAM_CODEC = ByteBufCodecs.fromCodec(CODEC);

    public boolean holds(long dayTime, Weather weather) {
        // floorMod keeps negative or multi-day times within one day: -1000 becomes 23000, and
        // 50000 becomes 2000.
        return time.map(t -> t.covers(Math.floorMod(dayTime, DAY))).orElse(true)
                && (this.weather.isEmpty() || this.weather.contains(weather));
    }

    /** Does the condition hold right now in this level? */
    public boolean holds(Level level) {
        // A partial tick of 1 reads the current rain and thunder levels rather than values blended
        // with the previous tick.
        return holds(
                level.getOverworldClockTime(),
                Weather.of(level.getRainLevel(1f), level.getThunderLevel(1f))
        );
    }
}
