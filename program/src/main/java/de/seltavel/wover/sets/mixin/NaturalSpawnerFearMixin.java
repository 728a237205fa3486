package de.seltavel.wover.sets.mixin;

import de.seltavel.wover.block.api.fear.Fear;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.NaturalSpawner;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Stops mobs from naturally spawning where {@link Fear} forbids it. This mixin injects at
 * {@link NaturalSpawner#isValidPositionForMob} and rejects the position whenever
 * {@link Fear#forbidsSpawn} says so.
 */
@Mixin(NaturalSpawner.class)
public class NaturalSpawnerFearMixin {
    @Inject(
            method = "isValidPositionForMob",
            at = @At("HEAD"),
            cancellable = true
    )
    private static void wover_fear$noSpawnNearTerror(
            ServerLevel level,
            Mob mob,
            double distanceToPlayerSqr,
            CallbackInfoReturnable<Boolean> cir
    ) {
        // Runs at HEAD before any vanilla check. Setting false cancels the method, so the spawn is
        // rejected whatever the distance to a player; otherwise vanilla decides.
        if (Fear.forbidsSpawn(level, mob)) {
            cir.setReturnValue(false);
        }
    }
}
