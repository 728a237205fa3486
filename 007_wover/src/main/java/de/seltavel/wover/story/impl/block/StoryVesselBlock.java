package de.seltavel.wover.story.impl.block;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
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

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new VesselBlockEntity(pos, state);
    }
}
