// Stand-in for Minecraft (not served from Maven Central): one entry of a tag file: an element or "#" a tag, required or not.
package net.minecraft.tags;

import java.util.function.Function;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.Identifier;

public final class TagEntry {
    private static final Codec<TagEntry> STRING_CODEC = Codec.STRING.comapFlatMap(
            text -> text.startsWith("#")
                    ? Identifier.read(text.substring(1)).map(id -> new TagEntry(id, true, true))
                    : Identifier.read(text).map(id -> new TagEntry(id, false, true)),
            TagEntry::text);
    private static final Codec<TagEntry> FULL_CODEC = RecordCodecBuilder.create(i -> i.group(
            STRING_CODEC.fieldOf("id").forGetter(e -> e),
            Codec.BOOL.optionalFieldOf("required", true).forGetter(e -> e.required)
    ).apply(i, (e, required) -> new TagEntry(e.id, e.tag, required)));
    public static final Codec<TagEntry> CODEC = Codec.either(FULL_CODEC, STRING_CODEC).xmap(
            either -> either.map(Function.identity(), Function.identity()),
            e -> e.required ? Either.right(e) : Either.left(e));

    private final Identifier id;
    private final boolean tag;
    private final boolean required;

    private TagEntry(Identifier id, boolean tag, boolean required) {
        this.id = id;
        this.tag = tag;
        this.required = required;
    }

    /**
     * Only element and optionalElement factories exist in this stub, while Minecraft's TagEntry
     * also has tag and optionalTag factories, so a tag entry ("#" id) can only come from decoding
     * here.
     */
    public static TagEntry element(Identifier id) {
        return new TagEntry(id, false, true);
    }

    public static TagEntry optionalElement(Identifier id) {
        return new TagEntry(id, false, false);
    }

    public Identifier getId() {
        return id;
    }

    public boolean isTag() {
        return tag;
    }

    public boolean isRequired() {
        return required;
    }

    private String text() {
        return tag ? "#" + id : id.toString();
    }

    @Override
    public String toString() {
        return text() + (required ? "" : "?");
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TagEntry e && e.id.equals(id) && e.tag == tag && e.required == required;
    }

    @Override
    public int hashCode() {
        return id.hashCode() * 4 + (tag ? 2 : 0) + (required ? 1 : 0);
    }
}
