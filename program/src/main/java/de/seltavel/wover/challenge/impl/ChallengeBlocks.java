package de.seltavel.wover.challenge.impl;

import de.seltavel.wover.entrypoint.LibWoverSets;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.jetbrains.annotations.ApiStatus;

/**
 * The controller blocks and their block entity type.
 */
@ApiStatus.Internal
public final class ChallengeBlocks {
    /**
     * Declared before CONTROLLER_ENTITY so the set already exists when the type is built. Each
     * ChallengeControllerBlock adds itself to it in its constructor.
     */
    public static final Set<Block> CONTROLLERS = new HashSet<>();
    public static final BlockEntityType<ChallengeControllerBlockEntity> CONTROLLER_ENTITY = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE,
            LibWoverSets.C.id("challenge_controller"),
            new BlockEntityType<>(ChallengeControllerBlockEntity::new, CONTROLLERS)
    );

    private ChallengeBlocks() {
    }

    /**
     * Calling this loads the class, which registers CONTROLLER_ENTITY.
     */
    public static void initialize() {
        //do nothing and make sure, that all static objects are initialized
    }
}
