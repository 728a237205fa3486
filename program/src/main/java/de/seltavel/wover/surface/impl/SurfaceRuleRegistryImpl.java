/*
 * Declares the surface rule datapack registry under the wover/surface_rule id of
 * LibWoverSurface.C, decoded with MaterialRule.CODEC. It also lets subscribers of
 * BOOTSTRAP_SURFACE_RULES fill it during data generation through onBootstrap. initialize has to
 * run before DatapackRegistryBuilder.buildRegistry, or the registry set is built without this
 * bootstrap.
 */
package de.seltavel.wover.surface.impl;

import de.seltavel.wover.entrypoint.LibWoverSurface;
import de.seltavel.wunderlib.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wunderlib.events.api.types.OnBootstrapRegistry;
import de.seltavel.wunderlib.events.impl.EventImpl;

import net.minecraft.core.Registry;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.material.rule.MaterialRule;

import org.jetbrains.annotations.ApiStatus;

/**
 * The datapack registry of surface rules, each a {@link MaterialRule}.
 */
public class SurfaceRuleRegistryImpl {
    public static final ResourceKey<Registry<MaterialRule>> SURFACE_RULE_REGISTRY =
            DatapackRegistryBuilder.createRegistryKey(LibWoverSurface.C.id("wover/surface_rule"));
    public static final EventImpl<OnBootstrapRegistry<MaterialRule>> BOOTSTRAP_SURFACE_RULES = new EventImpl<>("BOOTSTRAP_SURFACE_RULES");

    private static boolean didInit = false;

    @ApiStatus.Internal
    public static void initialize() {
        // Makes repeat calls do nothing; otherwise register would append a second bootstrap and
        // every subscriber would run twice.
        if (didInit) return;
        didInit = true;
        DatapackRegistryBuilder.register(SURFACE_RULE_REGISTRY, MaterialRule.CODEC, SurfaceRuleRegistryImpl::onBootstrap);
    }

    private static void onBootstrap(BootstrapContext<MaterialRule> context) {
        BOOTSTRAP_SURFACE_RULES.emit(c -> c.bootstrap(context));
    }
}
