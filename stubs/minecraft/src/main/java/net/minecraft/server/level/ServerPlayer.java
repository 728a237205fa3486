// Stand-in for Minecraft (not served from Maven Central): a player on the server as plain state. The player actions (use, break, interact, respawn) are plain
// methods that the start and the tests call to act as a player; they fire the Hooks the real game fires there.
package net.minecraft.server.level;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.standin.Hooks;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer extends Player implements CommandSource {
    public final net.minecraft.server.network.ServerGamePacketListenerImpl connection = new net.minecraft.server.network.ServerGamePacketListenerImpl(this);
    private final MinecraftServer server;
    private final net.minecraft.server.PlayerAdvancements advancements = new net.minecraft.server.PlayerAdvancements(this);
    private GameType gameMode = GameType.SURVIVAL;
    private RespawnConfig respawnConfig;
    private PermissionSet permissions = LevelBasedPermissionSet.ALL;
    private int sleepCounter;
    private net.minecraft.world.item.trading.MerchantOffers sentOffers;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name, UUID uuid) {
        super(level, name, uuid);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    /** The player as a command source: at its position, with its permissions; feedback goes to the player. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), level(), permissions, getPlainTextName(), getDisplayName(), server, this);
    }

    public NameAndId nameAndId() {
        return new NameAndId(getUUID(), getScoreboardName());
    }

    public PermissionSet permissions() {
        return permissions;
    }

    public void setPermissions(PermissionSet permissions) {
        this.permissions = permissions;
    }

    @Override
    public boolean isSpectator() {
        return gameMode == GameType.SPECTATOR;
    }

    @Override
    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        sendSystemMessage(message);
    }

    public void setExperienceLevels(int levels) {
        this.experienceLevel = levels;
    }

    public void setExperiencePoints(int points) {
        this.experienceProgress = (float) points / getXpNeededForNextLevel();
    }

    public boolean isWithinBlockInteractionRange(BlockPos pos, double extra) {
        double reach = 4.5 + extra;
        return getEyePosition().distanceToSqr(Vec3.atCenterOf(pos)) < reach * reach;
    }

    /** Gets up from the bed: woken by force, or of its own accord. */
    public void stopSleepInBed(boolean forced, boolean updateLevel) {
        stopSleeping();
    }

    /** Slept through enough of the night: a hundred ticks in bed. */
    public boolean isSleepingLongEnough() {
        return isSleeping() && sleepCounter >= 100;
    }

    @Override
    public void tick() {
        super.tick();
        sleepCounter = isSleeping() ? sleepCounter + 1 : 0;
    }

    /** The offers the open trading menu shows; the stand-in keeps the last ones sent. */
    public void sendMerchantOffers(int containerId, net.minecraft.world.item.trading.MerchantOffers offers, int villagerLevel, int villagerXp,
                                   boolean showProgress, boolean canRestock) {
        this.sentOffers = offers;
    }

    public net.minecraft.world.item.trading.MerchantOffers sentOffers() {
        return sentOffers;
    }

    // ---- respawn ----

    public RespawnConfig getRespawnConfig() {
        return respawnConfig;
    }

    public void setRespawnPosition(RespawnConfig config, boolean showMessage) {
        this.respawnConfig = config;
    }

    /** Where the player would respawn: its respawn point when the block there is still a bed or anchor, else the world spawn. */
    public TeleportTransition findRespawnPositionAndUseSpawnBlock(boolean consumeSpawnBlock, TeleportTransition.PostTeleportTransition post) {
        if (respawnConfig != null) {
            LevelData.RespawnData data = respawnConfig.respawnData();
            ServerLevel level = server.getLevel(data.dimension());
            if (level != null) {
                BlockState state = level.getBlockState(data.pos());
                boolean valid = state.is(net.minecraft.tags.BlockTags.BEDS) || state.is(net.minecraft.world.level.block.Blocks.RESPAWN_ANCHOR) || respawnConfig.forced();
                if (valid) return new TeleportTransition(level, Vec3.atBottomCenterOf(data.pos()), Vec3.ZERO, data.yaw(), data.pitch(), post);
            }
        }
        ServerLevel overworld = server.overworld();
        LevelData.RespawnData spawn = overworld.getRespawnData();
        return new TeleportTransition(overworld, Vec3.atBottomCenterOf(spawn.pos()), Vec3.ZERO, spawn.yaw(), spawn.pitch(),
                respawnConfig != null, false, java.util.Set.of(), post);
    }

    /** Moves the player; a move to another level triggers the dimension change criteria and tells the change-level listeners. */
    @Override
    public Entity teleport(TeleportTransition transition) {
        ServerLevel origin = level();
        Entity moved = super.teleport(transition);
        if (moved != null && transition.newLevel() != origin) {
            net.minecraft.advancements.triggers.CriteriaTriggers.CHANGED_DIMENSION.trigger(this, origin.dimension(), transition.newLevel().dimension());
            for (Hooks.PlayerChangeLevel listener : Hooks.PLAYER_CHANGE_LEVEL) listener.changed(this, origin, transition.newLevel());
        }
        return moved;
    }

    // ---- player actions ----

    /** Right-click on a block face: the use-block listeners, then the block with the item, then the block alone, then the item. */
    public InteractionResult useItemOn(InteractionHand hand, BlockHitResult hit) {
        for (Hooks.UseBlock listener : Hooks.USE_BLOCK) {
            InteractionResult r = listener.use(this, level(), hand, hit);
            if (!(r instanceof InteractionResult.Pass)) return r;
        }
        ItemStack stack = getItemInHand(hand);
        BlockState state = level().getBlockState(hit.getBlockPos());
        if (!isSpectator()) {
            InteractionResult r = state.useItemOn(stack, level(), this, hand, hit);
            if (r.consumesAction()) return r;
            if (r instanceof InteractionResult.TryEmptyHandInteraction && hand == InteractionHand.MAIN_HAND) {
                InteractionResult empty = state.useWithoutItem(level(), this, hit);
                if (empty.consumesAction()) return empty;
            }
        }
        if (stack.isEmpty()) return InteractionResult.PASS;
        return stack.getItem().useOn(new UseOnContext(this, hand, hit));
    }

    /** Right-click in the air with the item in the hand. */
    public InteractionResult useItem(InteractionHand hand) {
        return getItemInHand(hand).getItem().use(level(), this, hand);
    }

    /** Right-click on an entity: the use-entity listeners, then the entity. */
    public InteractionResult interactOn(Entity entity, InteractionHand hand) {
        EntityHitResult hit = new EntityHitResult(entity);
        for (Hooks.UseEntity listener : Hooks.USE_ENTITY) {
            InteractionResult r = listener.use(this, level(), hand, entity, hit);
            if (!(r instanceof InteractionResult.Pass)) return r;
        }
        return entity.interact(this, hand, hit.getLocation());
    }

    /** Breaks the block as the player does: the before listeners may cancel; drops unless creative; then the after listeners. */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = level();
        BlockState state = level.getBlockState(pos);
        BlockEntity be = level.getBlockEntity(pos);
        for (Hooks.BlockBreakBefore listener : Hooks.BLOCK_BREAK_BEFORE) if (!listener.allow(level, this, pos, state, be)) return false;
        if (state.isAir()) return false;
        Block block = state.getBlock();
        BlockState broken = block.playerWillDestroy(level, pos, state, this);
        if (!level.removeBlock(pos, false)) return false;
        block.destroy(level, pos, broken);
        if (!isCreative() && (!broken.requiresCorrectToolForDrops() || getMainHandItem().isCorrectToolForDrops(broken))) {
            Block.dropResources(broken, level, pos, be);
        }
        for (Hooks.BlockBreakAfter listener : Hooks.BLOCK_BREAK_AFTER) listener.broken(level, this, pos, broken, be);
        return true;
    }

    public record RespawnConfig(LevelData.RespawnData respawnData, boolean forced) {
    }

    public net.minecraft.server.PlayerAdvancements getAdvancements() {
        return advancements;
    }
}
