/*
 * Builds Mojang serialization codecs that turn identifiers and names into game objects and back.
 * Block and item references decode either eagerly, failing at once and reporting the id to the
 * active MissingReferences collector, or as LazyBlock and LazyItem wrappers that look the id up
 * and report on first use. Encoding goes through blockId and itemId, which reject objects not
 * registered under their own key, and encodeId turns that exception into an error result. Sound
 * types and map colours are matched against their classes' public static constants, found by
 * reflection in Names and held in Constants; a sound type that is not a constant is written field
 * by field.
 */
package de.seltavel.wover.core.api.codec;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;

/**
 * Codecs for registry references, {@link SoundType} / {@link MapColor}, enums and arrays.
 */
public final class WoverCodecs {
    private WoverCodecs() {
    }

    /**
     * Eager: an unknown id fails decoding and is also recorded by MissingReferences.block, which
     * does nothing outside a collect scope.
     */
    public static final Codec<Block> BLOCK = Identifier.CODEC.flatXmap(
            id -> BuiltInRegistries.BLOCK.getOptional(id)
                    .map(DataResult::success)
                    .orElseGet(() -> {
                        MissingReferences.block(id);
                        return DataResult.error(() -> "Unknown block " + id);
                    }),
            block -> encodeId(() -> blockId(block))
    );

    /** Lazy: resolves on first use. A missing block is reported and errors on use. */
    public static final Codec<Supplier<Block>> BLOCK_SUPPLIER = Identifier.CODEC.flatXmap(
            id -> DataResult.success(new LazyBlock(id)),
            supplier -> supplier instanceof LazyBlock lazyBlock
                    ? DataResult.success(lazyBlock.id)
                    : encodeId(() -> blockId(supplier.get()))
    );

    /**
     * Item version of BLOCK: an unknown id is reported through MissingReferences.item and fails
     * decoding.
     */
    public static final Codec<Item> ITEM = Identifier.CODEC.flatXmap(
            id -> BuiltInRegistries.ITEM.getOptional(id)
                    .map(DataResult::success)
                    .orElseGet(() -> {
                        MissingReferences.item(id);
                        return DataResult.error(() -> "Unknown item " + id);
                    }),
            item -> encodeId(() -> itemId(item))
    );

    /**
     * Lazy: resolves on first use. A missing item is reported and errors on use.
     */
    public static final Codec<ItemLike> ITEM_LIKE = Identifier.CODEC.flatXmap(
            id -> DataResult.success(new LazyItem(id)),
            value -> value instanceof LazyItem lazyItem
                    ? DataResult.success(lazyItem.id)
                    : encodeId(() -> itemId(value.asItem()))
    );

    /** Lazy counterpart for item references stored as suppliers. */
    public static final Codec<Supplier<Item>> ITEM_SUPPLIER = Identifier.CODEC.flatXmap(
            id -> DataResult.success(new LazyItem(id)),
            supplier -> supplier instanceof LazyItem lazyItem
                    ? DataResult.success(lazyItem.id)
                    : encodeId(() -> itemId(supplier.get()))
    );

    /**
     * Unlike BLOCK and ITEM, an unknown entity type is not reported to MissingReferences, and
     * encoding writes getKey directly without the registration check.
     */
    public static final Codec<EntityType<?>> ENTITY_TYPE = Identifier.CODEC.comapFlatMap(
            id -> BuiltInRegistries.ENTITY_TYPE.getOptional(id)
                    .<DataResult<EntityType<?>>>map(DataResult::success)
                    .orElseGet(() -> DataResult.error(() -> "Unknown entity type " + id)),
            type -> BuiltInRegistries.ENTITY_TYPE.getKey(type)
    );

    /**
     * Decodes to the registry's own holder for the id; encoding writes the key of the holder's
     * value.
     */
    public static final Codec<Holder<SoundEvent>> SOUND_EVENT = Identifier.CODEC.comapFlatMap(
            id -> BuiltInRegistries.SOUND_EVENT.get(id)
                    .<DataResult<Holder<SoundEvent>>>map(DataResult::success)
                    .orElseGet(() -> DataResult.error(() -> "Unknown sound event " + id)),
            holder -> BuiltInRegistries.SOUND_EVENT.getKey(holder.value())
    );

    /**
     * Decoding only builds the key; it does not check that the tag exists.
     */
    public static final Codec<TagKey<Block>> BLOCK_TAG = TagKey.hashedCodec(Registries.BLOCK);
    public static final Codec<TagKey<Item>> ITEM_TAG = TagKey.hashedCodec(Registries.ITEM);

    /** Vanilla {@link SoundType} constants are encoded by name, custom ones as their fields. */
    public static final Codec<SoundType> SOUND_TYPE = Codec.either(
            Codec.STRING.comapFlatMap(WoverCodecs::soundTypeByName, WoverCodecs::soundTypeName),
            SoundTypeData.CODEC
    ).xmap(
            either -> either.map(sound -> sound, SoundTypeData::toSoundType),
            sound -> WoverCodecs.soundTypeNameOrNull(sound) != null
                    ? Either.left(sound)
                    : Either.right(SoundTypeData.of(sound))
    );

    /** Stored as the vanilla colour's name. */
    public static final Codec<MapColor> MAP_COLOR = Codec.STRING.flatXmap(
            name -> {
                // Names are lowercase field names from MapColor's public static constants, so the
                // field COLOR_RED is looked up as "color_red".
                MapColor color = Constants.MAP_COLORS.byName.get(name);
                return color == null
                        ? DataResult.error(() -> "Unknown map colour " + name)
                        : DataResult.success(color);
            },
            color -> {
                // Lookup is by identity, so only the constant instances themselves can be encoded.
                String name = Constants.MAP_COLORS.byValue.get(color);
                return name == null
                        ? DataResult.error(() -> "Map colour " + color.id + " is not a vanilla constant")
                        : DataResult.success(name);
            }
    );

    /** A codec for a Java enum, stored lowercase. */
    public static <E extends Enum<E>> Codec<E> enumOf(Class<E> type) {
        // Keeps declaration order, so the error message lists the accepted names in the order they
        // are declared.
        Map<String, E> byName = new LinkedHashMap<>();
        for (E constant : type.getEnumConstants()) {
            byName.put(constant.name().toLowerCase(Locale.ROOT), constant);
        }
        return Codec.STRING.comapFlatMap(
                name -> {
                    // Matching is exact against the lowercase keys: "STONE" fails where "stone"
                    // succeeds.
                    E value = byName.get(name);
                    return value == null
                            ? DataResult.error(() -> "Unknown " + type.getSimpleName() + " " + name
                            + ", expected one of " + byName.keySet())
                            : DataResult.success(value);
                },
                value -> value.name().toLowerCase(Locale.ROOT)
        );
    }

    /** A codec for an array, stored as a list of values. */
    public static <T> Codec<T[]> array(Codec<T> element, IntFunction<T[]> factory) {
        // toArray with the factory yields a correctly typed array; encoding wraps the array in an
        // Arrays.asList view.
        return element.listOf().xmap(list -> list.toArray(factory), Arrays::asList);
    }

    /**
     * Converts a RuntimeException, such as the one blockId or itemId throw for an unregistered
     * object, into an error result, so encoding reports a failure instead of throwing.
     */
    private static DataResult<Identifier> encodeId(Supplier<Identifier> id) {
        try {
            return DataResult.success(id.get());
        } catch (RuntimeException e) {
            return DataResult.error(e::getMessage);
        }
    }

    /** An {@code ItemLike} for {@code id} that resolves on first use, not at decode time. */
    public static ItemLike lazyItem(Identifier id) {
        return new LazyItem(id);
    }

    /** Verify the key resolves to this exact block, so unregistered blocks are rejected. */
    public static Identifier blockId(Block block) {
        // The key from getKey is accepted only if the registry maps it back to this same instance;
        // otherwise the block is rejected.
        Identifier id = BuiltInRegistries.BLOCK.getKey(block);
        if (BuiltInRegistries.BLOCK.containsKey(id) && BuiltInRegistries.BLOCK.getValue(id) == block) {
            return id;
        }
        throw new IllegalArgumentException("Block " + block + " is not registered");
    }

    /**
     * Same identity round-trip check as blockId, applied to items.
     */
    public static Identifier itemId(Item item) {
        Identifier id = BuiltInRegistries.ITEM.getKey(item);
        if (BuiltInRegistries.ITEM.containsKey(id) && BuiltInRegistries.ITEM.getValue(id) == item) {
            return id;
        }
        throw new IllegalArgumentException("Item " + item + " is not registered");
    }

    // ---- SoundType ----

    public static String soundTypeNameOrNull(SoundType sound) {
        // Null for any instance that is not one of SoundType's own constants, even one with
        // identical fields, because byValue compares by identity.
        return Constants.SOUND_TYPES.byValue.get(sound);
    }

    /**
     * SOUND_TYPE sends only named constants to this encoder, so the exception is reached only when
     * it is called on an instance that skipped that check.
     */
    private static String soundTypeName(SoundType sound) {
        String name = soundTypeNameOrNull(sound);
        if (name == null) throw new IllegalArgumentException("Sound type is not a vanilla constant");
        return name;
    }

    private static DataResult<SoundType> soundTypeByName(String name) {
        SoundType sound = Constants.SOUND_TYPES.byName.get(name);
        return sound == null
                ? DataResult.error(() -> "Unknown sound type " + name)
                : DataResult.success(sound);
    }

    /**
     * Field-by-field form used by SOUND_TYPE for sound types that are not constants; all seven
     * fields are required when decoding.
     */
    private record SoundTypeData(
            float volume, float pitch,
            SoundEvent breakSound, SoundEvent stepSound, SoundEvent placeSound,
            SoundEvent hitSound, SoundEvent fallSound
    ) {
        /**
         * Sound events are written in full with DIRECT_CODEC, not as registry ids.
         */
        static final Codec<SoundTypeData> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.FLOAT.fieldOf("volume").forGetter(SoundTypeData::volume),
                Codec.FLOAT.fieldOf("pitch").forGetter(SoundTypeData::pitch),
                SoundEvent.DIRECT_CODEC.fieldOf("break_sound").forGetter(SoundTypeData::breakSound),
                SoundEvent.DIRECT_CODEC.fieldOf("step_sound").forGetter(SoundTypeData::stepSound),
                SoundEvent.DIRECT_CODEC.fieldOf("place_sound").forGetter(SoundTypeData::placeSound),
                SoundEvent.DIRECT_CODEC.fieldOf("hit_sound").forGetter(SoundTypeData::hitSound),
                SoundEvent.DIRECT_CODEC.fieldOf("fall_sound").forGetter(SoundTypeData::fallSound)
        ).apply(i, SoundTypeData::new));

        static SoundTypeData of(SoundType s) {
            return new SoundTypeData(s.getVolume(), s.getPitch(),
                    s.getBreakSound(), s.getStepSound(), s.getPlaceSound(),
                    s.getHitSound(), s.getFallSound());
        }

        /**
         * Builds a new instance each time, so a decoded custom sound type matches the encoded one
         * only structurally, as CodecValues.same compares it.
         */
        SoundType toSoundType() {
            return new SoundType(volume, pitch, breakSound, stepSound, placeSound, hitSound, fallSound);
        }
    }

    // ---- vanilla constant names ----

    private static final class Names<T> {
        final Map<String, T> byName = new LinkedHashMap<>();
        /**
         * An IdentityHashMap, so encoding recognises only the exact constant instances, not other
         * objects that compare equal.
         */
        final Map<T, String> byValue = new IdentityHashMap<>();

        /**
         * Takes public static fields of holder whose declared type is exactly type; fields
         * declared with a subtype fail the != check and are skipped.
         */
        static <T> Names<T> of(Class<?> holder, Class<T> type) {
            Names<T> names = new Names<>();
            for (Field field : holder.getFields()) {
                if (!Modifier.isStatic(field.getModifiers()) || field.getType() != type) continue;
                try {
                    T value = type.cast(field.get(null));
                    String name = field.getName().toLowerCase(Locale.ROOT);
                    names.byName.put(name, value);
                    // putIfAbsent keeps the first name seen for an instance held by several
                    // fields, while byName keeps every alias for decoding.
                    names.byValue.putIfAbsent(value, name);
                } catch (IllegalAccessException e) {
                    // Turns the checked exception into an unchecked one, which surfaces when
                    // Constants is first initialised.
                    throw new IllegalStateException(e);
                }
            }
            return names;
        }
    }

    /**
     * Nested holder, so the reflection runs when a codec or soundTypeNameOrNull first reads these
     * fields, not when WoverCodecs loads.
     */
    private static final class Constants {
        static final Names<SoundType> SOUND_TYPES = Names.of(SoundType.class, SoundType.class);
        static final Names<MapColor> MAP_COLORS = Names.of(MapColor.class, MapColor.class);
    }

    /**
     * An item reference decoded without a registry lookup; ITEM_LIKE and ITEM_SUPPLIER both
     * produce it and write its id back unchanged when encoding.
     */
    private static final class LazyItem implements ItemLike, Supplier<Item> {
        final Identifier id;
        private Item item;

        LazyItem(Identifier id) {
            this.id = id;
        }

        @Override
        public Item asItem() {
            // The resolved item is cached, but a failed lookup caches nothing, so every later call
            // looks up again, reports the id to the current MissingReferences collector and
            // throws.
            if (item == null) {
                item = BuiltInRegistries.ITEM.getOptional(id).orElseThrow(() -> {
                    MissingReferences.item(id);
                    return new IllegalStateException("Unknown item " + id);
                });
            }
            return item;
        }

        @Override
        public Item get() {
            return asItem();
        }

        @Override
        public boolean equals(Object o) {
            // Equality and hashing use only the id, so two unresolved references to the same item
            // are equal without touching the registry.
            return o instanceof LazyItem other && id.equals(other.id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        @Override
        public String toString() {
            return "item " + id;
        }
    }

    /**
     * Block version of LazyItem, produced by BLOCK_SUPPLIER.
     */
    private static final class LazyBlock implements Supplier<Block> {
        final Identifier id;
        private Block block;

        LazyBlock(Identifier id) {
            this.id = id;
        }

        @Override
        public Block get() {
            // Cached after the first successful lookup; an unknown id is reported through
            // MissingReferences.block and throws IllegalStateException on each call.
            if (block == null) {
                block = BuiltInRegistries.BLOCK.getOptional(id).orElseThrow(() -> {
                    MissingReferences.block(id);
                    return new IllegalStateException("Unknown block " + id);
                });
            }
            return block;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof LazyBlock other && id.equals(other.id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        @Override
        public String toString() {
            return "block " + id;
        }
    }
}
