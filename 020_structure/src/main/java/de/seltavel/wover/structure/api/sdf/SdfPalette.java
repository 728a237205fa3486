package de.seltavel.wover.structure.api.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.util.StringRepresentable;

/**
 * Ordered palettes of block sets with picking modes.
 * <pre>{@code
 * {"pick": "cell", "scale": 6.0, "entries": [
 *   {"blocks": {"$pillar": "...log", "$surface": "...planks"}},
 *   {"weight": 2.0, "blocks": {"$pillar": "...stripped", "$surface": "...stripped"}}
 * ]}
 * }</pre>
 * All entries use the same names, and every name starts with {@code $}.
 * <p>
 * Keys: {@code pick} ({@code instance} (default), {@code index}, {@code hash}, {@code cell}),
 * {@code scale} (0.01..4096, default 8), {@code entries} ({@code weight} (default 1) +
 * {@code blocks}).
 */
public record SdfPalette(Pick pick, double scale, List<Entry> entries) {

    public enum Pick implements StringRepresentable {
        INSTANCE("instance"), INDEX("index"), HASH("hash"), CELL("cell");

        public static final Codec<Pick> CODEC = StringRepresentable.fromEnum(Pick::values);
        private final String name;

        Pick(String name) {this.name = name;}

        @Override
        public String getSerializedName() {return name;}
    }

    /**
     * Only "entries" is required. Scale must lie between 0.01 and 4096.
     */
    public static final Codec<SdfPalette> CODEC = RecordCodecBuilder.<SdfPalette>create(i -> i.group(
            Pick.CODEC.optionalFieldOf("pick", Pick.INSTANCE).forGetter(SdfPalette::pick),
            Codec.doubleRange(0.01, 4096.0).optionalFieldOf("scale", 8.0).forGetter(SdfPalette::scale),
            Entry.CODEC.listOf().fieldOf("entries").forGetter(SdfPalette::entries)
    ).apply(i, SdfPalette::new)).validate(p -> {
        // Checked first, because the name check below reads entry 0.
        if (p.entries.isEmpty()) return DataResult.error(() -> "A palette needs entries");
        // The first entry's names are the reference set. Every entry must have exactly the same
        // set, in any order. {$a, $b} next to {$a} fails.
        Set<String> names = p.entries.get(0).blocks.keySet();
        for (Entry e : p.entries) {
            if (!e.blocks.keySet().equals(names)) {
                return DataResult.error(() -> "All palette entries need the same names");
            }
        }
        // All entries share one name set at this point, so checking it once covers every entry.
        for (String n : names) {
            if (!n.startsWith("$")) return DataResult.error(() -> "Palette names start with $, not '" + n + "'");
        }
        return DataResult.success(p);
    });

    public record Entry(double weight, Map<String, SdfBlocks> blocks) {
        /**
         * A weight of 0 is accepted, and so is the upper bound 1e6.
         */
        static final Codec<Entry> CODEC = RecordCodecBuilder.<Entry>create(i -> i.group(
                Codec.doubleRange(0, 1e6).optionalFieldOf("weight", 1.0).forGetter(Entry::weight),
                Codec.unboundedMap(Codec.STRING, SdfBlocks.CODEC).fieldOf("blocks").forGetter(Entry::blocks)
        ).apply(i, Entry::new));
    }
}
