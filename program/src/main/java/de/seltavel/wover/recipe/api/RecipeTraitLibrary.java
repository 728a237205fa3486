/*
 * Defines recipe templates for common block shapes and offers one factory method per shape. Each
 * template is registered in BlockRecipeTemplates.TEMPLATES under recipe/ plus its name, with a
 * codec for its arguments record (One, Two or Grouped), so the arguments can be written out and
 * read back. The public methods fill a template with materials and wrap it with
 * BlockRecipeTemplates.of. When the resulting factory runs, it builds JSON through RecipeBuilder
 * for the given block and saves it under the block's id. Shapes with a stonecut flag can add a
 * second recipe under the id with _from_stonecutting.
 */
package de.seltavel.wover.recipe.api;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.core.api.template.Template1;
import de.seltavel.wover.core.api.template.Template2;
import de.seltavel.wover.core.api.template.Template3;
import de.seltavel.wover.entrypoint.LibWoverRecipe;

import java.util.function.Function;

import net.minecraft.world.item.Items;

/**
 * The recipes of the library shapes, each registered as a template in {@link BlockRecipeTemplates#TEMPLATES} so that
 * a block's recipe can be written into and read from its definition. A recipe is saved under the block's id.
 */
public final class RecipeTraitLibrary {
    private RecipeTraitLibrary() {
    }

    /** A recipe of one material. */
    public record One(RecipeMaterial material) {
        /**
         * A map codec with a single required material field, in any form RecipeMaterial.CODEC
         * accepts.
         */
        static final MapCodec<One> CODEC = RecipeMaterial.CODEC.fieldOf("material").xmap(One::new, One::material);
    }

    /** A recipe of two materials. */
    public record Two(RecipeMaterial first, RecipeMaterial second) {
        /**
         * Both fields are required; decoding fails if either is absent.
         */
        static final MapCodec<Two> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                RecipeMaterial.CODEC.fieldOf("first").forGetter(Two::first),
                RecipeMaterial.CODEC.fieldOf("second").forGetter(Two::second)
        ).apply(i, Two::new));
    }

    /** A recipe of one material in a recipe group, also made in the stonecutter when {@code stonecut}. */
    public record Grouped(RecipeMaterial material, String group, boolean stonecut) {
        /**
         * group defaults to the empty string and stonecut to false, so a stored entry may hold
         * only its material.
         */
        static final MapCodec<Grouped> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                RecipeMaterial.CODEC.fieldOf("material").forGetter(Grouped::material),
                Codec.STRING.optionalFieldOf("group", "").forGetter(Grouped::group),
                Codec.BOOL.optionalFieldOf("stonecut", false).forGetter(Grouped::stonecut)
        ).apply(i, Grouped::new));
    }

    /**
     * The stick used by the sign, fence, gate and ladder recipes.
     */
    private static final RecipeMaterial STICK = RecipeMaterial.of(Items.STICK);

    /**
     * Eight of the material around an empty centre gives one chest.
     */
    private static final Template1<RecipeMaterial, One, BlockRecipeFactory> CHEST = one("chest",
            m -> shaped(m, 1, "###", "# #", "###"));
    /**
     * The first material fills the corners and sides, and the second sits in the top and bottom
     * middle; the recipe gives one.
     */
    private static final Template2<RecipeMaterial, RecipeMaterial, Two, BlockRecipeFactory> BARREL = two("barrel",
            a -> RecipeBuilder.shaped("misc").pattern("PSP", "P P", "PSP").define('P', a.first()).define('S', a.second()), 1);
    /**
     * Two full rows of the material with an empty row between them give six.
     */
    private static final Template1<RecipeMaterial, One, BlockRecipeFactory> SHELF = one("shelf",
            m -> shaped(m, 6, "###", "   ", "###"));
    /**
     * The first material fills the top and bottom rows and the second the middle row, giving one.
     */
    private static final Template2<RecipeMaterial, RecipeMaterial, Two, BlockRecipeFactory> CHISELED_BOOKSHELF = two("chiseled_bookshelf",
            a -> RecipeBuilder.shaped("building").pattern("###", "XXX", "###").define('#', a.first()).define('X', a.second()), 1);
    /**
     * The middle row is always books; only the frame material comes from the argument.
     */
    private static final Template1<RecipeMaterial, One, BlockRecipeFactory> BOOKSHELF = one("bookshelf",
            m -> recipe(RecipeBuilder.shaped("building").pattern("###", "XXX", "###").define('#', m)
                    .define('X', RecipeMaterial.of(Items.BOOK)), 1));
    /**
     * A two by two of the material gives one.
     */
    private static final Template1<RecipeMaterial, One, BlockRecipeFactory> CRAFTING_TABLE = one("crafting_table",
            m -> shaped(m, 1, "##", "##"));
    /**
     * Seven of the material in a U shape give one.
     */
    private static final Template1<RecipeMaterial, One, BlockRecipeFactory> COMPOSTER = one("composter",
            m -> shaped(m, 1, "# #", "# #", "###"));
    /**
     * Six of the material over one stick give three signs.
     */
    private static final Template1<RecipeMaterial, One, BlockRecipeFactory> SIGN = one("sign",
            m -> recipe(RecipeBuilder.shaped("decorations").pattern("###", "###", " X ").define('#', m).define('X', STICK), 3));
    /**
     * Two iron chains above six of the material give six hanging signs.
     */
    private static final Template1<RecipeMaterial, One, BlockRecipeFactory> HANGING_SIGN = one("hanging_sign",
            m -> recipe(RecipeBuilder.shaped("decorations").pattern("X X", "###", "###").define('#', m)
                    .define('X', RecipeMaterial.of(Items.IRON_CHAIN)), 6));
    /**
     * Registered directly because it takes a group but no stonecut flag. The two-argument
     * constructor fills Grouped with stonecut false, and the recipe is one material, shapeless,
     * giving one button in the given group.
     */
    private static final Template2<RecipeMaterial, String, Grouped, BlockRecipeFactory> BUTTON = BlockRecipeTemplates.TEMPLATES.register(
            LibWoverRecipe.C, "recipe/button", Grouped.CODEC, (m, group) -> new Grouped(m, group, false),
            a -> recipe(RecipeBuilder.shapeless("redstone").requires(a.material()).group(a.group()), 1));
    /**
     * Two of the material side by side give one.
     */
    private static final Template1<RecipeMaterial, One, BlockRecipeFactory> PRESSURE_PLATE = one("pressure_plate",
            m -> shaped(m, 1, "##"));
    /**
     * Shapeless and always in group planks: one material gives four.
     */
    private static final Template1<RecipeMaterial, One, BlockRecipeFactory> PLANKS = one("planks",
            m -> recipe(RecipeBuilder.shapeless("building").requires(m).group("planks"), 4));
    /**
     * Takes the material and the stonecut flag but no group. A two by two gives four, and with the
     * flag the stonecutter gives one from one.
     */
    private static final Template2<RecipeMaterial, Boolean, Grouped, BlockRecipeFactory> BRICK_SOURCE = BlockRecipeTemplates.TEMPLATES.register(
            LibWoverRecipe.C, "recipe/brick_source", Grouped.CODEC, (m, stonecut) -> new Grouped(m, "", stonecut),
            a -> withStonecut(a, shapedRecipe(a.material(), "##", "##"), 4, 1));
    /**
     * Smelting one material gives one block in the blocks category; the stonecut flag adds a one
     * to one stonecutter recipe.
     */
    private static final Template2<RecipeMaterial, Boolean, Grouped, BlockRecipeFactory> CRACKED_SOURCE = BlockRecipeTemplates.TEMPLATES.register(
            LibWoverRecipe.C, "recipe/cracked_source", Grouped.CODEC, (m, stonecut) -> new Grouped(m, "", stonecut),
            a -> withStonecut(a, RecipeBuilder.smelting("blocks", a.material()), 1, 1));
    /**
     * The material and one vine, shapeless, give one.
     */
    private static final Template1<RecipeMaterial, One, BlockRecipeFactory> MOSSY_SOURCE = one("mossy_source",
            m -> recipe(RecipeBuilder.shapeless("building").requires(m).requires(RecipeMaterial.of(Items.VINE)), 1));
    /**
     * A single stonecutter recipe giving one, with no category written.
     */
    private static final Template1<RecipeMaterial, One, BlockRecipeFactory> STONE_CUT_SOURCE = one("stone_cut_source",
            m -> recipe(RecipeBuilder.stonecutting(m), 1));
    /**
     * A two by two of the material gives three; BARK builds the same recipe under its own template
     * name.
     */
    private static final Template1<RecipeMaterial, One, BlockRecipeFactory> LOG = one("log",
            m -> shaped(m, 3, "##", "##"));
    /**
     * Two of the first material stacked in a column give one.
     */
    private static final Template2<RecipeMaterial, RecipeMaterial, Two, BlockRecipeFactory> PILLAR = two("pillar",
            a -> RecipeBuilder.shaped("building").pattern("#", "#").define('#', a.first()), 1);
    private static final Template1<RecipeMaterial, One, BlockRecipeFactory> BARK = one("bark",
            m -> shaped(m, 3, "##", "##"));
    /**
     * Takes the material, the group and the stonecut flag. The staircase shape gives four in the
     * group, and with stonecut set the stonecutter gives one from one.
     */
    private static final Template3<RecipeMaterial, String, Boolean, Grouped, BlockRecipeFactory> STAIRS = grouped("stairs",
            a -> withStonecut(a, shapedRecipe(a.material(), "#  ", "## ", "###").group(a.group()), 4, 1));
    /**
     * A row of three gives six in the group, and with stonecut set the stonecutter gives two from
     * one.
     */
    private static final Template3<RecipeMaterial, String, Boolean, Grouped, BlockRecipeFactory> SLAB = grouped("slab",
            a -> withStonecut(a, shapedRecipe(a.material(), "###").group(a.group()), 6, 2));
    /**
     * Two rows of three give six.
     */
    private static final Template1<RecipeMaterial, One, BlockRecipeFactory> WALL = one("wall",
            m -> shaped(m, 6, "###", "###"));
    /**
     * Four of the first material in the outer columns with two of the second between them give
     * six.
     */
    private static final Template2<RecipeMaterial, RecipeMaterial, Two, BlockRecipeFactory> WOOD_WALL = two("wood_wall",
            a -> RecipeBuilder.shaped("decorations").pattern("#F#", "#F#").define('#', a.first()).define('F', a.second()), 6);
    /**
     * Four of the material with two sticks in the middle column give three.
     */
    private static final Template1<RecipeMaterial, One, BlockRecipeFactory> FENCE = one("fence",
            m -> recipe(RecipeBuilder.shaped("decorations").pattern("W#W", "W#W").define('W', m).define('#', STICK), 3));
    /**
     * Four sticks on the outside with the material in the middle column give one gate, in the
     * redstone category.
     */
    private static final Template1<RecipeMaterial, One, BlockRecipeFactory> GATE = one("gate",
            m -> recipe(RecipeBuilder.shaped("redstone").pattern("#W#", "#W#").define('W', m).define('#', STICK), 1));
    /**
     * Two columns of three give three.
     */
    private static final Template1<RecipeMaterial, One, BlockRecipeFactory> DOOR = one("door",
            m -> shaped(m, 3, "##", "##", "##"));
    /**
     * Like the button, it takes a group with stonecut fixed to false; two rows of three give two.
     */
    private static final Template2<RecipeMaterial, String, Grouped, BlockRecipeFactory> TRAPDOOR = BlockRecipeTemplates.TEMPLATES.register(
            LibWoverRecipe.C, "recipe/trapdoor", Grouped.CODEC, (m, group) -> new Grouped(m, group, false),
            a -> recipe(shapedRecipe(a.material(), "###", "###").group(a.group()), 2));
    /**
     * Six of the material give sixteen.
     */
    private static final Template1<RecipeMaterial, One, BlockRecipeFactory> BARS = one("bars",
            m -> shaped(m, 16, "###", "###"));
    /**
     * The first material sits between two of the second in a column, giving one.
     */
    private static final Template2<RecipeMaterial, RecipeMaterial, Two, BlockRecipeFactory> CHAIN = two("chain",
            a -> RecipeBuilder.shaped("decorations").pattern("N", "I", "N").define('I', a.first()).define('N', a.second()), 1);
    /**
     * Six sticks around one of the material in the centre give three ladders.
     */
    private static final Template1<RecipeMaterial, One, BlockRecipeFactory> LADDER = one("ladder",
            m -> recipe(RecipeBuilder.shaped("decorations").pattern("# #", "#X#", "# #").define('#', STICK).define('X', m), 3));

    /**
     * Each public method passes its arguments in order to the template's from and wraps the result
     * with BlockRecipeTemplates.of.
     */
    public static BlockRecipeFactory chest(RecipeMaterial base) {
        return BlockRecipeTemplates.of(CHEST.from(base));
    }

    public static BlockRecipeFactory barrel(RecipeMaterial base, RecipeMaterial slab) {
        return BlockRecipeTemplates.of(BARREL.from(base, slab));
    }

    public static BlockRecipeFactory shelf(RecipeMaterial strippedLog) {
        return BlockRecipeTemplates.of(SHELF.from(strippedLog));
    }

    public static BlockRecipeFactory chiseledBookshelf(RecipeMaterial base, RecipeMaterial slab) {
        return BlockRecipeTemplates.of(CHISELED_BOOKSHELF.from(base, slab));
    }

    public static BlockRecipeFactory bookshelf(RecipeMaterial base) {
        return BlockRecipeTemplates.of(BOOKSHELF.from(base));
    }

    public static BlockRecipeFactory craftingTable(RecipeMaterial base) {
        return BlockRecipeTemplates.of(CRAFTING_TABLE.from(base));
    }

    public static BlockRecipeFactory composter(RecipeMaterial slab) {
        return BlockRecipeTemplates.of(COMPOSTER.from(slab));
    }

    public static BlockRecipeFactory sign(RecipeMaterial base) {
        return BlockRecipeTemplates.of(SIGN.from(base));
    }

    public static BlockRecipeFactory hangingSign(RecipeMaterial log) {
        return BlockRecipeTemplates.of(HANGING_SIGN.from(log));
    }

    public static BlockRecipeFactory button(RecipeMaterial base, String group) {
        return BlockRecipeTemplates.of(BUTTON.from(base, group));
    }

    public static BlockRecipeFactory pressurePlate(RecipeMaterial base) {
        return BlockRecipeTemplates.of(PRESSURE_PLATE.from(base));
    }

    public static BlockRecipeFactory planks(RecipeMaterial logs) {
        return BlockRecipeTemplates.of(PLANKS.from(logs));
    }

    public static BlockRecipeFactory brickSource(RecipeMaterial source, boolean stonecut) {
        return BlockRecipeTemplates.of(BRICK_SOURCE.from(source, stonecut));
    }

    public static BlockRecipeFactory crackedSource(RecipeMaterial source, boolean stonecut) {
        return BlockRecipeTemplates.of(CRACKED_SOURCE.from(source, stonecut));
    }

    public static BlockRecipeFactory mossySource(RecipeMaterial source) {
        return BlockRecipeTemplates.of(MOSSY_SOURCE.from(source));
    }

    public static BlockRecipeFactory stoneCutSource(RecipeMaterial source) {
        return BlockRecipeTemplates.of(STONE_CUT_SOURCE.from(source));
    }

    public static BlockRecipeFactory log(RecipeMaterial bark) {
        return BlockRecipeTemplates.of(LOG.from(bark));
    }

    /**
     * The slab is the first material, so it alone fills the two-high column.
     */
    public static BlockRecipeFactory pillar(RecipeMaterial slab, RecipeMaterial base) {
        return BlockRecipeTemplates.of(PILLAR.from(slab, base));
    }

    public static BlockRecipeFactory bark(RecipeMaterial log) {
        return BlockRecipeTemplates.of(BARK.from(log));
    }

    /**
     * With stonecut true, two recipes are written: the crafted one giving four under the block's
     * id, and a stonecutter one giving one under that id with _from_stonecutting.
     */
    public static BlockRecipeFactory stairs(RecipeMaterial base, String group, boolean stonecut) {
        return BlockRecipeTemplates.of(STAIRS.from(base, group, stonecut));
    }

    public static BlockRecipeFactory slab(RecipeMaterial base, String group, boolean stonecut) {
        return BlockRecipeTemplates.of(SLAB.from(base, group, stonecut));
    }

    public static BlockRecipeFactory wall(RecipeMaterial base) {
        return BlockRecipeTemplates.of(WALL.from(base));
    }

    public static BlockRecipeFactory woodWall(RecipeMaterial base, RecipeMaterial fence) {
        return BlockRecipeTemplates.of(WOOD_WALL.from(base, fence));
    }

    public static BlockRecipeFactory fence(RecipeMaterial base) {
        return BlockRecipeTemplates.of(FENCE.from(base));
    }

    public static BlockRecipeFactory gate(RecipeMaterial base) {
        return BlockRecipeTemplates.of(GATE.from(base));
    }

    public static BlockRecipeFactory door(RecipeMaterial base) {
        return BlockRecipeTemplates.of(DOOR.from(base));
    }

    public static BlockRecipeFactory trapdoor(RecipeMaterial base, String group) {
        return BlockRecipeTemplates.of(TRAPDOOR.from(base, group));
    }

    public static BlockRecipeFactory bars(RecipeMaterial ingot) {
        return BlockRecipeTemplates.of(BARS.from(ingot));
    }

    /**
     * The ingot takes the centre of the column and the nugget the top and bottom.
     */
    public static BlockRecipeFactory chain(RecipeMaterial ingot, RecipeMaterial nugget) {
        return BlockRecipeTemplates.of(CHAIN.from(ingot, nugget));
    }

    public static BlockRecipeFactory ladder(RecipeMaterial base) {
        return BlockRecipeTemplates.of(LADDER.from(base));
    }

    /** A boat of the planks. */
    public static ItemRecipeFactory boat(RecipeMaterial planks) {
        // Saved under the item's id: five of the planks in a U give one boat.
        return (id, item, context) -> context.recipe(id.identifier(),
                RecipeBuilder.shaped("transportation").pattern("# #", "###").define('#', planks).build(item, 1));
    }

    /** A boat with a chest. */
    public static ItemRecipeFactory chestBoat(RecipeMaterial boat, RecipeMaterial chest) {
        // Shapeless, with the chest and the boat, giving one.
        return (id, item, context) -> context.recipe(id.identifier(),
                RecipeBuilder.shapeless("transportation").requires(chest).requires(boat).build(item, 1));
    }

    /**
     * Every shaped helper uses the building category and binds the material to the # symbol.
     */
    private static RecipeBuilder shapedRecipe(RecipeMaterial material, String... pattern) {
        return RecipeBuilder.shaped("building").pattern(pattern).define('#', material);
    }

    private static BlockRecipeFactory shaped(RecipeMaterial material, int count, String... pattern) {
        return recipe(shapedRecipe(material, pattern), count);
    }

    /** Saves the recipe under the block's id. */
    private static BlockRecipeFactory recipe(RecipeBuilder builder, int count) {
        // The same builder is reused each time the factory runs, and build does not change it, so
        // each run writes the same JSON with the block as result. For example, a builder given
        // count 6 always writes count 6.
        return (blockId, block, context) -> context.recipe(blockId.identifier(), builder.build(block, count));
    }

    /** The recipe giving {@code count}, and the stonecutter recipe giving {@code stonecutCount} when the args ask for one. */
    private static BlockRecipeFactory withStonecut(Grouped args, RecipeBuilder crafting, int count, int stonecutCount) {
        // The crafting recipe is always saved. For example, for block mod:stone_slab with stonecut
        // set, the recipes go to mod:stone_slab and mod:stone_slab_from_stonecutting, so the two
        // ids never collide.
        return (blockId, block, context) -> {
            context.recipe(blockId.identifier(), crafting.build(block, count));
            if (args.stonecut()) {
                JsonObject cut = RecipeBuilder.stonecutting(args.material()).build(block, stonecutCount);
                context.recipe(blockId.identifier().withSuffix("_from_stonecutting"), cut);
            }
        };
    }

    /**
     * One::new builds the arguments from one material, and the build function receives only that
     * material.
     */
    private static Template1<RecipeMaterial, One, BlockRecipeFactory> one(String path, Function<RecipeMaterial, BlockRecipeFactory> build) {
        return BlockRecipeTemplates.TEMPLATES.register(LibWoverRecipe.C, "recipe/" + path, One.CODEC, One::new,
                a -> build.apply(a.material()));
    }

    /**
     * The build function returns a builder, which recipe turns into a factory with the given count
     * under the block's id.
     */
    private static Template2<RecipeMaterial, RecipeMaterial, Two, BlockRecipeFactory> two(String path, Function<Two, RecipeBuilder> build, int count) {
        return BlockRecipeTemplates.TEMPLATES.register(LibWoverRecipe.C, "recipe/" + path, Two.CODEC, Two::new,
                a -> recipe(build.apply(a), count));
    }

    /**
     * The build function receives the whole Grouped record, so it can read both the group and the
     * stonecut flag.
     */
    private static Template3<RecipeMaterial, String, Boolean, Grouped, BlockRecipeFactory> grouped(String path, Function<Grouped, BlockRecipeFactory> build) {
        return BlockRecipeTemplates.TEMPLATES.register(LibWoverRecipe.C, "recipe/" + path, Grouped.CODEC, Grouped::new, build);
    }
}
