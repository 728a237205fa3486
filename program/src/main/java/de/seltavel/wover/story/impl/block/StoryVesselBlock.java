package de.seltavel.wover.story.impl.block;

import de.seltavel.wover.story.impl.VesselItems;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.ApiStatus;

/**
 * A vessel block (kind {@code story/vessel}): holds a downed NPC as a {@link VesselBlockEntity},
 * with the particle and sound its kind inputs name.
 */
@ApiStatus.Internal
public class StoryVesselBlock extends Block implements EntityBlock {
    private final Identifier particle;
    private final Identifier sound;

    public StoryVesselBlock(Properties properties, Identifier particle, Identifier sound) {
        super(properties);
        this.particle = particle;
        this.sound = sound;
    }

    /** The particle the vessel shows. */
    public Identifier particle() {
        return particle;
    }

    /** The sound the vessel plays. */
    public Identifier sound() {
        return sound;
    }

    /** A vessel broken by a player is picked up: it has no loot, the vessel item of its NPC drops instead. */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (level instanceof ServerLevel serverLevel) VesselItems.pickUp(serverLevel, pos, player);
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new VesselBlockEntity(pos, state);
    }
}
