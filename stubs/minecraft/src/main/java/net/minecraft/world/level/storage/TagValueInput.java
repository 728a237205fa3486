// Stand-in for Minecraft (not served from Maven Central): reads saved values from a compound tag, with the registries for codecs that need them.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

public final class TagValueInput implements ValueInput {
    private final ProblemReporter problems;
    private final DynamicOps<Tag> ops;
    private final CompoundTag tag;

    private TagValueInput(ProblemReporter problems, DynamicOps<Tag> ops, CompoundTag tag) {
        this.problems = problems;
        this.ops = ops;
        this.tag = tag;
    }

    public static ValueInput create(ProblemReporter problems, HolderLookup.Provider registries, CompoundTag tag) {
        // A null registries argument falls back to plain NbtOps in this stub; Minecraft's version
        // calls it without that check.
        return new TagValueInput(problems, registries == null ? NbtOps.INSTANCE : registries.createSerializationContext(NbtOps.INSTANCE), tag);
    }

    public static ValueInput create(HolderLookup.Provider registries, CompoundTag tag) {
        return create(ProblemReporter.DISCARDING, registries, tag);
    }

    @Override
    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag value = tag.get(key);
        if (value == null) return Optional.empty();
        var result = codec.parse(ops, value);
        result.error().ifPresent(e -> problems.report(key + ": " + e.message()));
        // A failed parse gives empty here even when the codec produced a partial value; Minecraft
        // reports the problem and then returns that partial value.
        return result.result();
    }

    @Override
    public Optional<ValueInput> child(String key) {
        return tag.getCompound(key).map(c -> new TagValueInput(problems, ops, c));
    }

    @Override
    public ValueInput childOrEmpty(String key) {
        return new TagValueInput(problems, ops, tag.getCompoundOrEmpty(key));
    }

    @Override
    public boolean getBooleanOr(String key, boolean fallback) {
        return tag.getBooleanOr(key, fallback);
    }

    @Override
    public int getIntOr(String key, int fallback) {
        return tag.getIntOr(key, fallback);
    }

    @Override
    public Optional<Integer> getInt(String key) {
        return tag.getInt(key);
    }

    @Override
    public long getLongOr(String key, long fallback) {
        return tag.getLongOr(key, fallback);
    }

    @Override
    public float getFloatOr(String key, float fallback) {
        return tag.getFloatOr(key, fallback);
    }

    @Override
    public double getDoubleOr(String key, double fallback) {
        return tag.getDoubleOr(key, fallback);
    }

    @Override
    public Optional<String> getString(String key) {
        return tag.getString(key);
    }

    @Override
    public String getStringOr(String key, String fallback) {
        return tag.getStringOr(key, fallback);
    }

    @Override
    public Optional<int[]> getIntArray(String key) {
        return tag.getIntArray(key);
    }
}
