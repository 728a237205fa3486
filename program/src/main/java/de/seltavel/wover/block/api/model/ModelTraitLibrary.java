/*
 * Builds the BlockModel and ItemModel values for the library's shapes through static factories.
 * Most block factories pass their arguments to a BlockModelShapes entry and wrap the result with
 * BlockModel.builtIn. Three factories (potted plant, potted plant with a model, one model per
 * property value) instead fill templates that this class registers in BlockModel.TEMPLATES, each
 * with its own record and MapCodec, and wrap the result with BlockModel.of. The item factories
 * call ItemModel.builtIn with a shape and null.
 */
package de.seltavel.wover.block.api.model;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.core.api.codec.WoverCodecs;
import de.seltavel.wover.core.api.template.Template1;
import de.seltavel.wover.core.api.template.Template2;
import de.seltavel.wover.core.api.template.Template3;
import de.seltavel.wover.entrypoint.LibWoverBlock;
import de.seltavel.wover.item.api.model.ItemModel;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/**
 * The models of the library shapes, one factory per {@link BlockModel.Shape}, and of the item shapes of
 * {@link ItemModel}.
 */
public final class ModelTraitLibrary {
    /**
     * Only static members are used, so the class is never instantiated.
     */
    private ModelTraitLibrary() {
    }

    /**
     * StateModel.CODEC is raw, so assigning it here is an unchecked conversion, and that warning
     * is suppressed. The typed field lets listOf() yield a list codec of StateModel. It must stay
     * above PROPERTY_MODELS: initializing that field loads PropertyModels, whose codec reads this
     * field while this class is still initializing, so it would see null if declared later.
     */
    @SuppressWarnings("unchecked")
    private static final Codec<StateModel> STATE_MODEL = StateModel.CODEC;

    /** A flower pot showing {@code content}, with the plant's texture (or the plant's own when null). */
    public record PottedPlant(Supplier<Block> content, Optional<Identifier> texture) {
        /**
         * "content" is required and decoded through WoverCodecs.BLOCK_SUPPLIER. "texture" may be
         * missing, which decodes to an empty Optional.
         */
        static final MapCodec<PottedPlant> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                WoverCodecs.BLOCK_SUPPLIER.fieldOf("content").forGetter(PottedPlant::content),
                Identifier.CODEC.optionalFieldOf("texture").forGetter(PottedPlant::texture)
        ).apply(i, PottedPlant::new));
    }

    /** A flower pot showing {@code content} through the model {@code model}. */
    public record PottedPlantModel(Supplier<Block> content, Identifier model) {
        /**
         * Both fields are required here, unlike the optional texture of PottedPlant.
         */
        static final MapCodec<PottedPlantModel> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                WoverCodecs.BLOCK_SUPPLIER.fieldOf("content").forGetter(PottedPlantModel::content),
                Identifier.CODEC.fieldOf("model").forGetter(PottedPlantModel::model)
        ).apply(i, PottedPlantModel::new));
    }

    /** One model per value of an integer state property, starting at {@code first}. */
    public record PropertyModels(String property, List<StateModel> models, int first) {
        /**
         * Each element of "models" goes through StateModel.CODEC, so it may be written as a bare
         * model id or as an object with x and y. A missing "first" decodes to 0.
         */
        static final MapCodec<PropertyModels> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.fieldOf("property").forGetter(PropertyModels::property),
                STATE_MODEL.listOf().fieldOf("models").forGetter(PropertyModels::models),
                Codec.INT.optionalFieldOf("first", 0).forGetter(PropertyModels::first)
        ).apply(i, PropertyModels::new));
    }

    /**
     * Registers under LibWoverBlock.C with the given path, codec and constructor. The last
     * function maps each built record to a supplier that returns that same record.
     */
    private static final Template2<Supplier<Block>, Optional<Identifier>, PottedPlant, Supplier<?>> POTTED_PLANT =
            BlockModel.TEMPLATES.register(LibWoverBlock.C, "model/potted_plant", PottedPlant.CODEC, PottedPlant::new, a -> () -> a);
    /**
     * Same registration shape as POTTED_PLANT, with a required model id instead of an optional
     * texture.
     */
    private static final Template2<Supplier<Block>, Identifier, PottedPlantModel, Supplier<?>> POTTED_PLANT_MODEL =
            BlockModel.TEMPLATES.register(LibWoverBlock.C, "model/potted_plant_model", PottedPlantModel.CODEC, PottedPlantModel::new, a -> () -> a);
    /**
     * Three-argument template. The Integer parameter carries the int "first" field through boxing.
     */
    private static final Template3<String, List<StateModel>, Integer, PropertyModels, Supplier<?>> PROPERTY_MODELS =
            BlockModel.TEMPLATES.register(LibWoverBlock.C, "model/property_models", PropertyModels.CODEC, PropertyModels::new, a -> () -> a);

    /**
     * The factories without arguments use a shape that needs no block or texture input.
     * BlockModelShapes entries called with from() and no arguments are the built-in shapes.
     */
    public static BlockModel cube() {
        return BlockModel.builtIn(BlockModelShapes.CUBE.from());
    }

    public static BlockModel cubeWithFlatItem() {
        return BlockModel.builtIn(BlockModelShapes.CUBE_WITH_FLAT_ITEM.from());
    }

    public static BlockModel crossPlant() {
        return BlockModel.builtIn(BlockModelShapes.CROSS_PLANT.from());
    }

    public static BlockModel externalModel() {
        return BlockModel.builtIn(BlockModelShapes.EXTERNAL_MODEL.from());
    }

    public static BlockModel planks() {
        return BlockModel.builtIn(BlockModelShapes.PLANKS.from());
    }

    public static BlockModel pillar() {
        return BlockModel.builtIn(BlockModelShapes.PILLAR.from());
    }

    /**
     * List.of copies the array into an immutable list, so later writes to the array do not reach
     * the model. A null array or null element throws NullPointerException.
     */
    public static BlockModel log(boolean mirrored, String[] alternatives) {
        return BlockModel.builtIn(BlockModelShapes.LOG.from(mirrored, List.of(alternatives)));
    }

    /**
     * Same array handling as log, plus the log block passed through as a supplier.
     */
    public static BlockModel bark(Supplier<Block> log, boolean mirrored, String[] alternatives) {
        return BlockModel.builtIn(BlockModelShapes.BARK.from(log, mirrored, List.of(alternatives)));
    }

    public static BlockModel barrel() {
        return BlockModel.builtIn(BlockModelShapes.BARREL.from());
    }

    public static BlockModel chiseledBookshelf() {
        return BlockModel.builtIn(BlockModelShapes.CHISELED_BOOKSHELF.from());
    }

    public static BlockModel composter() {
        return BlockModel.builtIn(BlockModelShapes.COMPOSTER.from());
    }

    public static BlockModel door() {
        return BlockModel.builtIn(BlockModelShapes.DOOR.from());
    }

    public static BlockModel ladder() {
        return BlockModel.builtIn(BlockModelShapes.LADDER.from());
    }

    public static BlockModel chain() {
        return BlockModel.builtIn(BlockModelShapes.CHAIN.from());
    }

    public static BlockModel bars() {
        return BlockModel.builtIn(BlockModelShapes.BARS.from());
    }

    public static BlockModel orientableTrapdoor() {
        return BlockModel.builtIn(BlockModelShapes.ORIENTABLE_TRAPDOOR.from());
    }

    public static BlockModel facing() {
        return BlockModel.builtIn(BlockModelShapes.FACING.from());
    }

    /**
     * Shapes derived from another block take that block as a supplier and pass it on unchanged to
     * the shape.
     */
    public static BlockModel bookshelf(Supplier<Block> base) {
        return BlockModel.builtIn(BlockModelShapes.BOOKSHELF.from(base));
    }

    public static BlockModel shelf(Supplier<Block> base) {
        return BlockModel.builtIn(BlockModelShapes.SHELF.from(base));
    }

    public static BlockModel button(Supplier<Block> base) {
        return BlockModel.builtIn(BlockModelShapes.BUTTON.from(base));
    }

    public static BlockModel chest(Supplier<Block> base) {
        return BlockModel.builtIn(BlockModelShapes.CHEST.from(base));
    }

    public static BlockModel craftingTable(Supplier<Block> base) {
        return BlockModel.builtIn(BlockModelShapes.CRAFTING_TABLE.from(base));
    }

    public static BlockModel slab(Supplier<Block> base) {
        return BlockModel.builtIn(BlockModelShapes.SLAB.from(base));
    }

    public static BlockModel fence(Supplier<Block> base) {
        return BlockModel.builtIn(BlockModelShapes.FENCE.from(base));
    }

    public static BlockModel gate(Supplier<Block> base) {
        return BlockModel.builtIn(BlockModelShapes.GATE.from(base));
    }

    public static BlockModel pressurePlate(Supplier<Block> base) {
        return BlockModel.builtIn(BlockModelShapes.PRESSURE_PLATE.from(base));
    }

    public static BlockModel stairs(Supplier<Block> base) {
        return BlockModel.builtIn(BlockModelShapes.STAIRS.from(base));
    }

    public static BlockModel wall(Supplier<Block> base) {
        return BlockModel.builtIn(BlockModelShapes.WALL.from(base));
    }

    /**
     * Signs take two suppliers, the standing block and the wall block, in that order.
     */
    public static BlockModel sign(Supplier<Block> base, Supplier<Block> wall) {
        return BlockModel.builtIn(BlockModelShapes.SIGN.from(base, wall));
    }

    public static BlockModel hangingSign(Supplier<Block> base, Supplier<Block> wall) {
        return BlockModel.builtIn(BlockModelShapes.HANGING_SIGN.from(base, wall));
    }

    /**
     * A null texture becomes an empty Optional, the same value a missing "texture" field decodes
     * to, so both routes produce equal records.
     */
    public static BlockModel pottedPlant(Supplier<Block> content, @Nullable Identifier texture) {
        return BlockModel.of(POTTED_PLANT.from(content, Optional.ofNullable(texture)));
    }

    public static BlockModel pottedPlantModel(Supplier<Block> content, Identifier model) {
        return BlockModel.of(POTTED_PLANT_MODEL.from(content, model));
    }

    /**
     * List.copyOf stores an immutable snapshot, so later edits to the caller's list do not change
     * the model. It throws NullPointerException on a null list or a null element.
     */
    public static BlockModel propertyModels(String property, List<StateModel> models, int first) {
        return BlockModel.of(PROPERTY_MODELS.from(property, List.copyOf(models), first));
    }

    /**
     * ItemModel.builtIn is declared nullable, so each item factory may return null and callers
     * must check for it.
     */
    public static @Nullable ItemModel handheld() {
        return ItemModel.builtIn(ItemModel.Shape.HANDHELD, null);
    }

    public static @Nullable ItemModel spear() {
        return ItemModel.builtIn(ItemModel.Shape.SPEAR, null);
    }

    public static @Nullable ItemModel boat() {
        return ItemModel.builtIn(ItemModel.Shape.BOAT, null);
    }

    public static @Nullable ItemModel elytra() {
        return ItemModel.builtIn(ItemModel.Shape.ELYTRA, null);
    }
}
