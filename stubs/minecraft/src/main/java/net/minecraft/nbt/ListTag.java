// Stand-in for Minecraft (not served from Maven Central): an NBT list.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;

    public ListTag() {
        this(new ArrayList<>());
    }

    public ListTag(List<Tag> list) {
        this.list = list;
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public ListTag copy() {
        return new ListTag(new ArrayList<>(list.stream().map(Tag::copy).toList()));
    }

    /** The id of the elements' type, END when empty; elements of mixed types are written as compounds. */
    public byte identifyRawElementType() {
        if (list.isEmpty()) return TAG_END;
        byte type = list.getFirst().getId();
        return list.stream().allMatch(tag -> tag.getId() == type) ? type : TAG_COMPOUND;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        byte type = identifyRawElementType();
        out.writeByte(type);
        out.writeInt(list.size());
        for (Tag tag : list) (type == TAG_COMPOUND ? wrap(tag) : tag).write(out);
    }

    /** An element in a list of compounds: a compound as it is, any other tag (or a compound that looks like a wrapper) as {"": tag}. */
    private static CompoundTag wrap(Tag tag) {
        if (tag instanceof CompoundTag compound && !isWrapper(compound)) return compound;
        CompoundTag wrapper = new CompoundTag();
        wrapper.put("", tag);
        return wrapper;
    }

    static boolean isWrapper(CompoundTag tag) {
        return tag.keySet().size() == 1 && tag.contains("");
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public Tag set(int index, Tag tag) {
        return list.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        list.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        return list.remove(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    public Optional<CompoundTag> getCompound(int index) {
        return index >= 0 && index < size() ? get(index).asCompound() : Optional.empty();
    }

    public CompoundTag getCompoundOrEmpty(int index) {
        return getCompound(index).orElseGet(CompoundTag::new);
    }

    public Optional<ListTag> getList(int index) {
        return index >= 0 && index < size() ? get(index).asList() : Optional.empty();
    }

    public Optional<Integer> getInt(int index) {
        return index >= 0 && index < size() ? get(index).asInt() : Optional.empty();
    }

    public int getIntOr(int index, int fallback) {
        return getInt(index).orElse(fallback);
    }

    public double getDoubleOr(int index, double fallback) {
        return index >= 0 && index < size() ? get(index).asDouble().orElse(fallback) : fallback;
    }

    /** The compounds of this list, others skipped. */
    public Stream<CompoundTag> compoundStream() {
        return list.stream().flatMap(t -> t.asCompound().stream());
    }

    @Override
    public String toString() {
        // Uses the backing list's toString, so elements are separated by a comma and a space,
        // unlike Minecraft's SNBT, which joins them with a bare comma.
        return list.toString();
    }
}
