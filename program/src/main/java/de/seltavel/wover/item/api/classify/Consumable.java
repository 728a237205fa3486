/*
 * Defines the consumable item category with a food kind and a drink kind that share one list of
 * optional inputs, and turns those inputs into vanilla food and consumable components on the item
 * properties. Each input is registered under the wover-sets core with the codec used to read its
 * value. During resolve, compost data is handled first. Then either the raw FoodProperties escape
 * hatch is applied as given, or a default food or drink Consumable builder and a FoodProperties
 * builder are filled from the individual inputs and built together. Item creation goes to the
 * shared ItemInputs factory.
 */
package de.seltavel.wover.item.api.classify;

import com.mojang.serialization.Codec;

import de.seltavel.wover.block.api.classify.InputCodecs;
import de.seltavel.wover.core.api.codec.WoverCodecs;
import de.seltavel.wover.entrypoint.LibWoverSets;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.component.Consumables;
import net.minecraft.world.item.consume_effects.ApplyStatusEffectsConsumeEffect;
import net.minecraft.world.item.consume_effects.ConsumeEffect;

/**
 * The classified consumable category: food and drinks.
 *
 * <p>Two kinds share one category/input surface — {@link #FOOD} and
 * {@link #DRINK}. Both accept the same inputs; the drink consume
 * animation + sound is applied as a default that any explicit
 * {@code animation}/{@code sound} overrides.
 */
public final class Consumable {
    /**
     * Both kinds below pass this category to their ItemKind super constructor.
     */
    public static final ItemCategory CATEGORY = ItemCategory.register(LibWoverSets.C, "consumable");

    // ---- canonical inputs

    public static final ItemInput<Integer> NUTRITION = ItemInput.optional(
            LibWoverSets.C, "consumable/nutrition", Integer.class, Codec.INT);
    /**
     * Passed to FoodProperties.Builder.saturationModifier, so it is a modifier and not an absolute
     * saturation amount.
     */
    public static final ItemInput<Float> SATURATION = ItemInput.optional(
            LibWoverSets.C, "consumable/saturation", Float.class, Codec.FLOAT);
    /** @see FoodProperties.Builder#alwaysEdible(): allows eating when full. */
    public static final ItemInput<Boolean> ALWAYS_EDIBLE = ItemInput.optional(
            LibWoverSets.C, "consumable/always_edible", Boolean.class, Codec.BOOL);

    /** convenience: vanilla {@link net.minecraft.world.effect.MobEffectInstance} entries. **/
    public static final ItemInput<MobEffectInstance[]> EFFECTS = ItemInput.optional(
            LibWoverSets.C, "consumable/effects", MobEffectInstance[].class,
            WoverCodecs.array(MobEffectInstance.CODEC, MobEffectInstance[]::new));
    /** full vanilla {@link ConsumeEffect} entries **/
    public static final ItemInput<ConsumeEffect[]> ON_CONSUME = ItemInput.optional(
            LibWoverSets.C, "consumable/on_consume", ConsumeEffect[].class,
            WoverCodecs.array(ConsumeEffect.CODEC, ConsumeEffect[]::new));

    /**
     * Passed to consumeSeconds on the builder; when it is absent, the value from defaultFood or
     * defaultDrink stays.
     */
    public static final ItemInput<Float> CONSUME_SECONDS = ItemInput.optional(
            LibWoverSets.C, "consumable/consume_seconds", Float.class, Codec.FLOAT);
    /**
     * Overrides the animation of the default food or drink builder, because it is applied after
     * that default is chosen.
     */
    public static final ItemInput<ItemUseAnimation> ANIMATION = ItemInput.optional(
            LibWoverSets.C, "consumable/animation", ItemUseAnimation.class, ItemUseAnimation.CODEC);
    /** The sound played while consuming **/
    public static final ItemInput<Holder> SOUND = ItemInput.optional(
            LibWoverSets.C, "consumable/sound", Holder.class, InputCodecs.SOUND_EVENT);
    /**
     * Passed to soundAfterConsume, separate from SOUND, which goes to sound.
     */
    public static final ItemInput<Holder> SOUND_AFTER_CONSUME = ItemInput.optional(
            LibWoverSets.C, "consumable/sound_after_consume", Holder.class, InputCodecs.SOUND_EVENT);
    public static final ItemInput<Boolean> CONSUME_PARTICLES = ItemInput.optional(
            LibWoverSets.C, "consumable/consume_particles", Boolean.class, Codec.BOOL);

    /** Advanced escape hatches, wired verbatim onto the item with raw data components **/
    public static final ItemInput<FoodProperties> FOOD_PROPERTIES = ItemInput.optional(
            LibWoverSets.C, "consumable/food_properties", FoodProperties.class,
            FoodProperties.DIRECT_CODEC);
    /**
     * Read only when FOOD_PROPERTIES is also given; without it, resolve builds its own Consumable
     * and does not read this input.
     */
    public static final ItemInput<net.minecraft.world.item.component.Consumable> CONSUMABLE = ItemInput.optional(
            LibWoverSets.C, "consumable/consumable", net.minecraft.world.item.component.Consumable.class,
            net.minecraft.world.item.component.Consumable.CODEC);

    /**
     * Both kinds declare this same list, including the shared compostable and factory inputs, so
     * food and drink accept identical inputs.
     */
    private static final List<ItemInput<?>> INPUTS = List.of(
            NUTRITION, SATURATION, ALWAYS_EDIBLE,
            EFFECTS, ON_CONSUME, CONSUME_SECONDS, ANIMATION,
            SOUND, SOUND_AFTER_CONSUME, CONSUME_PARTICLES,
            FOOD_PROPERTIES, CONSUMABLE, ItemInputs.COMPOSTABLE, ItemInputs.FACTORY
    );

    private Consumable() {
    }

    public static final ItemKind FOOD = new ConsumableKind("food", false);
    public static final ItemKind DRINK = new ConsumableKind("drink", true);

    /**
     * One implementation serves both kinds; the drink flag only chooses which vanilla Consumables
     * default the builder starts from.
     */
    private static final class ConsumableKind extends ItemKind {
        private final boolean drink;

        private ConsumableKind(String path, boolean drink) {
            super(LibWoverSets.C, "consumable/" + path, CATEGORY, INPUTS);
            this.drink = drink;
        }

        @Override
        public void resolve(ItemContext ctx) {
            // Compost is resolved before the early return below, so a compostable value still
            // applies when the raw FOOD_PROPERTIES path is taken.
            ItemInputs.resolveCompost(ctx);

            //// The raw escape hatches take the whole food/consumable as given
            Optional<FoodProperties> fp = ctx.optional(FOOD_PROPERTIES);
            // When FOOD_PROPERTIES is present, every other consumable input except compost is
            // skipped. CONSUMABLE, if also present, goes in as the second argument, and otherwise
            // the one-argument food call is used.
            if (fp.isPresent()) {
                Optional<net.minecraft.world.item.component.Consumable> consumable = ctx.optional(CONSUMABLE);
                if (consumable.isPresent()) {
                    ctx.properties().food(fp.get(), consumable.get());
                } else {
                    ctx.properties().food(fp.get());
                }
                return;
            }

            // Example: a DRINK with ANIMATION set starts from the drink default and then has its
            // animation replaced, because all the overrides below run after this choice.
            var consumable = (drink ? Consumables.defaultDrink() : Consumables.defaultFood());
            var food = new FoodProperties.Builder();

            // Each plain MobEffectInstance is wrapped with probability 1.0F, so it always applies.
            // These are added before the ON_CONSUME entries, and that order carries into the
            // consume effect list.
            ctx.optional(EFFECTS).ifPresent(effects -> {
                for (var effect : effects) {
                    consumable.onConsume(new ApplyStatusEffectsConsumeEffect(effect, 1.0F));
                }
            });
            ctx.optional(ON_CONSUME).ifPresent(effects -> {
                for (var effect : effects) {
                    consumable.onConsume(effect);
                }
            });

            ctx.optional(CONSUME_SECONDS).ifPresent(consumable::consumeSeconds);
            ctx.optional(ANIMATION).ifPresent(consumable::animation);
            ctx.optional(SOUND).ifPresent(s -> consumable.sound(s));
            ctx.optional(SOUND_AFTER_CONSUME).ifPresent(s -> consumable.soundAfterConsume(s));
            ctx.optional(CONSUME_PARTICLES).ifPresent(consumable::hasConsumeParticles);

            ctx.optional(NUTRITION).ifPresent(food::nutrition);
            ctx.optional(SATURATION).ifPresent(food::saturationModifier);
            // An absent ALWAYS_EDIBLE counts as false, so alwaysEdible is called only for an
            // explicit true.
            if (ctx.optional(ALWAYS_EDIBLE).orElse(false)) food.alwaysEdible();

            // Both builders are built only here, after every input has been applied, and are
            // handed to the item properties in one call.
            ctx.properties().food(food.build(), consumable.build());
        }

        @Override
        public Item create(Item.Properties properties, ItemContext ctx) {
            return ItemInputs.create(properties, ctx);
        }
    }
}
