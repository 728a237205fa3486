package de.seltavel.wover.block.api.model;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

import de.seltavel.wover.core.api.template.Template;
import de.seltavel.wover.core.api.template.TemplateCall;
import de.seltavel.wover.core.api.template.Templates;

import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * A block model, composed from a {@link Template}: a library {@link Shape} or any other registered
 * template. Wraps a {@link TemplateCall} (template + typed args) decoded against the
 * {@link #TEMPLATES registry}. A call of a non-library template is built into a supplier; the call's
 * args can be read via {@link #args}.
 */
public final class BlockModel {
    /** Every library shape a {@link BlockModel} can hold; a {@link #CODEC}-decoded instance maps back to its entry. */
    public enum Shape {
        /**
         * Each constant takes its id from its template, so a shape's id is its template's id.
         */
        BARK(BlockModelShapes.BARK), BARREL(BlockModelShapes.BARREL),
        BOOKSHELF(BlockModelShapes.BOOKSHELF), SHELF(BlockModelShapes.SHELF), CHISELED_BOOKSHELF(BlockModelShapes.CHISELED_BOOKSHELF),
        PILLAR(BlockModelShapes.PILLAR), BUTTON(BlockModelShapes.BUTTON),
        CHEST(BlockModelShapes.CHEST), LOG(BlockModelShapes.LOG), CRAFTING_TABLE(BlockModelShapes.CRAFTING_TABLE),
        SLAB(BlockModelShapes.SLAB), PLANKS(BlockModelShapes.PLANKS), COMPOSTER(BlockModelShapes.COMPOSTER),
        DOOR(BlockModelShapes.DOOR), FENCE(BlockModelShapes.FENCE), GATE(BlockModelShapes.GATE), HANGING_SIGN(BlockModelShapes.HANGING_SIGN),
        SIGN(BlockModelShapes.SIGN), LADDER(BlockModelShapes.LADDER), PRESSURE_PLATE(BlockModelShapes.PRESSURE_PLATE), CHAIN(BlockModelShapes.CHAIN), BARS(BlockModelShapes.BARS),
        STAIRS(BlockModelShapes.STAIRS), TRAPDOOR(BlockModelShapes.TRAPDOOR), ORIENTABLE_TRAPDOOR(BlockModelShapes.ORIENTABLE_TRAPDOOR),
        WALL(BlockModelShapes.WALL), CUBE(BlockModelShapes.CUBE), CUBE_WITH_FLAT_ITEM(BlockModelShapes.CUBE_WITH_FLAT_ITEM),
        CROSS_PLANT(BlockModelShapes.CROSS_PLANT), EXTERNAL_MODEL(BlockModelShapes.EXTERNAL_MODEL),
        EXTERNAL_MODEL_DELEGATED_ITEM(BlockModelShapes.EXTERNAL_MODEL_DELEGATED_ITEM),
        EXTERNAL_MODEL_DELEGATED_ITEM_LOCATION(BlockModelShapes.EXTERNAL_MODEL_DELEGATED_ITEM_LOCATION),
        EXTERNAL_MODEL_FLAT_ITEM(BlockModelShapes.EXTERNAL_MODEL_FLAT_ITEM), RANDOM_Y_ROTATION(BlockModelShapes.RANDOM_Y_ROTATION),
        WEIGHTED_CROSS_SIMPLE(BlockModelShapes.WEIGHTED_CROSS_SIMPLE), WEIGHTED_CROSS_BOOLEAN_DISPATCH(BlockModelShapes.WEIGHTED_CROSS_BOOLEAN_DISPATCH),
        WEIGHTED_CROSS_PROPERTY_DISPATCH(BlockModelShapes.WEIGHTED_CROSS_PROPERTY_DISPATCH),
        WEIGHTED_CROSS_PROPERTY2_DISPATCH(BlockModelShapes.WEIGHTED_CROSS_PROPERTY2_DISPATCH),
        WEIGHTED_TEMPLATE_SIMPLE(BlockModelShapes.WEIGHTED_TEMPLATE_SIMPLE),
        WEIGHTED_TEMPLATE_BOOLEAN_DISPATCH(BlockModelShapes.WEIGHTED_TEMPLATE_BOOLEAN_DISPATCH),
        WEIGHTED_TEMPLATE_PROPERTY_DISPATCH(BlockModelShapes.WEIGHTED_TEMPLATE_PROPERTY_DISPATCH),
        WEIGHTED_TEMPLATE_PROPERTY2_DISPATCH(BlockModelShapes.WEIGHTED_TEMPLATE_PROPERTY2_DISPATCH),
        WEIGHTED_TEMPLATE_PROPERTY3_DISPATCH(BlockModelShapes.WEIGHTED_TEMPLATE_PROPERTY3_DISPATCH),
        WEIGHTED_PILLAR_LOG(BlockModelShapes.WEIGHTED_PILLAR_LOG), WEIGHTED_PILLAR_BARK(BlockModelShapes.WEIGHTED_PILLAR_BARK),
        TRIPLE_SHAPE_PILLAR_LOG(BlockModelShapes.TRIPLE_SHAPE_PILLAR_LOG), TRIPLE_SHAPE_PILLAR_BARK(BlockModelShapes.TRIPLE_SHAPE_PILLAR_BARK),
        NO_AMBIENT_OCCLUSION_CUBE(BlockModelShapes.NO_AMBIENT_OCCLUSION_CUBE),
        SAPLING(BlockModelShapes.SAPLING), FACING(BlockModelShapes.FACING);

        /** This shape's wire id — its {@link Template#id}; a registry call decodes back to this shape. */
        public final Identifier id;
        private final Template<?, Supplier<?>> template;

        Shape(Template<?, Supplier<?>> template) {
            this.template = template;
            this.id = template.id;
        }

        /** This shape's template, to pair with an instance's matching {@code args}. */
        public Template<?, Supplier<?>> template() {
            return template;
        }
    }

    /** The {@link BlockModel} template registry: a library {@link Shape} or a project template, by id. */
    public static final Templates<Supplier<?>> TEMPLATES = BuiltInModelTemplates.REGISTRY;

    /** Encodes a model as its registry call {@code {template, args}}; decodes any registered template. */
    public static final MapCodec<BlockModel> CODEC = BlockModel.TEMPLATES.codec()
            .flatXmap(c -> DataResult.success(new BlockModel(c)), m -> DataResult.<TemplateCall<?, Supplier<?>>>success(m.call));

    /** The composed call: a library shape, or any other template that yields a {@link Supplier}, with its typed args. */
    private final TemplateCall<?, Supplier<?>> call;
    @Nullable
    private final Shape shape;
    /** The built supplier (non-library templates only). */
    @Nullable
    private final Supplier<?> factory;

    static {
        // make sure the library shapes are initialized
        Shape.values();
    }

    /**
     * shape is found by template identity (==), not equality. The loop does not stop early, so if
     * two constants share a template, the later one wins.
     */
    private BlockModel(TemplateCall<?, Supplier<?>> call) {
        this.call = call;
        Shape s = null;
        for (Shape candidate : Shape.values()) if (candidate.template() == call.template()) s = candidate;
        this.shape = s;
        // Only non-library calls are built, and this happens eagerly. Any exception from build
        // escapes from of, builtIn or CODEC decoding.
        this.factory = (s == null) ? call.build() : null;
    }

    /** Wraps any composed {@link TemplateCall} — a library {@link Shape} or a project template. */
    public static BlockModel of(TemplateCall<?, Supplier<?>> call) {
        return new BlockModel(call);
    }

    /** A library-{@link Shape} model. */
    static BlockModel builtIn(TemplateCall<?, Supplier<?>> call) {
        // This is the same as of; it does not check that the call's template belongs to a library
        // shape.
        return new BlockModel(call);
    }

    /** The composed call. */
    public TemplateCall<?, Supplier<?>> call() {
        return call;
    }

    /** The library shape, or {@code null} for a project-template call. */
    @Nullable
    public Shape shape() {
        return shape;
    }

    /**
     * The call's args for a known {@code template}.
     */
    public <A> A args(Template<A, Supplier<?>> template) {
        return call.argsOf(template);
    }

    /** The built supplier's instance. Non-library-template models only. */
    public Object factory() {
        // Library-shape models have no factory. Each call runs the supplier again rather than
        // caching its result.
        if (factory == null) throw new IllegalStateException("A built-in shape has no supplier: " + shape);
        return factory.get();
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashing use only call, since shape and factory are derived from it. Models
        // with equal calls are equal even though their factories were built separately.
        return o instanceof BlockModel other && call.equals(other.call);
    }

    @Override
    public int hashCode() {
        return call.hashCode();
    }

    @Override
    public String toString() {
        return "BlockModel" + call;
    }
}
