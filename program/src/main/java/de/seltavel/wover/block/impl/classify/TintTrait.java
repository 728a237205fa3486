/*
 * Describes how a block is tinted and carries that description from data to the client. The map
 * codec decodes an optional colour, gradient, palette or tinter id, plus the item flag and an
 * optional item sample, and `validate` then rejects any mix other than exactly one source. The
 * static factories build the same four shapes in code. For a gradient tint, `runtime` resolves the
 * named integer property on each block and caches it, and `itemSampleState` later reads that
 * cache. `client` hands each block to the callback set by `bindTo`, and blocks that arrive before
 * a callback exists wait in `PENDING` until it is bound.
 */
package de.seltavel.wover.block.impl.classify;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.block.api.classify.BlockTrait;
import de.seltavel.wover.block.api.classify.TraitType;
import de.seltavel.wover.block.api.classify.Traits;
import de.seltavel.wover.entrypoint.LibWoverBlock;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;

import org.jetbrains.annotations.Nullable;

/// Tints a block in one of four ways. A [Gradient] reads one integer property and
/// spreads a colour range across its values. A [PaletteCycle] picks a colour from a
/// palette by the block's position. A flat [#color] is the same everywhere. And a
/// [#tinter] names the tint to use by id. [#item] tints the block's item as well, at
/// [#itemSample] along the gradient when one is given.
public final class TintTrait extends BlockTrait {
    /// A colour from either a bare number (`-16728877`) or a hex string
    /// (`"#FF660093"`, `"#660093"`).
    public static final Codec<Integer> COLOR_CODEC = Codec.withAlternative(
            Codec.INT,
            Codec.STRING.comapFlatMap(TintTrait::parseHexColor, c -> String.format("#%08X", c))
    );

    /**
     * Accepts only '#' followed by 6 or 8 characters, so a total length of 7 or 9. Any other
     * length fails before parsing.
     */
    private static DataResult<Integer> parseHexColor(String s) {
        if (!s.startsWith("#") || (s.length() != 7 && s.length() != 9)) {
            return DataResult.error(() -> "Expected a colour like #RRGGBB or #AARRGGBB, got " + s);
        } else {
            try {
                // Eight hex digits can go past Integer.MAX_VALUE, so the digits are parsed as a
                // long and narrowed afterwards. The int cast keeps the low 32 bits, so an alpha of
                // 0x80 or above gives a negative int.
                long v = Long.parseLong(s.substring(1), 16);
                // Six digits get an opaque alpha. For example, "#660093" parses to 0x660093, and
                // OR-ing with 0xFF000000 gives 0xFF660093. Eight digits keep the alpha they were
                // given.
                return DataResult.success((int) (s.length() == 7 ? 0xFF000000L | v : v));
            } catch (NumberFormatException e) {
                // Reached for a string of the right length with non-hex characters, such as
                // "#GG0000".
                return DataResult.error(() -> "Not a hex colour: " + s);
            }
        }
    }

    /// A colour range from [#fromColor] to [#toColor] over an integer [#property]'s
    /// values, from [#min] to [#max].
    public record Gradient(String property, int min, int max, int maxValue, int fromColor, int toColor) {
        /**
         * Takes the property's name and its smallest and largest possible values. When the
         * property has no values, both bounds fall back to 0.
         */
        public Gradient(IntegerProperty property, int maxValue, int fromColor, int toColor) {
            this(property.getName(), TintTrait.min(property), TintTrait.max(property), maxValue, fromColor, toColor);
        }
    }

    /// A colour picked from [#colors] by the block's position, not its properties.
    public record PaletteCycle(List<Integer> colors, IndexMode mode, float minSaturation) {
        public enum IndexMode {SUM_XYZ, HASH_XZ_PLUS_Y}
    }

    /**
     * Every field is required, and the colours here are plain ints only. Unlike `COLOR_CODEC`,
     * this codec has no hex-string alternative.
     */
    private static final Codec<Gradient> GRADIENT_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("property").forGetter(Gradient::property),
            Codec.INT.fieldOf("min").forGetter(Gradient::min),
            Codec.INT.fieldOf("max").forGetter(Gradient::max),
            Codec.INT.fieldOf("max_value").forGetter(Gradient::maxValue),
            Codec.INT.fieldOf("from").forGetter(Gradient::fromColor),
            Codec.INT.fieldOf("to").forGetter(Gradient::toColor)
    ).apply(instance, (property, min, max, maxValue, fromColor, toColor) -> new Gradient(
            property, min, max, maxValue, fromColor, toColor)));

    private static final Codec<PaletteCycle.IndexMode> INDEX_MODE_CODEC =
            Codec.STRING.comapFlatMap(TintTrait::parseIndexMode, Enum::name);

    /**
     * Matches the exact enum constant name through `valueOf`, so "SUM_XYZ" decodes and "sum_xyz"
     * becomes an error result instead of an exception.
     */
    private static DataResult<PaletteCycle.IndexMode> parseIndexMode(String s) {
        try {
            return DataResult.success(PaletteCycle.IndexMode.valueOf(s));
        } catch (IllegalArgumentException e) {
            return DataResult.error(() -> "Unknown palette mode: " + s);
        }
    }

    /**
     * The palette colours are also a list of plain ints, and `mode` and `min_saturation` must both
     * be present.
     */
    private static final Codec<PaletteCycle> PALETTE_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.listOf().fieldOf("colors").forGetter(PaletteCycle::colors),
            INDEX_MODE_CODEC.fieldOf("mode").forGetter(PaletteCycle::mode),
            Codec.FLOAT.fieldOf("min_saturation").forGetter(PaletteCycle::minSaturation)
    ).apply(instance, PaletteCycle::new));

    /// Every source field is optional; [#validate] insists exactly one of [#color],
    /// [#gradient], [#palette] and [#tinter] is present.
    private static final MapCodec<TintTrait> CODEC = RecordCodecBuilder.<TintTrait>mapCodec(instance -> instance.group(
            COLOR_CODEC.optionalFieldOf("color").forGetter(t -> Optional.ofNullable(t.color)),
            GRADIENT_CODEC.optionalFieldOf("gradient").forGetter(t -> Optional.ofNullable(t.gradient)),
            PALETTE_CODEC.optionalFieldOf("palette").forGetter(t -> Optional.ofNullable(t.palette)),
            Identifier.CODEC.optionalFieldOf("tinter").forGetter(t -> Optional.ofNullable(t.tinter)),
            Codec.BOOL.fieldOf("item").forGetter(t -> t.item),
            Codec.INT.optionalFieldOf("item_sample").forGetter(t -> t.itemSample)
    ).apply(instance, (color, gradient, palette, tinter, item, sample) -> new TintTrait(
            color.orElse(null), gradient.orElse(null), palette.orElse(null), tinter.orElse(null), item, sample
    ))).validate(TintTrait::validate);

    public static final TraitType<TintTrait> TYPE = Traits.runtime(LibWoverBlock.C, "tint", CODEC);

    /// Blocks seen before a client registration was bound; handed to it by [#bindTo].
    private static final List<Map.Entry<Block, TintTrait>> PENDING = new ArrayList<>();
    /**
     * The client registration callback, null until `bindTo` runs. It is read and written only
     * while holding the `PENDING` lock, which keeps it in step with the queue.
     */
    private static @Nullable BiConsumer<Block, TintTrait> binder;

    /**
     * Installs the callback and empties the queue in one locked step. `client` checks the callback
     * under the same lock, so each block is either queued before this call and replayed here, or
     * passed straight to the callback afterwards, and never both. A second call replaces the
     * callback but replays nothing, because the queue is already empty.
     */
    public static void bindTo(BiConsumer<Block, TintTrait> registration) {
        List<Map.Entry<Block, TintTrait>> waiting;
        synchronized (PENDING) {
            binder = registration;
            // Copies the queue before clearing it so the callbacks can run after the lock is
            // released.
            waiting = List.copyOf(PENDING);
            PENDING.clear();
        }
        // Replays in arrival order, because `PENDING` is an ArrayList appended to by `client`.
        waiting.forEach(e -> registration.accept(e.getKey(), e.getValue()));
    }

    /**
     * Returns the smallest of the property's possible values, or 0 when there are none. `max`
     * below works the same way.
     */
    static int min(IntegerProperty property) {
        return property.getPossibleValues().stream().mapToInt(Integer::intValue).min().orElse(0);
    }

    static int max(IntegerProperty property) {
        return property.getPossibleValues().stream().mapToInt(Integer::intValue).max().orElse(0);
    }

    /**
     * Counts the non-null sources. A trait with both color and tinter counts 2, and an empty trait
     * counts 0; both fail.
     */
    private static DataResult<TintTrait> validate(TintTrait trait) {
        int sources = (trait.color != null ? 1 : 0)
                + (trait.gradient != null ? 1 : 0)
                + (trait.palette != null ? 1 : 0)
                + (trait.tinter != null ? 1 : 0);
        if (sources != 1) {
            return DataResult.error(() -> "A tint needs exactly one of color, gradient, palette, tinter");
        }
        // An item sample is a property value, so it only makes sense alongside a gradient. With
        // color, palette or tinter it is rejected.
        if (trait.itemSample.isPresent() && trait.gradient == null) {
            return DataResult.error(() -> "Only a gradient tint samples its item at a property value");
        }
        return DataResult.success(trait);
    }

    /**
     * The factories skip `validate`, but each one sets exactly one source. Only `gradient` accepts
     * an item sample, so the rules above still hold.
     */
    public static TintTrait color(int argb, boolean item) {
        return new TintTrait(argb, null, null, null, item, Optional.empty());
    }

    public static TintTrait gradient(Gradient gradient, boolean item, Optional<Integer> itemSample) {
        return new TintTrait(null, gradient, null, null, item, itemSample);
    }

    public static TintTrait palette(PaletteCycle palette, boolean item) {
        return new TintTrait(null, null, palette, null, item, Optional.empty());
    }

    public static TintTrait tinter(Identifier tinter, boolean item) {
        return new TintTrait(null, null, null, tinter, item, Optional.empty());
    }

    private final @Nullable Integer color;
    private final @Nullable Gradient gradient;
    /**
     * A per-block cache of the resolved gradient property, keyed by identity and guarded by its
     * own lock.
     */
    private final Map<Block, IntegerProperty> bound = new IdentityHashMap<>();

    /// The integer property a gradient tint spans on the given block, looked up by name
    /// once per block and cached.
    public IntegerProperty gradientProperty(Block block) {
        // Calling this on a non-gradient tint is a usage error, so it throws instead of returning
        // null.
        if (gradient == null) {
            throw new IllegalStateException("The tint of " + block + " is no gradient");
        }
        synchronized (bound) {
            IntegerProperty own = bound.get(block);
            if (own == null) {
                // The property is found by name and must be an IntegerProperty. On failure nothing
                // is cached, so every later call for that block throws again.
                if (block.getStateDefinition().getProperty(gradient.property()) instanceof IntegerProperty found) {
                    bound.put(block, found);
                    own = found;
                } else {
                    throw new IllegalStateException(
                            block + " has no integer property '" + gradient.property() + "' to tint across"
                    );
                }
            }
            return own;
        }
    }

    private final @Nullable PaletteCycle palette;
    private final @Nullable Identifier tinter;
    private final boolean item;
    private final Optional<Integer> itemSample;

    private TintTrait(
            @Nullable Integer color, @Nullable Gradient gradient, @Nullable PaletteCycle palette,
            @Nullable Identifier tinter, boolean item, Optional<Integer> itemSample
    ) {
        this.color = color;
        this.gradient = gradient;
        this.palette = palette;
        this.tinter = tinter;
        this.item = item;
        this.itemSample = itemSample;
    }

    public @Nullable Integer color() {
        return color;
    }

    public @Nullable Gradient gradient() {
        return gradient;
    }

    public @Nullable PaletteCycle palette() {
        return palette;
    }

    public @Nullable Identifier tinter() {
        return tinter;
    }

    public boolean tintsItem() {
        return item;
    }

    /// The state a [#tintsItem] item is drawn in. Only a gradient with an
    /// [#itemSample] moves away from the default state.
    public BlockState itemSampleState(Block block) {
        // Starts from the default state, so without a gradient sample the item looks like the
        // block's default.
        BlockState state = block.defaultBlockState();
        if (gradient != null && !itemSample.isEmpty()) {
            // The sample goes straight to `setValue` on the cached property, so it has to be one
            // of that property's possible values.
            return state.setValue(gradientProperty(block), itemSample.get());
        }
        return state;
    }

    @Override
    public void runtime(Block block) {
        // Resolves the property up front, so a block missing the named property fails here, and
        // later `gradientProperty` calls are served from the cache.
        if (gradient != null) {
            gradientProperty(block);
        }
    }

    @Override
    public TraitType<?> type() {
        return TYPE;
    }

    @Override
    public boolean equals(Object o) {
        // Compares all six decoded fields and leaves out the `bound` cache. Two traits built from
        // the same data are equal even after they have resolved different blocks.
        return o instanceof TintTrait t
                && item == t.item
                && Objects.equals(color, t.color)
                && Objects.equals(gradient, t.gradient)
                && Objects.equals(palette, t.palette)
                && Objects.equals(tinter, t.tinter)
                && itemSample.equals(t.itemSample);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, gradient, palette, tinter, item, itemSample);
    }

    @Override
    public void client(Block block) {
        // Reads the callback and, if there is none, queues the block under the same lock `bindTo`
        // uses. The callback itself runs outside the lock.
        BiConsumer<Block, TintTrait> registration;
        synchronized (PENDING) {
            registration = binder;
            if (registration == null) {
                PENDING.add(Map.entry(block, this));
            }
        }
        if (registration != null) {
            registration.accept(block, this);
        }
    }
}
