// Stand-in for Minecraft (not served from Maven Central): a level: its dimension key, time, weather and the shared block helpers; the server level holds the blocks.
package net.minecraft.world.level;

import com.mojang.serialization.Codec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Level implements LevelAccessor {
    public static final Codec<ResourceKey<Level>> RESOURCE_KEY_CODEC = ResourceKey.codec(Registries.DIMENSION);
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));
    public static final int TICKS_PER_DAY = 24000;

    private final ResourceKey<Level> dimension;
    private final boolean isClientSide;
    protected final RandomSource random = RandomSource.create();
    protected long gameTime;
    protected long dayTime;
    protected float rainLevel;
    protected float thunderLevel;
    private DamageSources damageSources;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    /** The time of day of the overworld clock, in ticks since the world began. */
    public long getOverworldClockTime() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    /** Dark from dusk (tick 13000 of the day) to dawn (tick 23000). */
    public boolean isDarkOutside() {
        long t = Math.floorMod(dayTime, TICKS_PER_DAY);
        return t >= 13000 && t < 23000;
    }

    /**
     * Ignores partialTick; Minecraft interpolates the rain level between ticks.
     */
    public float getRainLevel(float partialTick) {
        return rainLevel;
    }

    /**
     * Ignores partialTick; Minecraft interpolates thunder between ticks and scales it by the rain
     * level.
     */
    public float getThunderLevel(float partialTick) {
        return thunderLevel;
    }

    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(registryAccess());
        return damageSources;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    public boolean hasNeighborSignal(BlockPos pos) {
        return getBestNeighborSignal(pos) > 0;
    }

    /** The strongest signal the six neighbours send towards the block. */
    public int getBestNeighborSignal(BlockPos pos) {
        int best = 0;
        for (Direction d : Direction.values()) best = Math.max(best, getSignal(pos.relative(d), d));
        return best;
    }

    public int getSignal(BlockPos pos, Direction direction) {
        // Reads only the neighbour's own signal; Minecraft also counts strong power passed through
        // a conductive block.
        BlockState state = getBlockState(pos);
        return state.isSignalSource() ? state.getSignal(this, pos, direction) : 0;
    }

    /** No block shape or other entity's box meets the entity's box. */
    public boolean noCollision(Entity entity, AABB box) {
        // Any pickable non-spectator entity blocks here; Minecraft counts only entities the mover
        // collides with, such as boats, and also checks the world border.
        return noBlockCollision(box) && getEntities(entity, box, e -> !e.isSpectator() && e.isPickable()).isEmpty();
    }

    public boolean noCollision(AABB box) {
        return noCollision(null, box);
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
    }

    /**
     * Does nothing unless a subclass overrides it, as do the level-event, game-event and
     * block-update methods below; Minecraft's server level sends these on to players and
     * listeners.
     */
    @Override
    public void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(Entity except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        playSound(except, x, y, z, sound.value(), source, volume, pitch);
    }

    @Override
    public void levelEvent(Entity except, int type, BlockPos pos, int data) {
    }

    @Override
    public void gameEvent(Entity source, Holder<GameEvent> event, Vec3 pos) {
    }

    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dimension.identifier() + "]";
    }
}
