// Stand-in for Minecraft (not served from Maven Central): a level as seen by blocks: ticks, sounds, events, the server.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;

public interface LevelAccessor extends CommonLevelAccessor, ScheduledTickAccess {
    MinecraftServer getServer();

    RandomSource getRandom();

    boolean isClientSide();

    default void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch);

    default void levelEvent(int type, BlockPos pos, int data) {
        levelEvent(null, type, pos, data);
    }

    void levelEvent(Entity except, int type, BlockPos pos, int data);

    void gameEvent(Entity source, Holder<GameEvent> event, Vec3 pos);

    default void gameEvent(Holder<GameEvent> event, BlockPos pos, GameEvent.Context context) {
        gameEvent(context.sourceEntity(), event, Vec3.atCenterOf(pos));
    }

    default void gameEvent(Entity source, Holder<GameEvent> event, BlockPos pos) {
        gameEvent(source, event, Vec3.atCenterOf(pos));
    }
}
