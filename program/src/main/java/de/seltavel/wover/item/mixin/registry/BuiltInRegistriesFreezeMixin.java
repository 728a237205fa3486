package de.seltavel.wover.item.mixin.registry;

import de.seltavel.wover.item.impl.classify.DefinitionEventsImpl;

import net.minecraft.core.registries.BuiltInRegistries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks registry freezing to fire runtime definition events.
 *
 * <p>Runs at HEAD of {@code BuiltInRegistries.freeze()}.</p>
 */
@Mixin(BuiltInRegistries.class)
public class BuiltInRegistriesFreezeMixin {
    /**
     * Injecting at HEAD makes the definition events fire before the registries are frozen.
     */
    @Inject(method = "freeze", at = @At("HEAD"))
    private static void wover_defineAtRuntime(CallbackInfo ci) {
        DefinitionEventsImpl.fire();
    }
}
