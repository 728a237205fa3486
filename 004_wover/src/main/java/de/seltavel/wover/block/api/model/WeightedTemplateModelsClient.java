/*
 * Turns weighted template records into block model factories that, when run with a block and a
 * model generator, write the block state, any needed child models and the item model. Each
 * record-specific factory looks up its property names on the block at run time, converts each
 * case's named values with ModelArgs, then hands off to simple, booleanDispatch or one of the
 * three propertyDispatch overloads. Every run creates a fresh ChildModels, so child model
 * numbering and deduplication are scoped to that one block. Each layer list becomes a
 * MultiVariant, which is attached per property value before acceptBlockState and then applyItem
 * are called.
 */
package de.seltavel.wover.block.api.model;

import com.google.gson.JsonObject;
import com.mojang.math.Quadrant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.data.models.BlockModelGenerators;
import net.minecraft.client.data.models.MultiVariant;
import net.minecraft.client.data.models.blockstates.MultiVariantGenerator;
import net.minecraft.client.data.models.blockstates.PropertyDispatch;
import net.minecraft.client.data.models.model.ModelInstance;
import net.minecraft.client.data.models.model.TextureMapping;
import net.minecraft.client.renderer.block.dispatch.Variant;
import net.minecraft.resources.Identifier;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Client half of {@link WeightedTemplateModels}: emits the variants,
 * per-property {@link PropertyDispatch}es and item models of a weighted block
 * described by the {@link BlockModelShapes} template records.
 *
 * <p>Each layer becomes an ordinary {@link Variant}; the layer weights are the
 * weights of those variants inside the {@link MultiVariant} list.
 */
@Environment(EnvType.CLIENT)
final class WeightedTemplateModelsClient {
    /**
     * Only static factories are offered, so instances are never created.
     */
    private WeightedTemplateModelsClient() {}

    // ---- record -> client-generator factories ----
    static BlockModelFactory simpleFrom(BlockModelShapes.WeightedTemplateSimple m) {
        // No property lookup is needed here, so the record's layers and item go straight to
        // simple.
        return simple(m.variants(), m.item());
    }

    static BlockModelFactory booleanDispatchFrom(BlockModelShapes.WeightedTemplateBooleanDispatch m) {
        // Only the property name is captured, because the block whose property it names is known
        // only when the factory runs.
        String p = m.property();
        return (k, b, g) -> {
            // The cast assumes the named property is boolean; any other property type throws
            // ClassCastException when the factory runs.
            BooleanProperty prop = (BooleanProperty) ModelArgs.property(b, p);
            booleanDispatch(prop, m.whenFalse(), m.whenTrue(), m.item()).provideBlockModels(k, b, g);
        };
    }

    /**
     * Raw Property is used because the property's value type is known only at run time from the
     * block, so the cases can't be typed statically; the suppressions cover the raw calls below.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static BlockModelFactory propertyDispatch1From(BlockModelShapes.WeightedTemplateProperty1Dispatch m) {
        String p = m.property();
        List<ModelArgs.Case1<WeightedTemplateModels.Layer>> named = m.cases();
        return (k, b, g) -> {
            Property prop = ModelArgs.property(b, p);
            List<WeightedTemplateModels.Case> cases = new ArrayList<>();
            // Each case's value is converted into the property's own value type, keeping the
            // record's case order, which later sets the select order and the child model
            // numbering.
            for (var c : named) cases.add(new WeightedTemplateModels.Case(ModelArgs.value(prop, c.value()), c.variants()));
            propertyDispatch(prop, cases, m.item()).provideBlockModels(k, b, g);
        };
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static BlockModelFactory propertyDispatch2From(BlockModelShapes.WeightedTemplateProperty2Dispatch m) {
        String pa = m.property1(), pb = m.property2();
        List<ModelArgs.Case2<WeightedTemplateModels.Layer>> named = m.cases();
        return (k, b, g) -> {
            Property x = ModelArgs.property(b, pa);
            Property y = ModelArgs.property(b, pb);
            List<WeightedTemplateModels.Case2> cases = new ArrayList<>();
            // The same per-case conversion as the one-property form, with each value converted
            // against its own property.
            for (var c : named)
                cases.add(new WeightedTemplateModels.Case2(
                        ModelArgs.value(x, c.value1()), ModelArgs.value(y, c.value2()), c.variants()));
            // The overload taking two properties is chosen by argument count.
            propertyDispatch(x, y, cases, m.item()).provideBlockModels(k, b, g);
        };
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static BlockModelFactory propertyDispatch3From(BlockModelShapes.WeightedTemplateProperty3Dispatch m) {
        String pa = m.property1(), pb = m.property2(), pc = m.property3();
        List<ModelArgs.Case3<WeightedTemplateModels.Layer>> named = m.cases();
        return (k, b, g) -> {
            Property x = ModelArgs.property(b, pa);
            Property y = ModelArgs.property(b, pb);
            Property z = ModelArgs.property(b, pc);
            List<WeightedTemplateModels.Case3> cases = new ArrayList<>();
            for (var c : named)
                cases.add(new WeightedTemplateModels.Case3(
                        ModelArgs.value(x, c.value1()), ModelArgs.value(y, c.value2()), ModelArgs.value(z, c.value3()),
                        c.variants()));
            // The overload taking three properties is chosen by argument count.
            propertyDispatch(x, y, z, cases, m.item()).provideBlockModels(k, b, g);
        };
    }

    // ---- per-block child-model resolver ----
    /**
     * Emits (at most once per {parent,textures}) the standalone {@code _tN} child
     * models a block's layers reference. Layers that carry an {@code explicitModel}
     * reference that model directly and get no child model. Identical
     * {parent,textures} are consolidated so one model serves several layers.
     */
    private static final class ChildModels {
        private final Block block;
        private final WoverBlockModelGenerators generator;
        private final Identifier blockModel;
        /**
         * Maps a parent-plus-textures key to the child model id already emitted for it, so a
         * repeat layer reuses that id.
         */
        private final Map<String, Identifier> cache = new HashMap<>();
        /**
         * Advances only when a new child model is emitted, so cache hits never leave gaps in the
         * numbering.
         */
        private int counter = 0;

        ChildModels(Block block, WoverBlockModelGenerators generator) {
            this.block = block;
            this.generator = generator;
            // The block's default texture identifier is the base that every child model id is
            // derived from with a suffix.
            this.blockModel = TextureMapping.getBlockTexture(block).sprite();
        }

        /**
         * For example, three layers where the first two share a parent and textures and the third
         * differs resolve to _t0, _t0 and _t1, with only two models written.
         */
        Identifier resolve(WeightedTemplateModels.Layer layer) {
            if (layer.explicitModel() != null) return layer.explicitModel();
            String key = key(layer.parent(), layer.textures());
            Identifier cached = cache.get(key);
            if (cached != null) return cached;
            // The id is taken before the counter increments, so the first new model gets _t0.
            Identifier id = blockModel.withSuffix("_t" + counter++);
            emit(id, layer.parent(), layer.textures());
            cache.put(key, id);
            return id;
        }

        private void emit(Identifier id, Identifier parent, Map<String, Identifier> textures) {
            JsonObject json = new JsonObject();
            json.addProperty("parent", parent.toString());
            JsonObject tex = new JsonObject();
            // Copying into a TreeMap sorts the texture keys, so the written JSON is the same
            // whatever order the input map iterates in.
            for (var e : new TreeMap<>(textures).entrySet()) tex.addProperty(e.getKey(), e.getValue().toString());
            json.add("textures", tex);
            // The JSON is built once and the ModelInstance lambda just returns that object.
            ModelInstance m = () -> json;
            generator.modelOutput().accept(id, m);
        }

        private static String key(Identifier parent, Map<String, Identifier> textures) {
            var sb = new StringBuilder(parent.toString()).append('|');
            // Sorting makes equal texture maps give equal keys regardless of their order; the
            // separators keep parent, name and value apart.
            for (var e : new TreeMap<>(textures).entrySet()) sb.append(e.getKey()).append('=').append(e.getValue()).append(';');
            return sb.toString();
        }
    }

    // ---- layers -> vanilla Variants ----
    private static Quadrant quadrant(int degrees) {
        // Normalises any int into 0 to 359 before matching: -90 gives -90 % 360 = -90, plus 360 =
        // 270, giving R270; 450 gives 90, giving R90. Values that are not a multiple of 90 fall to
        // R0.
        return switch (((degrees % 360) + 360) % 360) {
            case 90 -> Quadrant.R90;
            case 180 -> Quadrant.R180;
            case 270 -> Quadrant.R270;
            default -> Quadrant.R0;
        };
    }

    private static Variant variant(Identifier model, WeightedTemplateModels.Layer layer) {
        Variant v = new Variant(model);
        // A zero rotation or a false uvlock leaves the Variant's defaults untouched, while a
        // nonzero value that is not a multiple of 90 is still set, as R0.
        if (layer.xRot() != 0) v = v.withXRot(quadrant(layer.xRot()));
        if (layer.yRot() != 0) v = v.withYRot(quadrant(layer.yRot()));
        if (layer.uvlock()) v = v.withUvLock(true);
        return v;
    }

    private static MultiVariant variants(ChildModels models, List<WeightedTemplateModels.Layer> layers) {
        // A single layer with weight 1, no rotation and no uvlock becomes a plain variant.
        if (layers.size() == 1
                && layers.get(0).weight() == 1
                && layers.get(0).xRot() == 0 && layers.get(0).yRot() == 0
                && !layers.get(0).uvlock()) {
            // Resolving through ChildModels still emits the layer's child model when it has no
            // explicit model; an empty layer list skips this branch and builds an empty weighted
            // list.
            return BlockModelGenerators.plainVariant(models.resolve(layers.get(0)));
        }

        // Otherwise every layer is added to a weighted list of variants.
        WeightedList.Builder<Variant> weighted = WeightedList.builder();
        for (var layer : layers) {
            // Layers resolve in list order, so child model numbers follow the order in which each
            // distinct parent and textures pair first appears.
            weighted.add(variant(models.resolve(layer), layer), layer.weight());
        }
        return new MultiVariant(weighted.build());
    }

    private static void applyItem(Block block, WoverBlockModelGenerators generator, WeightedTemplateModels.Item item) {
        // Blocks without an item form get no item model.
        if (block.asItem() == Items.AIR) return;
        // Kinds other than the three handled here write no item model.
        switch (item.kind) {
            case FLAT -> generator.createFlatItem(block, item.ref);
            case DELEGATE_BLOCK -> generator.delegateItemModel(block);
            case DELEGATE_MODEL -> generator.delegateItemModel(block, item.ref);
            default -> {}
        }
    }

    static BlockModelFactory simple(List<WeightedTemplateModels.Layer> variants, WeightedTemplateModels.Item item) {
        return (k, b, g) -> {
            // The ChildModels is created inside the lambda, so a factory reused for several blocks
            // starts each block with an empty cache and a counter at zero.
            ChildModels models = new ChildModels(b, g);
            MultiVariant mv = variants(models, variants);
            g.acceptBlockState(BlockModelGenerators.createSimpleBlock(b, mv));
            applyItem(b, g, item);
        };
    }

    static BlockModelFactory booleanDispatch(BooleanProperty property,
                                             List<WeightedTemplateModels.Layer> whenFalse,
                                             List<WeightedTemplateModels.Layer> whenTrue,
                                             WeightedTemplateModels.Item item) {
        return (k, b, g) -> {
            ChildModels models = new ChildModels(b, g);
            // The false list resolves before the true list, so a child model shared by both is
            // numbered from its place among the false layers.
            MultiVariant f = variants(models, whenFalse);
            MultiVariant t = variants(models, whenTrue);
            g.acceptBlockState(MultiVariantGenerator.dispatch(b)
                    .with(PropertyDispatch.initial(property).select(false, f).select(true, t)));
            applyItem(b, g, item);
        };
    }

    private static <T extends Comparable<T>> BlockModelFactory propertyDispatch(Property<T> property,
                                             List<WeightedTemplateModels.Case<T>> cases,
                                             WeightedTemplateModels.Item item) {
        return (k, b, g) -> {
            ChildModels models = new ChildModels(b, g);
            List<MultiVariant> built = new ArrayList<>();
            // Every case is resolved up front in case order, so child numbering follows case
            // order, and built.get(i) lines up with cases.get(i).
            for (var c : cases) built.add(variants(models, c.variants()));
            PropertyDispatch.C1<MultiVariant, T> dispatch = null;
            // The first case opens the dispatch with initial and each later case chains another
            // select onto it.
            for (int i = 0; i < cases.size(); i++) {
                dispatch = dispatch == null
                        ? PropertyDispatch.initial(property).select(cases.get(i).value(), built.get(i))
                        : dispatch.select(cases.get(i).value(), built.get(i));
            }
            g.acceptBlockState(MultiVariantGenerator.dispatch(b).with(dispatch));
            applyItem(b, g, item);
        };
    }

    private static <T1 extends Comparable<T1>, T2 extends Comparable<T2>> BlockModelFactory propertyDispatch(Property<T1> property1, Property<T2> property2,
                                              List<WeightedTemplateModels.Case2<T1, T2>> cases,
                                              WeightedTemplateModels.Item item) {
        return (k, b, g) -> {
            ChildModels models = new ChildModels(b, g);
            List<MultiVariant> built = new ArrayList<>();
            // Case lists are resolved in case order before the dispatch is built, exactly as in
            // the one-property form.
            for (var c : cases) built.add(variants(models, c.variants()));
            PropertyDispatch.C2<MultiVariant, T1, T2> dispatch = null;
            for (int i = 0; i < cases.size(); i++) {
                WeightedTemplateModels.Case2<T1, T2> c = cases.get(i);
                // The first case opens the dispatch with initial and each later case chains
                // another select onto it.
                dispatch = dispatch == null
                        ? PropertyDispatch.initial(property1, property2).select(c.value1(), c.value2(), built.get(i))
                        : dispatch.select(c.value1(), c.value2(), built.get(i));
            }
            g.acceptBlockState(MultiVariantGenerator.dispatch(b).with(dispatch));
            applyItem(b, g, item);
        };
    }

    private static <T1 extends Comparable<T1>, T2 extends Comparable<T2>, T3 extends Comparable<T3>> BlockModelFactory propertyDispatch(Property<T1> property1, Property<T2> property2,
                                              Property<T3> property3,
                                              List<WeightedTemplateModels.Case3<T1, T2, T3>> cases,
                                              WeightedTemplateModels.Item item) {
        return (k, b, g) -> {
            ChildModels models = new ChildModels(b, g);
            List<MultiVariant> built = new ArrayList<>();
            // Case lists are resolved in case order before the dispatch is built, exactly as in
            // the one-property form.
            for (var c : cases) built.add(variants(models, c.variants()));
            PropertyDispatch.C3<MultiVariant, T1, T2, T3> dispatch = null;
            for (int i = 0; i < cases.size(); i++) {
                WeightedTemplateModels.Case3<T1, T2, T3> c = cases.get(i);
                // The first case opens the three-property dispatch with initial and each later
                // case chains another select.
                dispatch = dispatch == null
                        ? PropertyDispatch.initial(property1, property2, property3)
                        .select(c.value1(), c.value2(), c.value3(), built.get(i))
                        : dispatch.select(c.value1(), c.value2(), c.value3(), built.get(i));
            }
            g.acceptBlockState(MultiVariantGenerator.dispatch(b).with(dispatch));
            // The item model is written after the block state, using the same block and generator.
            applyItem(b, g, item);
        };
    }
}
