// Stand-in for Minecraft (not served from Maven Central): a mob's path: straight lines to the target, followed a step each tick; no pathfinding.
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public abstract class PathNavigation {
    protected final Mob mob;
    protected Path path;
    protected double speedModifier;

    protected PathNavigation(Mob mob, Level level) {
        this.mob = mob;
    }

    /** A straight path of one node per block from the mob to the target. */
    public Path createPath(BlockPos target, int accuracy) {
        List<Node> nodes = new ArrayList<>();
        BlockPos from = mob.blockPosition();
        int steps = Math.max(1, (int) Math.ceil(Math.sqrt(from.distSqr(target))));
        for (int i = 1; i <= steps; i++) {
            nodes.add(new Node(from.getX() + (target.getX() - from.getX()) * i / steps,
                    from.getY() + (target.getY() - from.getY()) * i / steps, from.getZ() + (target.getZ() - from.getZ()) * i / steps));
        }
        return new Path(nodes, target, true);
    }

    public Path createPath(double x, double y, double z, int accuracy) {
        return createPath(BlockPos.containing(x, y, z), accuracy);
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        return moveTo(createPath(x, y, z, 1), speed);
    }

    public boolean moveTo(Path path, double speed) {
        this.path = path;
        this.speedModifier = speed;
        return path != null;
    }

    public Path getPath() {
        return path;
    }

    public void setSpeedModifier(double speed) {
        this.speedModifier = speed;
    }

    public boolean isDone() {
        return path == null || path.isDone();
    }

    public void stop() {
        path = null;
    }

    protected boolean canUpdatePath() {
        return true;
    }

    public float getMaxVerticalDistanceToWaypoint() {
        return 1.0F;
    }

    /** Moves the mob towards the next node, a fraction of a block per tick. */
    public void tick() {
        if (isDone()) return;
        Node next = path.getNextNode();
        Vec3 at = mob.position();
        Vec3 to = new Vec3(next.x + 0.5, next.y, next.z + 0.5);
        Vec3 step = to.subtract(at);
        double reach = 0.25 * Math.max(speedModifier, 0.1);
        if (step.length() <= reach) {
            mob.setPos(to);
            path.advance();
        } else {
            mob.setPos(at.add(step.normalize().scale(reach)));
        }
    }
}
