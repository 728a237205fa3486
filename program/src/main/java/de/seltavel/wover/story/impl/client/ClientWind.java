package de.seltavel.wover.story.impl.client;

import de.seltavel.wover.story.api.StoryDataComponents;
import de.seltavel.wover.story.impl.StoryPointers;
import de.seltavel.wover.story.impl.item.StoryWindItem;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.ApiStatus;

/**
 * Client-side wind: while a player holds a {@link StoryWindItem}, releases a short,
 * gently rising burst of its particle from a point upwind of the player, blowing the
 * way the tool is pointing. Decorative only — no force on the player.
 */
@ApiStatus.Internal
public final class ClientWind {
    /** Ticks between gusts — ~10 gusts/second at 20 tps. */
    static final int INTERVAL = 2;
    /** Wind stops once the player is this close to the target, so it never pushes them in. */
    static final double ARRIVED = 6;

    /** Base particle speed per tick. */
    private static final double SPEED = 0.35;

    private ClientWind() {
    }

    public static void tick(Minecraft client) {
        var player = client.player;
        var level = client.level;
        // No player or level before joining a world; no gusts while paused.
        if (player == null || level == null || client.isPaused()) return;

        // Gust only every INTERVAL ticks.
        if (player.tickCount % INTERVAL != 0) return;

        // At most one gust per tick: the first hand holding a wind item with a usable direction
        // wins, then the loop returns.
        for (var hand : InteractionHand.values()) {
            var stack = player.getItemInHand(hand);
            if (!(stack.getItem() instanceof StoryWindItem wind)) continue;
            var direction = direction(stack, level, player.position());
            if (direction.isEmpty()) continue;
            gust(level, player.position(), direction.get(), particle(wind), level.getRandom());
            return;
        }
    }

    /**
     * The direction this stack blows, or empty within reach of (or not toward) its target.
     * The target is the stack's own lodestone pointer in the player's own dimension.
     */
    static Optional<Vec3> direction(ItemStack stack, ClientLevel level, Vec3 player) {
        var tracker = stack.get(DataComponents.LODESTONE_TRACKER);
        if (tracker == null) return Optional.empty();
        Optional<GlobalPos> target = tracker.target()
                .filter(t -> !t.dimension().equals(StoryPointers.NOWHERE)
                        && t.dimension().equals(level.dimension()));
        if (target.isEmpty()) return Optional.empty();

        // A quiet pointer, or one whose condition does not hold, stays silent.
        var pointer = stack.get(StoryDataComponents.POINTER);
        if (pointer != null && (pointer.quiet()
                || (pointer.when().isPresent() && !pointer.when().get().holds(level)))) {
            return Optional.empty();
        }

        // Aims at the block's center, not its corner.
        return blowing(player, Vec3.atCenterOf(target.get().pos()));
    }

    /**
     * Horizontal blow {@code player → target}, with a gentle rise toward a higher target.
     * Empty once the horizontal distance drops within {@link #ARRIVED}.
     */
    static Optional<Vec3> blowing(Vec3 player, Vec3 target) {
        double dx = target.x - player.x;
        double dz = target.z - player.z;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // Also keeps the divisions below from dividing by a zero distance.
        if (horizontal < ARRIVED) return Optional.empty();

        // Rise toward a higher target, capped so it never blows up/down steeply.
        double dy = Math.max(-0.3, Math.min(0.3, (target.y - player.y) / horizontal));
        return Optional.of(new Vec3(dx / horizontal, dy, dz / horizontal).normalize());
    }

    private static net.minecraft.core.particles.SimpleParticleType particle(StoryWindItem wind) {
        // Only simple particle types can be spawned without options; an unknown id or any other
        // type falls back to clouds.
        return BuiltInRegistries.PARTICLE_TYPE.getOptional(wind.particle())
                .filter(SimpleParticleType.class::isInstance)
                .map(SimpleParticleType.class::cast)
                .orElse(ParticleTypes.CLOUD);
    }

    private static void gust(
            ClientLevel level, Vec3 player, Vec3 direction,
            net.minecraft.core.particles.SimpleParticleType particle, RandomSource random
    ) {
        // Two particles per gust, so about 20 per second at INTERVAL 2.
        for (int i = 0; i < 2; i++) {
            double side = (random.nextDouble() - 0.5) * 3.0;
            double back = random.nextDouble() * 1.5;
            // (-dz, dx) is perpendicular to the blow, so side spreads the spawn across it and back
            // moves it 0 to 1.5 blocks upwind.
            double x = player.x - direction.x * back - direction.z * side;
            double z = player.z - direction.z * back + direction.x * side;
            // Spawn height is 0.3 to 1.9 blocks above the player's feet.
            double y = player.y + 0.3 + random.nextDouble() * 1.6;

            // Speeds range from 0.28 to 0.42; the extra 0.01 upward gives the gentle rise even on
            // level ground.
            double speed = SPEED * (0.8 + random.nextDouble() * 0.4);
            level.addParticle(particle, x, y, z,
                    direction.x * speed, direction.y * speed + 0.01, direction.z * speed);
        }
    }
}
