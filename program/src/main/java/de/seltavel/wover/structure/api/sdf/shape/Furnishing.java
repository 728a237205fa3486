package de.seltavel.wover.structure.api.sdf.shape;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.Mirror;

/**
 * A named furnishing: a list of blocks in local coordinates, and optionally a
 * {@linkplain #template template} placed at a local offset. Coordinates are relative
 * to the furnishing's origin.
 */
public record Furnishing(
        String name,
        List<Block> blocks,
        Optional<Template> template
) {
    /**
     * Every field is optional, so {} decodes to an unnamed furnishing with no blocks and no
     * template.
     */
    public static final Codec<Furnishing> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.optionalFieldOf("name", "").forGetter(Furnishing::name),
            Block.CODEC.listOf().optionalFieldOf("blocks", List.of()).forGetter(Furnishing::blocks),
            Template.CODEC.optionalFieldOf("template").forGetter(Furnishing::template)
    ).apply(i, Furnishing::new));

    /** One literal block: a local position, a block state string and optional extras. */
    public record Block(
            int x, int y, int z,
            String state,
            Optional<String> face,
            Optional<String> loot,
            /// 90-degree steps to turn the block in place (0-3)
            int turns
    ) {
        /** A block without a turn. */
        public Block(
                int x,
                int y,
                int z,
                String state,
                Optional<String> face,
                Optional<String> loot
        ) {
            this(x, y, z, state, face, loot, 0);
        }

        /**
         * Decoding fails on turns outside 0..3, and a missing turns decodes as 0. The constructors
         * themselves do not check the range.
         */
        static final Codec<Block> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("x").forGetter(Block::x),
                Codec.INT.fieldOf("y").forGetter(Block::y),
                Codec.INT.fieldOf("z").forGetter(Block::z),
                Codec.STRING.fieldOf("state").forGetter(Block::state),
                Codec.STRING.optionalFieldOf("face").forGetter(Block::face),
                Codec.STRING.optionalFieldOf("loot").forGetter(Block::loot),
                Codec.intRange(0, 3).optionalFieldOf("turns", 0).forGetter(Block::turns)
        ).apply(i, Block::new));
    }

    /** What to do with template blocks that are air ({@code air}). */
    public enum Air implements StringRepresentable {
        PLACE("place"),
        KEEP("keep");

        public static final Codec<Air> CODEC = StringRepresentable.fromEnum(Air::values);

        private final String name;

        Air(String name) { this.name = name; }

        @Override
        public String getSerializedName() { return name; }
    }

    /** Which blocks a template placement writes ({@code replace}). */
    public enum Replace implements StringRepresentable {
        ALL("all"),
        KEEP_EXISTING("keep_existing");

        public static final Codec<Replace> CODEC = StringRepresentable.fromEnum(Replace::values);

        private final String name;

        Replace(String name) { this.name = name; }

        @Override
        public String getSerializedName() { return name; }
    }

    /**
     * A template placed at a local offset from the furnishing's origin.
     * {@code turns} is the 90-degree steps of placement rotation.
     */
    public record Template(
            String id,
            int x, int y, int z,
            int turns,
            List<Integer> size,
            Mirror mirror,
            Air air,
            Replace replace,
            Optional<String> processors,
            boolean entities
    ) {
        /**
         * id, the offset, turns and size are required. The other fields take the same defaults as
         * the six-argument constructor.
         */
        static final Codec<Template> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("id").forGetter(Template::id),
                Codec.INT.fieldOf("x").forGetter(Template::x),
                Codec.INT.fieldOf("y").forGetter(Template::y),
                Codec.INT.fieldOf("z").forGetter(Template::z),
                Codec.INT.fieldOf("turns").forGetter(Template::turns),
                Codec.INT.listOf().fieldOf("size").forGetter(Template::size),
                Mirror.CODEC.optionalFieldOf("mirror", Mirror.NONE).forGetter(Template::mirror),
                Air.CODEC.optionalFieldOf("air", Air.PLACE).forGetter(Template::air),
                Replace.CODEC.optionalFieldOf("replace", Replace.ALL).forGetter(Template::replace),
                Codec.STRING.optionalFieldOf("processors").forGetter(Template::processors),
                Codec.BOOL.optionalFieldOf("entities", false).forGetter(Template::entities)
        ).apply(i, Template::new));

        public Template {
            // Stores an unmodifiable copy, so later changes to the caller's list never reach the
            // record. List.copyOf throws on a null list or a null element. The number of entries
            // in size is not checked.
            size = List.copyOf(size);
        }

        /** A default-mirror, air-placing, replace-all template. */
        public Template(String id, int x, int y, int z, int turns, List<Integer> size) {
            this(id, x, y, z, turns, size, Mirror.NONE, Air.PLACE, Replace.ALL, Optional.empty(), false);
        }

        /** The same placement at another local offset and turn. */
        public Template at(int nx, int ny, int nz, int turns) {
            // Turns are folded into 0..3 with floorMod, so -1 becomes 3 and 5 becomes 1. The codec
            // takes any int for a template's turns, so a decoded template can hold values outside
            // that range until it goes through this method.
            return new Template(id, nx, ny, nz, Math.floorMod(turns, 4), size, mirror, air, replace, processors,
                    entities);
        }
    }

    /** The same furnishing moved by an offset. */
    public Furnishing translated(int dx, int dy, int dz) {
        return new Furnishing(
                name,
                blocks.stream()
                        .map(b -> new Block(b.x + dx, b.y + dy, b.z + dz, b.state, b.face, b.loot, b.turns))
                        .toList(),
                template.map(t -> t.at(t.x + dx, t.y + dy, t.z + dz, t.turns))
        );
    }
}
