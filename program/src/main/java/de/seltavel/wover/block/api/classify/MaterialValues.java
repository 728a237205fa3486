package de.seltavel.wover.block.api.classify;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.core.api.codec.WoverCodecs;
import de.seltavel.wover.entrypoint.LibWoverBlock;

import java.util.List;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.block.state.properties.WoodType;
import net.minecraft.world.level.material.MapColor;

/**
 * The well-known block properties a material may publish. Each is a ready-made {@link ValueKey}.
 */
public final class MaterialValues {
    /**
     * Only a holder of constants; it is never instantiated.
     */
    private MaterialValues() {}

    /**
     * Both strength numbers: the destroy time and the explosion resistance.
     */
    public record Strength(float destroy, float explosion) {
        /**
         * Encoded as a two-element float list [destroy, explosion]. For example, [1.5, 6.0]
         * decodes to Strength(1.5, 6.0), while [1.5] or [1, 2, 3] fails with an error naming the
         * entry count.
         */
        public static final Codec<Strength> CODEC = Codec.FLOAT
                .listOf()
                .comapFlatMap(
                        l -> l.size() == 2 ? DataResult.success(new Strength(l.get(0), l.get(1))) : DataResult.error(
                                () -> "A strength is [destroy, explosion] but has " + l.size() + " entries"),
                        s -> List.of(s.destroy(), s.explosion()));

        /** Instantly destroyed, no blast protection. */
        public static final Strength INSTABREAK = new Strength(0, 0);
    }

    /** The class of tool a block is mined with. */
    public enum Tool {
        NONE,
        AXE,
        PICKAXE,
        SHOVEL,
        HOE,
        SHEARS;

        public static final Codec<Tool> CODEC = WoverCodecs.enumOf(Tool.class);
    }

    /**
     * The tool a block is mined with and whether it needs that tool to drop anything.
     */
    public record ToolRequirement(Tool tool, boolean requiresTool) {
        /**
         * "tool" must be present; "requires_tool" may be left out and then reads as false.
         */
        public static final Codec<ToolRequirement> CODEC = RecordCodecBuilder.create(i -> i.group(
                Tool.CODEC.fieldOf("tool").forGetter(ToolRequirement::tool),
                Codec.BOOL.optionalFieldOf("requires_tool", false).forGetter(ToolRequirement::requiresTool)
        ).apply(i, ToolRequirement::new));

        /**
         * No tool class, and drops do not depend on a tool.
         */
        public static final ToolRequirement NONE = new ToolRequirement(Tool.NONE, false);
    }

    public enum Archetype {
        NONE,
        REGULAR,
        BOUNCY,
        SLOW_BOUNCY,
        SLOW_FLAT,
        FAST_FLAT,
        LIGHT,
        FAST_SLIDING,
        SLOW_SLIDING,
        STICKY,
        HIGH_RESISTANCE,
        EXPLOSIVE,
        HOT;

        public static final Codec<Archetype> CODEC = WoverCodecs.enumOf(Archetype.class);
    }

    /**
     * The family of a material.
     */
    public enum Family {
        /**
         * The prefix is the only per-family data; every family except WOOD uses the empty string.
         */
        WOOD("wooden_"),
        STONE(""),
        METAL(""),
        PLANT(""),
        FUNGAL(""),
        GLASS(""),
        ICE(""),
        EARTH(""),
        OTHER("");

        public static final Codec<Family> CODEC = WoverCodecs.enumOf(Family.class);

        /**
         * The prefix this family puts in front of recipe group names; only wood has one ({@code wooden_}).
         */
        private final String recipeGroupPrefix;

        Family(String recipeGroupPrefix) {
            this.recipeGroupPrefix = recipeGroupPrefix;
        }

        /** The recipe group prefix of this family. */
        public String recipeGroupPrefix() {
            return recipeGroupPrefix;
        }
    }

    /** The destroy time and explosion resistance, varied together. */
    public static final ValueKey<Strength> STRENGTH = ValueKey.scalar(
            LibWoverBlock.C, "strength", Strength.class, Strength.CODEC,
            b -> new Strength(b.defaultDestroyTime(), b.getExplosionResistance()),
            s -> s.destroy() + "/" + s.explosion()
    );

    /**
     * A second strength value; unlike {@link #STRENGTH} it is not read off the block.
     */
    public static final ValueKey<Strength> STURDY_STRENGTH = ValueKey.scalar(
            LibWoverBlock.C, "sturdy_strength", Strength.class, Strength.CODEC, null,
            s -> s.destroy() + "/" + s.explosion()
    );

    /**
     * Read off the default block state and described by its break sound's location. Two sound
     * types that share a break sound therefore describe alike.
     */
    public static final ValueKey<SoundType> SOUND = ValueKey.scalar(
            LibWoverBlock.C, "sound", SoundType.class, WoverCodecs.SOUND_TYPE,
            b -> b.defaultBlockState().getSoundType(), s -> s.getBreakSound().location().toString()
    );

    /**
     * Read off the default block state and described by the enum constant's name.
     */
    public static final ValueKey<NoteBlockInstrument> INSTRUMENT = ValueKey.scalar(
            LibWoverBlock.C, "instrument", NoteBlockInstrument.class,
            WoverCodecs.enumOf(NoteBlockInstrument.class), b -> b.defaultBlockState().instrument(), Enum::name
    );

    /**
     * Not read off blocks; described with String.valueOf, so the record's own text form is used.
     */
    public static final ValueKey<ToolRequirement> TOOL = ValueKey.scalar(
            LibWoverBlock.C, "tool", ToolRequirement.class, ToolRequirement.CODEC
    );

    /**
     * The color the block shows on maps.
     */
    public static final ValueKey<MapColor> MAP_COLOR = ValueKey.scalar(
            LibWoverBlock.C, "map_color", MapColor.class, WoverCodecs.MAP_COLOR,
            BlockBehaviour::defaultMapColor, c -> "map_color#" + c.id
    );

    /**
     * A second map color; unlike {@link #MAP_COLOR} it is not read off the block.
     */
    public static final ValueKey<MapColor> MAP_COLOR_2 = ValueKey.scalar(
            LibWoverBlock.C, "map_color_2", MapColor.class, WoverCodecs.MAP_COLOR, null, c -> "map_color#" + c.id
    );

    /**
     * Not read off blocks; described with String.valueOf, which gives the constant name.
     */
    public static final ValueKey<Archetype> ARCHETYPE = ValueKey.scalar(
            LibWoverBlock.C, "archetype", Archetype.class, Archetype.CODEC
    );

    /**
     * These three flags come only from what a material publishes; none is read off a block.
     */
    public static final ValueKey<Boolean> FIREPROOF = ValueKey.scalar(LibWoverBlock.C, "fireproof", Boolean.class, Codec.BOOL);
    public static final ValueKey<Boolean> FLAMMABLE = ValueKey.scalar(LibWoverBlock.C, "flammable", Boolean.class, Codec.BOOL);
    public static final ValueKey<Boolean> FUEL = ValueKey.scalar(LibWoverBlock.C, "fuel", Boolean.class, Codec.BOOL);

    /**
     * Not read off blocks; described by the set type's name.
     */
    public static final ValueKey<BlockSetType> SET_TYPE = ValueKey.scalar(
            LibWoverBlock.C, "set_type", BlockSetType.class, BlockSetType.CODEC, null, BlockSetType::name
    );

    /**
     * Not read off blocks; described by the wood type's name.
     */
    public static final ValueKey<WoodType> WOOD_TYPE = ValueKey.scalar(
            LibWoverBlock.C, "wood_type", WoodType.class, WoodType.CODEC, null, WoodType::name
    );

    /**
     * The block tags the material publishes, as a set value on the same maps as the other values.
     */
    public static final ValueKey.SetKey<TagKey<Block>> TAGS = tags();

    /**
     * As a set key, tags are never read off a block, and their description is sorted.
     */
    private static ValueKey.SetKey<TagKey<Block>> tags() {
        return ValueKey.set(LibWoverBlock.C, "tags", TagKey.class, WoverCodecs.BLOCK_TAG);
    }

    /** Friction of the block. */
    public static final ValueKey<Float> FRICTION = ValueKey.scalar(
            LibWoverBlock.C, "friction", Float.class, Codec.FLOAT, Block::getFriction, f -> Float.toString(f)
    );

    /**
     * Whether light passes; read off a block as the opposite of its occlusion flag.
     */
    public static final ValueKey<Boolean> SEE_THROUGH = ValueKey.scalar(
            LibWoverBlock.C, "see_through", Boolean.class, Codec.BOOL, b -> !b.defaultBlockState().canOcclude(),
            b -> Boolean.toString(b)
    );

    /**
     * The {@link Family} the material belongs to.
     */
    public static final ValueKey<Family> FAMILY = ValueKey.scalar(
            LibWoverBlock.C, "family", Family.class, Family.CODEC
    );

    /**
     * A crafting group the material publishes outright.
     */
    public static final ValueKey<String> RECIPE_GROUP = ValueKey.scalar(
            LibWoverBlock.C, "recipe_group", String.class, Codec.STRING
    );

    /**
     * A block this one reads as.
     */
    public static final ValueKey<Block> LIKE = ValueKey.scalar(
            LibWoverBlock.C, "like", Block.class, WoverCodecs.BLOCK
    );
}
