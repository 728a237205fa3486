package de.seltavel.wover.block.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import de.seltavel.wover.block.impl.packs.WorldPackCheck;

import net.minecraft.server.Main;

import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// When a dedicated server fails to start because of a [WorldPackCheck.UnregisteredDefinitionsException] anywhere in the cause
/// chain, logs its message instead of the generic warning and exits with status 1.
@Mixin(Main.class)
public class DedicatedServerMainMixin {
    @Inject(method = "main", at = @At(value = "INVOKE", target = "Lorg/slf4j/Logger;warn(Ljava/lang/String;Ljava/lang/Throwable;)V"), cancellable = true)
    private static void wover_refuseWorldPacks(String[] args, CallbackInfo ci, @Local Exception error) {
        // Walks the cause chain, because the exception may reach main wrapped in others.
        for (Throwable t = error; t != null; t = t.getCause()) {
            if (t instanceof WorldPackCheck.UnregisteredDefinitionsException found) {
                LoggerFactory.getLogger("wover-packs").error(WorldPackCheck.message(found.offenders()));
                // Cancelling skips the generic warning, so only the pack message is logged before
                // the exit.
                ci.cancel();
                System.exit(1);
                return;
            }
            // Stops when a throwable reports itself as its own cause, which would otherwise loop
            // forever.
            if (t.getCause() == t) break;
        }
    }
}
