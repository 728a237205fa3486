// Stand-in for Minecraft (not served from Maven Central): loads the vanilla content classes, so their entries are in the built-in registries before these freeze.
package net.minecraft.server;

public final class Bootstrap {
    private static volatile boolean done;

    private Bootstrap() {
    }

    public static synchronized void bootStrap() {
        if (done) return;
        done = true;
        Object[] touched = {
                net.minecraft.sounds.SoundEvents.ITEM_PICKUP, net.minecraft.world.level.gameevent.GameEvent.BLOCK_CHANGE,
                net.minecraft.core.particles.ParticleTypes.CLOUD, net.minecraft.world.effect.MobEffects.STRENGTH,
                net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH, net.minecraft.world.level.material.Fluids.EMPTY,
                net.minecraft.world.level.block.Blocks.AIR, net.minecraft.world.item.Items.AIR, net.minecraft.core.component.DataComponents.CUSTOM_DATA,
                net.minecraft.world.level.block.entity.BlockEntityTypes.CHEST, net.minecraft.world.entity.EntityTypes.ITEM,
                net.minecraft.world.level.saveddata.maps.MapDecorationTypes.TARGET_X
        };
        if (touched.length == 0) throw new IllegalStateException();
        net.minecraft.core.registries.BuiltInRegistries.bootstrapWorldgenTypes();
    }
}
