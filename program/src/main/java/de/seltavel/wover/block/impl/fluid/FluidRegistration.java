/*
 * Registers the source and flowing fluids, and optionally a bucket, whenever a WoverLiquidBlock
 * enters the block registry, and records each fluid. The static block wires three hooks: the
 * block-added callback calls register, the tag bootstrap puts water-like fluids into the water
 * tag, and a load processor runs FluidTagInheritance with the FluidKinship links. The register
 * method also declares kinship links that this processor later reads. FLUIDS and binder share one
 * lock, so a fluid registered while bindTo runs reaches the new consumer exactly once, either
 * through the snapshot or through register.
 */
package de.seltavel.wover.block.impl.fluid;

import de.seltavel.wover.block.api.fluid.FluidKinship;
import de.seltavel.wover.block.api.fluid.FluidSettings;
import de.seltavel.wover.block.api.fluid.WoverFluid;
import de.seltavel.wover.block.api.fluid.WoverLiquidBlock;
import de.seltavel.wover.entrypoint.LibWoverSets;
import de.seltavel.wunderlib.tag.api.TagManager;
import de.seltavel.wunderlib.tag.api.TagRegistry;
import de.seltavel.wunderlib.tag.api.event.context.TagBootstrapContext;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.registry.RegistryEntryAddedCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.dispenser.BlockSource;
import net.minecraft.core.dispenser.DefaultDispenseItemBehavior;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.DispensibleContainerItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.material.Fluid;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * Registers the fluids (and their buckets) of every {@link WoverLiquidBlock} as the block
 * gets registered, and keeps them so they can be handed out later. Also owns the
 * {@link #FLUID_TAGS fluid tag registry}: water-like fluids join {@code #minecraft:water},
 * and a load processor adds fluids declared through {@link FluidKinship} to the tags of
 * the fluid they work like.
 */
@ApiStatus.Internal
public final class FluidRegistration {
    /**
     * Being static, the registry exists once this class is loaded.
     */
    public static final TagRegistry<Fluid, TagBootstrapContext<Fluid>> FLUID_TAGS =
            TagManager.registerType(BuiltInRegistries.FLUID);

    /**
     * Guarded by its own monitor, which also covers binder.
     */
    private static final List<WoverFluid.Source> FLUIDS = new ArrayList<>();

    @Nullable
    private static Consumer<WoverFluid.Source> binder;

    static {
        // Only blocks added after this block has run are seen; calling ensureStaticInitialization
        // loads the class so the hook gets installed.
        RegistryEntryAddedCallback.event(BuiltInRegistries.BLOCK).register((rawId, id, value) -> {
            if (value instanceof WoverLiquidBlock liquid) register(id, liquid.fluid());
        });

        FLUID_TAGS.bootstrapEvent().subscribe(ctx -> {
            for (WoverFluid.Source fluid : all()) {
                FluidSettings settings = fluid.settings();
                // Both the source and the flowing fluid join minecraft:water unless the fluid's
                // kinship excludes that tag.
                if (settings.waterLike() && !settings.kinship().notInherited().contains(FluidTags.WATER.location())) {
                    ctx.add(FluidTags.WATER, fluid, fluid.getFlowing());
                }
            }
        });

        TagManager.registerLoadProcessor(Registries.FLUID, tags -> {
            // The value returned is the number of tag entries added across all passes.
            int added = FluidTagInheritance.apply(tags, FluidKinship.links());
            if (added > 0) {
                LibWoverSets.C.LOG.debug("Fluids that work like another fluid joined " + added + " tag entries");
            }
        });
    }

    private FluidRegistration() {
    }

    private static void register(Identifier id, WoverFluid.Source source) {
        Registry.register(BuiltInRegistries.FLUID, id, source);
        // For a fluid id mod:oil this registers mod:flowing_oil, and the bucket below becomes
        // mod:oil_bucket.
        Registry.register(BuiltInRegistries.FLUID, id.withPath(p -> "flowing_" + p), source.getFlowing());

        Item bucket = null;
        if (source.settings().bucket()) {
            ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, id.withPath(p -> p + "_bucket"));
            // The bucket stacks to one and leaves an empty bucket behind when used in crafting.
            bucket = Registry.register(BuiltInRegistries.ITEM, key, new BucketItem(source,
                    new Item.Properties()
                            .setId(key)
                            .craftRemainder(Items.BUCKET)
                            .stacksTo(1)));
            DispenserBlock.registerBehavior(bucket, new BucketDispenseBehavior());
        }

        // The fluid learns its id and its bucket, which is null when it has no bucket.
        source.registered(id, bucket);
        // Only fluids with worksLike declare a link; the link carries the tag exclusions that
        // FluidTagInheritance honours.
        source.settings().worksLike().ifPresent(base -> FluidKinship.declare(source,
                source.getFlowing(),
                base,
                source.settings().kinship().notInherited()));
        LibWoverSets.C.LOG.debug("Registered fluid " + id + (bucket == null ? "" : " with its bucket"));

        Consumer<WoverFluid.Source> bind;
        // Adding the fluid and reading binder under one lock pairs this step with the snapshot in
        // bindTo.
        synchronized (FLUIDS) {
            FLUIDS.add(source);
            bind = binder;
        }
        // The consumer runs outside the lock.
        if (bind != null) bind.accept(source);
    }

    public static List<WoverFluid.Source> all() {
        synchronized (FLUIDS) {
            // Returns an immutable snapshot, so callers can iterate while registrations continue.
            return List.copyOf(FLUIDS);
        }
    }

    /**
     * Hands every fluid registered so far to the given consumer, and every fluid registered later.
     */
    public static void bindTo(Consumer<WoverFluid.Source> registration) {
        List<WoverFluid.Source> waiting;
        synchronized (FLUIDS) {
            // This replaces any earlier consumer, and only the latest one receives fluids
            // registered afterwards.
            binder = registration;
            waiting = List.copyOf(FLUIDS);
        }
        waiting.forEach(registration);
    }

    /**
     * The body is empty; calling it only forces class loading and thereby runs the static block.
     */
    public static void ensureStaticInitialization() {
    }

    private static final class BucketDispenseBehavior extends DefaultDispenseItemBehavior {
        private final DefaultDispenseItemBehavior fallback = new DefaultDispenseItemBehavior();

        @Override
        public ItemStack execute(BlockSource source, ItemStack dispensed) {
            // The cast holds for the buckets that register attaches this behavior to.
            DispensibleContainerItem bucket = (DispensibleContainerItem) dispensed.getItem();
            BlockPos target = source.pos().relative(source.state().getValue(DispenserBlock.FACING));
            Level level = source.level();
            // When the fluid is placed in front of the dispenser, the filled bucket is swapped for
            // an empty one. Otherwise the stack is dispensed as a plain item.
            if (bucket.emptyContents(null, level, target, null)) {
                bucket.checkExtraContent(null, level, dispensed, target);
                return consumeWithRemainder(source, dispensed, new ItemStack(Items.BUCKET));
            }
            return fallback.dispense(source, dispensed);
        }
    }
}
