/*
 * Hooks the logger warning call in the world-open and world-create flows and looks through the
 * caught exception's cause chain for an UnregisteredDefinitionsException. If none is found, both
 * handlers return at once and vanilla goes on as before. If one is found, they close the level
 * storage access, open a WorldPackScreen listing the offenders, and cancel the rest of the target
 * method. The two handlers differ only in the screen's leave action: opening reuses the caller's
 * onCancel, while creating goes back to parentScreen.
 */
package de.seltavel.wover.block.mixin.client;

import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.serialization.Dynamic;

import de.seltavel.wover.block.impl.client.screen.WorldPackScreen;
import de.seltavel.wover.block.impl.packs.WorldPackCheck;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * When loading a world's datapacks fails with a
 * {@link de.seltavel.wover.block.impl.packs.WorldPackCheck.UnregisteredDefinitionsException}
 * somewhere in the cause chain, vanilla would only log a warning and go on.
 * We intercept at that warning: close the storage access, show the recovery
 * screen and cancel the rest of the flow.
 */
@Mixin(WorldOpenFlows.class)
public abstract class WorldOpenFlowsMixin {
    /**
     * Shadowed so both handlers can reach the client's gui and replace the current screen.
     */
    @Final
    @Shadow
    private Minecraft minecraft;

    @Inject(
            method = "openWorldLoadLevelStem",
            at = @At(value = "INVOKE", target = "Lorg/slf4j/Logger;warn(Ljava/lang/String;Ljava/lang/Throwable;)V"),
            cancellable = true
    )
    private void wover_unregisteredWorldPacks(
            LevelStorageSource.LevelStorageAccess worldAccess,
            Dynamic<?> levelDataTag,
            boolean safeMode,
            Runnable onCancel,
            CallbackInfo ci,
            @Local Exception error
    ) {
        WorldPackCheck.UnregisteredDefinitionsException unregistered = unregistered(error);
        if (unregistered == null) return;
        // The access is closed here because cancelling skips everything after the warning,
        // including any cleanup the method would do later.
        worldAccess.safeClose();
        minecraft.gui.setScreen(new WorldPackScreen(unregistered.offenders(), onCancel));
        // Stops the rest of the target method, so vanilla does not go on loading after its
        // warning.
        ci.cancel();
    }

    /**
     * Create-world flow: leaving the recovery screen returns to {@code parentScreen}.
     */
    @Inject(
            method = "createFreshLevel",
            at = @At(value = "INVOKE", target = "Lorg/slf4j/Logger;warn(Ljava/lang/String;Ljava/lang/Throwable;)V"),
            cancellable = true
    )
    private void wover_unregisteredNewWorldPacks(
            String levelId,
            LevelSettings levelSettings,
            WorldOptions options,
            Function<?, ?> dimensionsProvider,
            Screen parentScreen,
            CallbackInfo ci,
            @Local LevelStorageSource.LevelStorageAccess access,
            @Local Exception error
    ) {
        WorldPackCheck.UnregisteredDefinitionsException unregistered = unregistered(error);
        if (unregistered == null) return;
        access.safeClose();
        // createFreshLevel takes no cancel callback, so the leave action is a lambda that shows
        // parentScreen again.
        minecraft.gui.setScreen(new WorldPackScreen(
                unregistered.offenders(),
                () -> minecraft.gui.setScreen(parentScreen)
        ));
        ci.cancel();
    }

    /**
     * Follows getCause links outward-in and returns the first matching throwable, or null when the
     * chain ends without one. For example, RuntimeException → ExecutionException →
     * UnregisteredDefinitionsException matches on the third step.
     */
    private static WorldPackCheck.UnregisteredDefinitionsException unregistered(Throwable error) {
        for (Throwable t = error; t != null; t = t.getCause()) {
            if (t instanceof WorldPackCheck.UnregisteredDefinitionsException e) return e;
            if (t.getCause() == t) break; // guard against self-referential cause chains
        }
        return null;
    }
}
