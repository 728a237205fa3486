// Stand-in for Minecraft (not served from Maven Central): DynamicOps over NBT tags, so codecs read and write NBT.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    @Override
    public Tag empty() {
        return EndTag.INSTANCE;
    }

    @Override
    public <U> U convertTo(DynamicOps<U> out, Tag input) {
        return switch (input) {
            case EndTag e -> out.empty();
            case ByteTag t -> out.createByte(t.value());
            case ShortTag t -> out.createShort(t.value());
            case IntTag t -> out.createInt(t.value());
            case LongTag t -> out.createLong(t.value());
            case FloatTag t -> out.createFloat(t.value());
            case DoubleTag t -> out.createDouble(t.value());
            case StringTag t -> out.createString(t.value());
            // Byte and long arrays go through createList rather than createByteList or
            // createLongList, and this stub does not override those, so converting NBT to NBT
            // turns them into lists of byte and long tags; Minecraft's NbtOps keeps them as
            // ByteArrayTag and LongArrayTag.
            case ByteArrayTag t -> out.createList(IntStream.range(0, t.size()).mapToObj(i -> out.createByte(t.getAsArray()[i])));
            case IntArrayTag t -> out.createIntList(Arrays.stream(t.getAsArray()));
            case LongArrayTag t -> out.createList(Arrays.stream(t.getAsArray()).mapToObj(out::createLong));
            case ListTag t -> out.createList(t.stream().map(e -> convertTo(out, e)));
            case CompoundTag t -> out.createMap(t.keySet().stream()
                    .map(k -> Pair.of(out.createString(k), convertTo(out, t.get(k)))));
        };
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.box()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public Tag createNumeric(Number i) {
        return NumericTag.of(i);
    }

    @Override
    public Tag createByte(byte value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createShort(short value) {
        return ShortTag.valueOf(value);
    }

    @Override
    public Tag createInt(int value) {
        return IntTag.valueOf(value);
    }

    @Override
    public Tag createLong(long value) {
        return LongTag.valueOf(value);
    }

    @Override
    public Tag createFloat(float value) {
        return FloatTag.valueOf(value);
    }

    @Override
    public Tag createDouble(double value) {
        return DoubleTag.valueOf(value);
    }

    @Override
    public Tag createBoolean(boolean value) {
        return ByteTag.valueOf((byte) (value ? 1 : 0));
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.value()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    @Override
    public DataResult<Tag> mergeToList(Tag list, Tag value) {
        // Only EndTag and ListTag are accepted here; Minecraft's NbtOps also appends to byte, int
        // and long array tags.
        if (list instanceof EndTag) return DataResult.success(new ListTag(new ArrayList<>(java.util.List.of(value))));
        if (!(list instanceof ListTag l)) return DataResult.error(() -> "mergeToList called with not a list: " + list);
        ListTag copy = l.copy();
        copy.add(value);
        return DataResult.success(copy);
    }

    @Override
    public DataResult<Tag> mergeToMap(Tag map, Tag key, Tag value) {
        if (!(map instanceof CompoundTag) && !(map instanceof EndTag)) return DataResult.error(() -> "mergeToMap called with not a map: " + map);
        if (!(key instanceof StringTag k)) return DataResult.error(() -> "key is not a string: " + key);
        CompoundTag copy = map instanceof CompoundTag c ? c.copy() : new CompoundTag();
        copy.put(k.value(), value);
        return DataResult.success(copy);
    }

    @Override
    public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        if (!(input instanceof CompoundTag c)) return DataResult.error(() -> "Not a map: " + input);
        return DataResult.success(c.keySet().stream().map(k -> Pair.of((Tag) StringTag.valueOf(k), c.get(k))));
    }

    @Override
    public Tag createMap(Stream<Pair<Tag, Tag>> map) {
        CompoundTag tag = new CompoundTag();
        map.forEach(p -> tag.put(p.getFirst().asString().orElseThrow(), p.getSecond()));
        return tag;
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        return switch (input) {
            case ListTag l -> DataResult.success(l.stream());
            case ByteArrayTag a -> DataResult.success(IntStream.range(0, a.size()).mapToObj(i -> ByteTag.valueOf(a.getAsArray()[i])));
            case IntArrayTag a -> DataResult.success(Arrays.stream(a.getAsArray()).mapToObj(IntTag::valueOf));
            case LongArrayTag a -> DataResult.success(Arrays.stream(a.getAsArray()).mapToObj(LongTag::valueOf));
            default -> DataResult.error(() -> "Not a list: " + input);
        };
    }

    @Override
    public Tag createList(Stream<Tag> input) {
        return new ListTag(new ArrayList<>(input.toList()));
    }

    @Override
    public DataResult<IntStream> getIntStream(Tag input) {
        return input instanceof IntArrayTag a ? DataResult.success(Arrays.stream(a.getAsArray())) : DynamicOps.super.getIntStream(input);
    }

    @Override
    public Tag createIntList(IntStream input) {
        return new IntArrayTag(input.toArray());
    }

    @Override
    public Tag remove(Tag input, String key) {
        if (!(input instanceof CompoundTag c)) return input;
        CompoundTag copy = c.copy();
        copy.remove(key);
        return copy;
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
