/*
 * Decodes a palette: how an entry is picked, a scale, and weighted entries that each map slot
 * names to block choices. Validation runs after field decoding, so a palette that decodes field by
 * field can still be rejected as a whole. Each entry's slots are decoded with SdfBlocks.CODEC.
 */
package de.seltavel.wover.structure.api.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Map;

import net.minecraft.util.StringRepresentable;

/**
 * A bundle of named block slots that travels as a unit. Every entry maps the
 * same {@code $}-prefixed slot names to blocks; {@code pick} decides how an
 * entry is chosen.
 */
public record SdfPalette(
        Pick pick,
        double scale,
        List<Entry> entries
) {
    /**
     * pick defaults to instance, scale to 8 within 0.01..4096, and entries is required.
     */
    public static final Codec<SdfPalette> CODEC = RecordCodecBuilder.<SdfPalette>create(i -> i.group(
            Pick.CODEC.optionalFieldOf("pick", Pick.INSTANCE).forGetter(SdfPalette::pick),
            Codec.doubleRange(0.01, 4096).optionalFieldOf("scale", 8.0).forGetter(SdfPalette::scale),
            Entry.CODEC.listOf().fieldOf("entries").forGetter(SdfPalette::entries)
    ).apply(i, SdfPalette::new)).validate(p -> {
        // An empty entries list is rejected before index 0 is read on the next line.
        if (p.entries.isEmpty()) return DataResult.error(() -> "A palette needs entries");
        // The first entry's key set is the reference. Set equality ignores order, so
        // {$wall,$floor} matches {$floor,$wall}, but {$wall} alone fails.
        var names = p.entries.get(0).blocks.keySet();
        for (var e : p.entries)
            if (!e.blocks.keySet().equals(names))
                return DataResult.error(() -> "All palette entries need the same names");
        // Only the reference names need checking, because every entry was just shown to have the
        // same set.
        for (var n : names)
            if (!n.startsWith("$")) return DataResult.error(() -> "Palette names start with $, not '" + n + "'");
        return DataResult.success(p);
    });

    public enum Pick implements StringRepresentable {
        INSTANCE("instance"),
        INDEX("index"),
        HASH("hash"),
        CELL("cell");

        public static final Codec<Pick> CODEC = StringRepresentable.fromEnum(Pick::values);
        private final String name;

        Pick(String name) {this.name = name;}

        @Override
        public String getSerializedName() {return name;}
    }

    /**
     * weight is limited to 0..1,000,000 and defaults to 1. Slot names are free strings here, and
     * the palette-level check above enforces the $ prefix.
     */
    public record Entry(double weight, Map<String, SdfBlocks> blocks) {
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.doubleRange(0, 1_000_000).optionalFieldOf("weight", 1.0).forGetter(Entry::weight),
                Codec.unboundedMap(Codec.STRING, SdfBlocks.CODEC).fieldOf("blocks").forGetter(Entry::blocks)
        ).apply(i, Entry::new));
    }
}
