/*
 * Declares the fluid category, a liquid material and the one liquid kind, whose fourteen input
 * keys are used in two places. The resolve step reads only the light input, together with the
 * material's sound and map colour, and writes them as block properties, a flag and a trait. The
 * block factory turns the other inputs into FluidSettings, then builds a new WoverFluid and wraps
 * it in a WoverLiquidBlock. The texture and works_like inputs share a sentinel id that means "not
 * stated", and it becomes an empty Optional before it reaches FluidSettings.
 */
package de.seltavel.wover.block.api.classify;

import com.mojang.serialization.Codec;

import de.seltavel.wover.block.api.fluid.FluidKinship;
import de.seltavel.wover.block.api.fluid.FluidSettings;
import de.seltavel.wover.block.api.fluid.WoverFluid;
import de.seltavel.wover.block.api.fluid.WoverLiquidBlock;
import de.seltavel.wover.block.impl.classify.KindSupport;
import de.seltavel.wover.block.impl.classify.TagsTrait;
import de.seltavel.wover.entrypoint.LibWoverSets;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * The category of fluid kinds and its liquid kind, whose behaviour travels as {@link FluidSettings} into a
 * {@link WoverFluid}.
 */
public final class Fluid {
    public static final Category CATEGORY = Category.register(LibWoverSets.C, "fluid").register();

    /** The liquid material: no sound, water map colour. */
    public static final MaterialInstance LIQUID_MATERIAL =
            Material.NONE.instance(LibWoverSets.C, "liquid")
                         .value(MaterialValues.SOUND, SoundType.EMPTY)
                         .value(MaterialValues.MAP_COLOR, MapColor.WATER)
                         .register();

    /**
     * Static fields initialise in textual order, so CATEGORY is already registered when the
     * LiquidKind constructor passes it to Kind.
     */
    public static final LiquidKind LIQUID = LiquidKind.create();

    private Fluid() {
    }

    /**
     * A liquid block around a {@link WoverFluid} built from the kind's inputs; it has no item.
     */
    public static final class LiquidKind extends Kind {
        /** Stands for "not stated" in the texture and {@code works_like} inputs. */
        public static final Identifier DEFAULT_TEXTURE = LibWoverSets.C.id("default");

        /**
         * These are the same key objects that keys.all() hands to the Kind constructor, exposed so
         * that users of the kind can address each input.
         */
        public final InputKey<Integer> TICK_RATE;
        public final InputKey<Integer> SPREAD;
        public final InputKey<Integer> DROP_OFF;
        public final InputKey<Float> VISCOSITY;
        public final InputKey<Integer> LIGHT;
        public final InputKey<Boolean> WATER_LIKE;
        public final InputKey<Identifier> WORKS_LIKE;
        public final InputKey<List<Identifier>> NOT_INHERITED;
        public final InputKey<Boolean> INFINITE;
        public final InputKey<Identifier> STILL;
        public final InputKey<Identifier> FLOW;
        public final InputKey<Identifier> OVERLAY;
        public final InputKey<Boolean> TRANSLUCENT;
        public final InputKey<Boolean> BUCKET;

        /**
         * The factory lambda reads its inputs through the captured keys, not through the fields
         * below, so it does not depend on those fields being assigned when super runs. Each block
         * it makes gets a fresh WoverFluid built from that block's own inputs.
         */
        private LiquidKind(Keys keys) {
            super(LibWoverSets.C, "fluid/liquid", CATEGORY,
                    (properties, ctx) -> new WoverLiquidBlock(WoverFluid.create(keys.settings(ctx)), properties),
                    keys.all(),
                    KindSupport.consumes(MaterialValues.SOUND, MaterialValues.MAP_COLOR));

            // The fields are assigned only after super, because Java forbids touching this before
            // the superclass constructor returns.
            this.TICK_RATE = keys.tickRate;
            this.SPREAD = keys.spread;
            this.DROP_OFF = keys.dropOff;
            this.VISCOSITY = keys.viscosity;
            this.LIGHT = keys.light;
            this.WATER_LIKE = keys.waterLike;
            this.WORKS_LIKE = keys.worksLike;
            this.NOT_INHERITED = keys.notInherited;
            this.INFINITE = keys.infinite;
            this.STILL = keys.still;
            this.FLOW = keys.flow;
            this.OVERLAY = keys.overlay;
            this.TRANSLUCENT = keys.translucent;
            this.BUCKET = keys.bucket;
        }

        static LiquidKind create() {
            return new LiquidKind(new Keys());
        }

        @Override
        public boolean hasItem() {
            return false;
        }

        @Override
        public void resolve(ResolveContext ctx) {
            // Strength 100 sets both destroy time and explosion resistance. The sound and map
            // colour come from the material values, which this kind declares it consumes. With
            // LIQUID_MATERIAL these are the empty sound and the water map colour.
            var p = ctx.properties();

            p.strength(100.0F, 100.0F);
            p.sound(ctx.value(MaterialValues.SOUND));
            p.mapColor(ctx.value(MaterialValues.MAP_COLOR));
            // The property names match those of Flags.REPLACEABLE and Flags.LIQUID.
            p.write("replaceable", BlockBehaviour.Properties::replaceable);
            p.write("liquid", BlockBehaviour.Properties::liquid);

            KindSupport.noCollision(ctx);
            KindSupport.noLootTable(ctx);
            KindSupport.pushReaction(ctx, PushReaction.POPPED);

            // Light must lie in 0 to 15, and anything outside throws, for example 16 or -1. A
            // level of 0 adds nothing. A level of 7 adds Flags.LIGHT.level(7), unless ctx.states
            // already returns true for that same flag, which keeps it from being added twice.
            var light = ctx.input(LIGHT);
            if (light < 0 || light > 15) {
                throw new IllegalArgumentException(
                        "A fluid's light must be 0 to 15, not " + light);
            }
            if (light > 0 && !ctx.states(Flags.LIGHT.level(light))) {
                ctx.addFlag(Flags.LIGHT.level(light));
            }

            // Adds a TagsTrait from a builder with nothing added to it.
            ctx.addTrait(TagsTrait.builder().build());
        }

        /** The kind's input keys, in the order {@link #all()} lists them. */
        private static final class Keys {
            /**
             * The defaults are tick rate 5, spread 4, drop off 1, viscosity 0, light 0, and true
             * for water_like, infinite, translucent and bucket. Every id sits under
             * "fluid/liquid/".
             */
            private final InputKey<Integer> tickRate = InputKey.optional(LibWoverSets.C, "fluid/liquid/tick_rate", Integer.class, Codec.INT, 5);
            private final InputKey<Integer> spread = InputKey.optional(LibWoverSets.C, "fluid/liquid/spread", Integer.class, Codec.INT, 4);
            private final InputKey<Integer> dropOff = InputKey.optional(LibWoverSets.C, "fluid/liquid/drop_off", Integer.class, Codec.INT, 1);
            private final InputKey<Float> viscosity = InputKey.optional(LibWoverSets.C, "fluid/liquid/viscosity", Float.class, Codec.FLOAT, 0.0F);
            private final InputKey<Integer> light = InputKey.optional(LibWoverSets.C, "fluid/liquid/light", Integer.class, Codec.INT, 0);
            private final InputKey<Boolean> waterLike = InputKey.optional(LibWoverSets.C, "fluid/liquid/water_like", Boolean.class, Codec.BOOL, true);
            private final InputKey<Identifier> worksLike = texture("works_like");
            /**
             * A generic class literal cannot be written, so the raw List.class is cast. The
             * default is an empty list, meaning nothing is excluded from inheritance.
             */
            @SuppressWarnings({"unchecked", "rawtypes"})
            private final InputKey<List<Identifier>> notInherited = InputKey.optional(LibWoverSets.C, "fluid/liquid/not_inherited", (Class<List<Identifier>>) (Class) List.class, Identifier.CODEC.listOf(), List.of());
            private final InputKey<Boolean> infinite = InputKey.optional(LibWoverSets.C, "fluid/liquid/infinite", Boolean.class, Codec.BOOL, true);
            private final InputKey<Identifier> still = texture("still");
            private final InputKey<Identifier> flow = texture("flow");
            private final InputKey<Identifier> overlay = texture("overlay");
            private final InputKey<Boolean> translucent = InputKey.optional(LibWoverSets.C, "fluid/liquid/translucent", Boolean.class, Codec.BOOL, true);
            private final InputKey<Boolean> bucket = InputKey.optional(LibWoverSets.C, "fluid/liquid/bucket", Boolean.class, Codec.BOOL, true);

            /**
             * Defaults to DEFAULT_TEXTURE, so an input left out reads as "not stated".
             */
            private static InputKey<Identifier> texture(String name) {
                return InputKey.optional(LibWoverSets.C, "fluid/liquid/" + name, Identifier.class, Identifier.CODEC, DEFAULT_TEXTURE);
            }

            /**
             * This list becomes the kind's declared inputs and holds all fourteen keys. It
             * includes light, which only resolve reads, and works_like and not_inherited, which
             * only kinship reads.
             */
            List<InputKey<?>> all() {
                return List.of(tickRate, spread, dropOff, viscosity, light, waterLike, worksLike,
                        notInherited, infinite, still, flow, overlay, translucent, bucket);
            }

            /**
             * The arguments are positional, so their order must follow FluidSettings' parameters.
             * The still, flow and overlay ids pass through stated, so a default id arrives as an
             * empty Optional.
             */
            FluidSettings settings(FactoryContext ctx) {
                return new FluidSettings(
                        ctx.input(tickRate),
                        ctx.input(spread),
                        ctx.input(dropOff),
                        ctx.input(viscosity),
                        ctx.input(waterLike),
                        ctx.input(infinite),
                        stated(ctx.input(still)),
                        stated(ctx.input(flow)),
                        stated(ctx.input(overlay)),
                        ctx.input(translucent),
                        ctx.input(bucket),
                        kinship(ctx));
            }

            /**
             * A stated {@code works_like} wins; otherwise {@code water_like} falls back to water's kinship.
             */
            private FluidKinship.Settings kinship(FactoryContext ctx) {
                // Three outcomes follow. If works_like is stated as some id, that id is used. If
                // it is not stated and water_like is true, water's kinship is used. If it is not
                // stated and water_like is false, the result is empty. The not_inherited list is
                // passed through in every case.
                var notInheritedValue = ctx.input(notInherited);
                var citation = stated(ctx.input(worksLike));
                if (citation.isPresent()) return new FluidKinship.Settings(citation, notInheritedValue);
                return new FluidKinship.Settings(
                        ctx.input(waterLike) ? FluidKinship.Settings.WATER.worksLike() : Optional.empty(),
                        notInheritedValue);
            }

            /**
             * An explicit id equal to DEFAULT_TEXTURE cannot be told apart from leaving the input
             * out.
             */
            private static Optional<Identifier> stated(Identifier texture) {
                return DEFAULT_TEXTURE.equals(texture) ? Optional.empty() : Optional.of(texture);
            }
        }
    }
}
