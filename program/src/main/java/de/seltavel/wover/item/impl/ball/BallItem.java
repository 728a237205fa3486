package de.seltavel.wover.item.impl.ball;

import de.seltavel.wover.challenge.impl.ChallengeRuns;

import net.minecraft.core.Direction;
import net.minecraft.core.Position;
import net.minecraft.core.dispenser.BlockSource;
import net.minecraft.core.dispenser.DefaultDispenseItemBehavior;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** The ball item: thrown on use, placed against a clicked face, rolled out of dispensers. */
public class BallItem extends Item {
    /** How hard a thrown ball leaves the hand, before strength is weighed in. */
    private static final double TOSS_SPEED = 0.6;
    /** How hard a dispenser pushes one out, before mass is weighed in. */
    private static final double DISPENSE_SPEED = 1.1;
    /** Upper limit for the speed a dispenser launches a ball at. */
    private static final double MAX_DISPENSE_SPEED = 2.5;

    /** Rolls a ball out of a dispenser, pushed along the way it points. */
    public static final DefaultDispenseItemBehavior DISPENSE = new DefaultDispenseItemBehavior() {
        @Override
        public ItemStack execute(BlockSource source, ItemStack stack) {
            Direction facing = source.state().getValue(DispenserBlock.FACING);
            Position at = DispenserBlock.getDispensePosition(source);
            Vec3 front = new Vec3(at.x(), at.y(), at.z());
            Vec3 out = new Vec3(facing.getStepX(), facing.getStepY(), facing.getStepZ());
            // Mass comes from the stack's own settings, or 1 for any other item.
            double mass = stack.getItem() instanceof BallItem ball ? ball.settings().mass() : 1.0;
            // Mass 0.5 gives 2.2. Mass 0.4 would give 2.75 and is capped at 2.5.
            double speed = Math.min(MAX_DISPENSE_SPEED, DISPENSE_SPEED / mass);
            // Spawned a little below the dispense point, with a slight upward nudge.
            if (BallItem.spawn(source.level(), stack, front.add(0.0, -0.25, 0.0), out.scale(speed).add(0.0, 0.1, 0.0), null) != null) {
                stack.shrink(1);
            }
            return stack;
        }
    };

    private final BallSettings settings;

    public BallItem(Item.Properties properties, BallSettings settings) {
        super(properties);
        this.settings = settings;
    }

    public BallSettings settings() {
        return settings;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        Direction face = context.getClickedFace();
        double half = settings.width() * 0.5;

        // Placed against the clicked face, just clear of it, so it does not
        // clip into the block.
        Direction.Axis axis = face.getAxis();
        // The coordinate of the clicked face's plane. A positive face lies on the next whole
        // block.
        int block = context.getClickedPos().get(axis) + (face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : 0);
        Vec3 onSide = context.getClickLocation().with(axis, block);
        // Half a width plus 0.01 out from the face, so the ball's edge sits just clear of it.
        Vec3 centre = onSide.add(face.getStepX() * (half + 0.01), face.getStepY() * (half + 0.01), face.getStepZ() * (half + 0.01));
        // The entity's position is the bottom centre of its box.
        Vec3 feet = centre.subtract(0, half, 0);

        AABB box = EntityDimensions.fixed(settings.width(), settings.width()).makeBoundingBox(feet);
        // Fails if the box would overlap anything solid, so the ball never starts stuck.
        if (!level.noCollision(null, box)) {
            return InteractionResult.FAIL;
        }

        // Only the server spawns. The client still consumes and reports success.
        if (level instanceof ServerLevel server
                && spawn(server, context.getItemInHand(), feet, Vec3.ZERO, context.getPlayer()) == null) {
            return InteractionResult.FAIL;
        }
        context.getItemInHand().consume(1, context.getPlayer());
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level instanceof ServerLevel server) {
            Vec3 look = player.getLookAngle();
            // 0.6 ahead of the eyes, lowered by half a width so the centre sits on the line of
            // sight.
            Vec3 from = player.getEyePosition().add(look.scale(0.6)).subtract(0, settings.width() * 0.5, 0);
            BallEntity ball = spawn(server, stack, from,
                    look.scale(TOSS_SPEED * settings.strengthFactor(player)).add(player.getKnownSpeed()),
                    player
            );
            if (ball != null) {
                // Only thrown balls record a thrower. Placed and dispensed ones leave it null.
                ball.setThrower(player);
                ChallengeRuns.tossed(player, ball);
            }
        }
        player.awardStat(Stats.ITEM_USED.get(this));
        stack.consume(1, player);
        return InteractionResult.SUCCESS;
    }

    /** Rolls one of these out into the world, shared by throwing, placing and dispensing it. */
    public static @Nullable BallEntity spawn(ServerLevel level, ItemStack stack, Vec3 feet, Vec3 speed, @Nullable Player by) {
        BallEntity ball = BallEntities.BALL.create(level, EntitySpawnReason.SPAWN_ITEM_USE);
        if (ball == null) return null;
        // setItem keeps a single ball. Callers consume the stack themselves.
        ball.setItem(stack);
        // Facing follows the player, or 0 when there is none.
        ball.snapTo(feet.x, feet.y, feet.z, by == null ? 0f : by.getYRot(), 0f);
        ball.setDeltaMovement(speed);
        level.addFreshEntity(ball);
        level.playSound(null, feet.x, feet.y, feet.z, ball.settings().bounce(),
                SoundSource.NEUTRAL, 0.6f, 1.0f);
        ball.gameEvent(GameEvent.ENTITY_PLACE, by);
        return ball;
    }
}
