// Stand-in for Minecraft (not served from Maven Central): an explosion on the server: where, how big, who caused it and the damage it deals.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class ServerExplosion implements Explosion {
    private final ServerLevel level;
    private final Entity source;
    private final DamageSource damageSource;
    private final Vec3 center;
    private final float radius;
    private final BlockInteraction blockInteraction;

    public ServerExplosion(ServerLevel level, Entity source, DamageSource damageSource, Vec3 center, float radius, BlockInteraction blockInteraction) {
        this.level = level;
        this.source = source;
        this.damageSource = damageSource != null ? damageSource : level.damageSources().source(net.minecraft.world.damagesource.DamageTypes.EXPLOSION, source, source);
        this.center = center;
        this.radius = radius;
        this.blockInteraction = blockInteraction;
    }

    @Override
    public ServerLevel level() {
        return level;
    }

    @Override
    public Vec3 center() {
        return center;
    }

    @Override
    public float radius() {
        return radius;
    }

    @Override
    public BlockInteraction getBlockInteraction() {
        return blockInteraction;
    }

    @Override
    public Entity getDirectSourceEntity() {
        return source;
    }

    @Override
    public LivingEntity getIndirectSourceEntity() {
        // Only a living source counts here; Minecraft also gives the owner of primed TNT or of a
        // projectile.
        return source instanceof LivingEntity living ? living : null;
    }

    public DamageSource getDamageSource() {
        return damageSource;
    }
}
