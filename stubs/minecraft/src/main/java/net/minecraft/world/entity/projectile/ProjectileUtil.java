// Stand-in for Minecraft (not served from Maven Central): finds the entity a segment hits first.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    /** Among the entities in the box that pass the filter, the one whose box the segment enters nearest the start. */
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter, double maxDistanceSqr) {
        double best = maxDistanceSqr;
        Entity hit = null;
        Vec3 at = null;
        for (Entity e : shooter.level().getEntities(shooter, box, filter)) {
            AABB b = e.getBoundingBox().inflate(e.getPickRadius());
            Optional<Vec3> clip = b.contains(from) ? Optional.of(from) : b.clip(from, to);
            if (clip.isEmpty()) continue;
            double d = from.distanceToSqr(clip.get());
            if (d < best || best == 0.0) {
                best = d;
                hit = e;
                at = clip.get();
            }
        }
        return hit == null ? null : new EntityHitResult(hit, at);
    }
}
