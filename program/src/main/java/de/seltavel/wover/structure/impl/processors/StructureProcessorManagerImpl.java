/*
 * Registers four structure processor codecs in the built-in structure processor registry, offers
 * an event for adding processor lists while datapack registries bootstrap, and looks up processor
 * list holders. The registrations run once, when the static fields are initialized. initialize
 * ties onBootstrap to the PROCESSOR_LIST bootstrap, so listeners of the event run only after it
 * has been called.
 */
package de.seltavel.wover.structure.impl.processors;

import com.mojang.serialization.MapCodec;

import de.seltavel.wover.entrypoint.LibWoverStructure;
import de.seltavel.wover.structure.api.processors.KeepExistingProcessor;
import de.seltavel.wover.structure.api.processors.PruneLeavesProcessor;
import de.seltavel.wover.structure.api.processors.SignTextProcessor;
import de.seltavel.wover.structure.api.processors.TerrainPlatformProcessor;
import de.seltavel.wunderlib.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wunderlib.events.api.types.OnBootstrapRegistry;
import de.seltavel.wunderlib.events.impl.EventImpl;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StructureProcessorManagerImpl {
    public static final EventImpl<OnBootstrapRegistry<StructureProcessorList>> BOOTSTRAP_STRUCTURE_PROCESSORS = new EventImpl<>(
            "BOOTSTRAP_STRUCTURE_PROCESSORS");

    /**
     * Each codec field registers under an id built by LibWoverStructure.C.id. The registration
     * happens while this class initializes, so it must occur before the registry stops accepting
     * entries.
     */
    public static final MapCodec<TerrainPlatformProcessor> TERRAIN_PLATFORM = Registry.register(
            BuiltInRegistries.STRUCTURE_PROCESSOR,
            LibWoverStructure.C.id("terrain_platform"),
            TerrainPlatformProcessor.CODEC
    );
    public static final MapCodec<SignTextProcessor> SIGN_TEXT = Registry.register(
            BuiltInRegistries.STRUCTURE_PROCESSOR,
            LibWoverStructure.C.id("sign_text"),
            SignTextProcessor.CODEC
    );
    public static final MapCodec<KeepExistingProcessor> KEEP_EXISTING = Registry.register(
            BuiltInRegistries.STRUCTURE_PROCESSOR,
            LibWoverStructure.C.id("keep_existing"),
            KeepExistingProcessor.CODEC
    );
    public static final MapCodec<PruneLeavesProcessor> PRUNE_LEAVES = Registry.register(
            BuiltInRegistries.STRUCTURE_PROCESSOR,
            LibWoverStructure.C.id("prune_leaves"),
            PruneLeavesProcessor.CODEC
    );

    /**
     * The body is empty: calling this static method makes the JVM initialize the class, which runs
     * the four registrations above.
     */
    @ApiStatus.Internal
    public static void ensureStaticallyLoaded() {
    }

    @Nullable
    public static Holder<StructureProcessorList> getHolder(
            @Nullable HolderGetter<StructureProcessorList> getter,
            @NotNull ResourceKey<StructureProcessorList> key
    ) {
        // A missing getter yields null instead of throwing, just as a missing key does.
        if (getter == null) return null;

        Optional<Holder.Reference<StructureProcessorList>> h = getter.get(key);
        // An absent key gives null, so callers must check the result.
        return h.orElse(null);
    }

    @ApiStatus.Internal
    public static void initialize() {
        DatapackRegistryBuilder.addBootstrap(
                Registries.PROCESSOR_LIST,
                StructureProcessorManagerImpl::onBootstrap
        );
    }

    private static void onBootstrap(BootstrapContext<StructureProcessorList> context) {
        // Every listener of the event receives the same bootstrap context and registers its lists
        // into it.
        BOOTSTRAP_STRUCTURE_PROCESSORS.emit(c -> c.bootstrap(context));
    }
}
