package de.seltavel.wover.block.impl.classify;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.block.api.classify.BlockTrait;
import de.seltavel.wover.block.api.classify.PropertySink;
import de.seltavel.wover.block.api.classify.TraitType;
import de.seltavel.wover.block.api.classify.Traits;
import de.seltavel.wover.entrypoint.LibWoverSets;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.ToIntFunction;

import net.minecraft.world.level.block.GlowLichenBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.jetbrains.annotations.Nullable;

/// Gives a block light — a flat level, a multiface level as glow lichen emits, or levels keyed by the values of one
/// of the block's properties.
public final class LightTrait extends BlockTrait {
    /**
     * If "property" is present it wins, and "level" and "multiface" are ignored. Without it,
     * "levels" is ignored. An absent "level" decodes as 0, not as the TYPE default of 15.
     */
    private static final MapCodec<LightTrait> CODEC = RecordCodecBuilder.mapCodec(
            i -> i.group(
                          Codec.INT.optionalFieldOf("level", 0).forGetter(LightTrait::level),
                          Codec.STRING.optionalFieldOf("property").forGetter(t -> Optional.ofNullable(t.propertyName)),
                          Codec.unboundedMap(Codec.STRING, Codec.INT)
                               .optionalFieldOf("levels", Map.<String, Integer>of())
                               .forGetter(LightTrait::levels),
                          Codec.BOOL.optionalFieldOf("multiface", false).forGetter(LightTrait::multiface)
                  )
                  .apply(i, LightTrait::decode)
    );

    /// A datagen-only trait type.
    public static final TraitType<LightTrait> TYPE = Traits.datagenOnly(
            LibWoverSets.C, "light", CODEC, () -> new LightTrait(15)
    );
    private final int level;
    /// Set for a state-derived light — which property the light is read from.
    private final @Nullable String propertyName;
    /// Set for a state-derived light, keyed by the property value's name.
    private final Map<String, Integer> levels;
    /// Set for a light given by [GlowLichenBlock#emission(int)].
    private final boolean multiface;

    /// A constant light level, from 0 to 15.
    public LightTrait(int level) {
        this(level, false);
    }

    /// A constant light, or a multiface one.
    private LightTrait(int level, boolean multiface) {
        // Rejects levels outside 0 to 15 with an IllegalArgumentException at construction or
        // decode time.
        this.level = checked(level);
        this.propertyName = null;
        this.levels = Map.of();
        this.multiface = multiface;
    }

    /// A state-derived light, by property name.
    private LightTrait(String propertyName, Map<String, Integer> levels) {
        // Every level is range-checked before the trait exists. A null level throws on unboxing.
        for (int light: levels.values()) checked(light);
        this.level = 0;
        this.propertyName = propertyName;
        // Copied, so later changes to the caller's map do not reach the trait.
        this.levels = Map.copyOf(new TreeMap<>(levels));
        this.multiface = false;
    }

    /// A state-derived light, by property name and the levels keyed by the values' names.
    public static LightTrait byName(String propertyName, Map<String, Integer> levels) {
        return new LightTrait(propertyName, levels);
    }

    /// A multiface light, as glow lichen emits.
    public static LightTrait multiface(int level) {
        return new LightTrait(level, true);
    }

    /// A state-derived light keyed by values of a block property.
    public <T extends Comparable<T>> LightTrait(Property<T> property, Map<T, Integer> levels) {
        this(property.getName(), byName(property, levels));
    }

    private static <T extends Comparable<T>> Map<String, Integer> byName(Property<T> property, Map<T, Integer> levels) {
        Map<String, Integer> named = new TreeMap<>();
        for (var e: levels.entrySet()) {
            // Rejects a key that is not one of the property's possible values, instead of storing
            // a level that could never match.
            if (!property.getPossibleValues().contains(e.getKey()))
                throw new IllegalArgumentException(e.getKey() + " is not a value of " + property.getName());
            checked(e.getValue());

            // Keyed by the value's serialized name, the same form CODEC writes and ByProperty
            // looks up.
            named.put(property.getName(e.getKey()), e.getValue());
        }
        return named;
    }

    private static LightTrait decode(
            int level, Optional<String> property, Map<String, Integer> levels, boolean multiface
    ) {
        // A present property selects the state-derived form, else a constant or multiface light
        // from `level`.
        return property.isPresent()
               ? new LightTrait(property.get(), levels)
               : new LightTrait(level, multiface);
    }

    private static int checked(int level) {
        if (level < 0 || level > 15) throw new IllegalArgumentException("Light level must be 0 to 15 but is " + level);
        return level;
    }

    public int level() { return level; }

    public @Nullable String propertyName() { return propertyName; }

    public Map<String, Integer> levels() { return levels; }

    public boolean multiface() { return multiface; }

    @Override
    public TraitType<?> type() { return TYPE; }

    @Override
    public void properties(PropertySink sink) {
        if (multiface) {
            int light = level;
            // The level depends on the state's faces, as for glow lichen, instead of being flat.
            sink.write("light_level", p -> p.lightLevel(GlowLichenBlock.emission(light)));
        } else if (propertyName == null) {
            int light = level;
            sink.write("light_level", p -> p.lightLevel(state -> light));
        } else {
            // One ByProperty per call. It resolves the property lazily, because only a BlockState
            // carries the Property object.
            ByProperty byProperty = new ByProperty(propertyName, levels);
            sink.write("light_level", p -> p.lightLevel(byProperty));
        }
    }

    /// A light level read from a block's own properties. The property and its values are resolved against the first
    /// state asked for.
    private static final class ByProperty implements ToIntFunction<BlockState> {
        private final String name;
        private final Map<String, Integer> levels;
        /**
         * Volatile so a resolution made on one thread is seen by others.
         */
        private volatile Resolved resolved;

        ByProperty(String name, Map<String, Integer> levels) {
            this.name = name;
            this.levels = levels;
        }

        @Override
        public int applyAsInt(BlockState state) {
            Resolved r = resolved;
            // Two threads may both resolve on first use. Both build equivalent results, so the
            // later write is harmless.
            if (r == null) resolved = r = resolve(state);
            return r.light(state);
        }

        private Resolved resolve(BlockState state) {
            for (Property<?> property: state.getProperties())
                if (property.getName().equals(name)) return resolve(property);

            // A missing property surfaces here, on the first light query, not when the trait is
            // built or decoded.
            throw new IllegalStateException(state.getBlock() + " has no property " + name + " to take its light from");
        }

        private <T extends Comparable<T>> Resolved resolve(Property<T> property) {
            Map<T, Integer> byValue = new HashMap<>();
            for (T value: property.getPossibleValues()) {
                Integer light = levels.get(property.getName(value));
                if (light != null) byValue.put(value, light);
            }
            // Fail on a level keyed by a value the property does not have, instead of silently reading 0.
            for (String named: levels.keySet()) {
                if (property.getValue(named).isEmpty())
                    throw new IllegalStateException(named + " is not a value of " + property.getName());
            }
            // Captures the Property from the first state. States of the same block share it, so
            // the lookup then needs no name matching.
            return state -> {
                Integer light = byValue.get(state.getValue(property));
                // A property value with no listed level gives light 0.
                return light == null ? 0 : light;
            };
        }

        private interface Resolved {
            int light(BlockState state);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Map equality ignores order, so two traits with the same levels are equal however their
        // maps were built.
        return o instanceof LightTrait other
                && level == other.level && multiface == other.multiface
                && Objects.equals(propertyName, other.propertyName) && levels.equals(other.levels);
    }

    @Override
    public int hashCode() {
        return Objects.hash(level, multiface, propertyName, levels);
    }
}
