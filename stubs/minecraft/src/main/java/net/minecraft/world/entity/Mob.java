// Stand-in for Minecraft (not served from Maven Central): a mob as plain state: goals, navigation, look control, target, home, persistence.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    public final GoalSelector goalSelector = new GoalSelector();
    public final GoalSelector targetSelector = new GoalSelector();
    protected PathNavigation navigation;
    protected LookControl lookControl;
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean canPickUpLoot;
    protected int noActionTime;
    private BlockPos homePosition = BlockPos.ZERO;
    private int homeRadius = -1;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.lookControl = new LookControl(this);
        this.navigation = createNavigation(level);
        registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0);
    }

    protected void registerGoals() {
    }

    protected PathNavigation createNavigation(Level level) {
        return new GroundPathNavigation(this, level);
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public LookControl getLookControl() {
        return lookControl;
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    public boolean isPersistenceRequired() {
        return persistenceRequired;
    }

    public void setPersistenceRequired() {
        this.persistenceRequired = true;
    }

    public void setCanPickUpLoot(boolean canPickUpLoot) {
        // The flag is stored but never read in this stub, while in Minecraft it lets the mob pick
        // up dropped items.
        this.canPickUpLoot = canPickUpLoot;
    }

    public void setNoActionTime(int ticks) {
        this.noActionTime = ticks;
    }

    /** A player's use on the mob; the mob's own reply. */
    protected net.minecraft.world.InteractionResult mobInteract(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    @Override
    public net.minecraft.world.InteractionResult interact(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand,
                                                          net.minecraft.world.phys.Vec3 location) {
        return isAlive() ? mobInteract(player, hand) : net.minecraft.world.InteractionResult.PASS;
    }

    protected boolean isImmobile() {
        return isDeadOrDying();
    }

    protected float getFlyingSpeed() {
        return 0.02F;
    }

    protected void onBelowWorld() {
        discard();
    }

    // ---- home ----

    public void setHomeTo(BlockPos pos, int radius) {
        this.homePosition = pos.immutable();
        this.homeRadius = radius;
    }

    public BlockPos getHomePosition() {
        return homePosition;
    }

    public int getHomeRadius() {
        return homeRadius;
    }

    public boolean hasHome() {
        return homeRadius != -1;
    }

    public void clearHome() {
        this.homeRadius = -1;
    }

    /** Runs the goals and follows the path, unless the mob cannot move; falls out of the world below its floor. */
    @Override
    public void tick() {
        // Falling below the floor discards the mob at once in this stub, while in Minecraft a
        // living entity takes out-of-world damage instead.
        super.tick();
        if (getY() < level().getMinY() - 64) onBelowWorld();
        if (isRemoved() || isImmobile()) return;
        noActionTime++;
        // Goals and navigation run straight from tick here, on any side, while Minecraft runs them
        // only in the server-side AI step.
        targetSelector.tick();
        goalSelector.tick();
        navigation.tick();
    }
}
