// Stand-in for Minecraft (not served from Maven Central): where a mob looks; turns its head at once.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class LookControl {
    protected final Mob mob;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    public void setLookAt(Vec3 at) {
        setLookAt(at.x, at.y, at.z);
    }

    public void setLookAt(Entity entity, float maxYRotSpeed, float maxXRotSpeed) {
        setLookAt(entity.getEyePosition());
    }

    public void setLookAt(double x, double y, double z) {
        double dx = x - mob.getX(), dy = y - mob.getEyeY(), dz = z - mob.getZ();
        mob.yHeadRot = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        mob.setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
    }
}
