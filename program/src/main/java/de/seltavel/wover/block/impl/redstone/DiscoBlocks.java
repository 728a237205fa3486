/*
 * Registers the disco block-entity types, a frames data component and two client-to-server
 * payloads, then applies those payloads to the world. Each receiver drops requests from spectators
 * or from players out of reach. Otherwise it hands the values to the controller's block entity if
 * one stands at the position, or else to the lamp mutators. The lamp mutators create a lamp block
 * entity only when there is something to store and remove it again once it is plain. After any
 * lamp change they tell the controller that claims the lamp through DiscoNetworks.
 */
package de.seltavel.wover.block.impl.redstone;

import com.mojang.serialization.Codec;

import de.seltavel.wover.block.api.redstone.DiscoControllerBlock;
import de.seltavel.wover.block.api.redstone.DiscoControllerBlockEntity;
import de.seltavel.wover.block.api.redstone.DiscoFramesBlockEntity;
import de.seltavel.wover.block.api.redstone.DiscoLampBlock;
import de.seltavel.wover.block.api.redstone.DiscoLampBlockEntity;
import de.seltavel.wover.block.api.redstone.DiscoNetworks;
import de.seltavel.wover.entrypoint.LibWoverSets;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.ApiStatus;

/**
 * Wires the disco system to the server: registers its data component and block-entity types, and
 * answers the client payloads. Everything here is an implementation detail of
 * {@link de.seltavel.wover.block.api.redstone.DiscoControllerBlock} and
 * {@link de.seltavel.wover.block.api.redstone.DiscoLampBlock}.
 */
@ApiStatus.Internal
public final class DiscoBlocks {
    /** The controller blocks, valid blocks for {@link #CONTROLLER_ENTITY}. */
    public static final Set<Block> CONTROLLERS = new HashSet<>();

    /** The lamp blocks, valid blocks for {@link #LAMP_ENTITY}. */
    public static final Set<Block> LAMPS = new HashSet<>();

    /**
     * Static fields initialise in textual order, so LAMPS must stay declared above this line;
     * moved below, a null set would be handed to the type.
     */
    public static final BlockEntityType<DiscoLampBlockEntity> LAMP_ENTITY = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE,
            LibWoverSets.C.id("disco_lamp"),
            new BlockEntityType<>(DiscoLampBlockEntity::new, LAMPS)
    );

    /**
     * Same ordering rule as the lamp type: CONTROLLERS must be initialised before this field.
     */
    public static final BlockEntityType<DiscoControllerBlockEntity> CONTROLLER_ENTITY = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE,
            LibWoverSets.C.id("disco_controller"),
            new BlockEntityType<>(DiscoControllerBlockEntity::new, CONTROLLERS)
    );

    /** The ordered list of frames (1 to 64 of them, each in 0..63). */
    public static final DataComponentType<List<Integer>> FRAMES = Registry.register(
            BuiltInRegistries.DATA_COMPONENT_TYPE,
            LibWoverSets.C.id("disco_frames"),
            DataComponentType.<List<Integer>>builder()
                    .persistent(Codec.intRange(0, 63).listOf(1, 64))
                    .networkSynchronized(ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(64)))
                    .build()
    );

    /**
     * Only static members; never instantiated.
     */
    private DiscoBlocks() {
    }

    /** Registers the payloads and their server-side handling. */
    public static void initialize() {
        // Both payload types are registered for the serverbound play phase with their stream
        // codecs, ahead of the receivers below that handle them.
        PayloadTypeRegistry.serverboundPlay().register(SetDiscoFramesPayload.TYPE, SetDiscoFramesPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SetDiscoControlsPayload.TYPE, SetDiscoControlsPayload.STREAM_CODEC);

        // One payload serves two targets: a controller takes chase and wave, a lamp takes chase as
        // its offset.
        ServerPlayNetworking.registerGlobalReceiver(SetDiscoControlsPayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();

            // The range check allows one extra block beyond normal interaction reach; failing
            // requests are dropped without any reply to the client.
            if (!player.isWithinBlockInteractionRange(payload.pos(), 1) || player.isSpectator()) {
                return;
            }

            if (player.level().getBlockEntity(payload.pos()) instanceof DiscoControllerBlockEntity controller) {
                controller.setControls(payload.chase(), payload.wave());
            } else {
                // Wave is ignored on this path; setLampOffset itself returns early when the
                // position holds no plain lamp, so stray positions change nothing.
                setLampOffset(player.level(), payload.pos(), payload.chase());
            }
        });

        ServerPlayNetworking.registerGlobalReceiver(SetDiscoFramesPayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();

            if (!player.isWithinBlockInteractionRange(payload.pos(), 1) || player.isSpectator()) {
                return;
            }

            // Both branches work in the player's own level, so a position is only looked up in the
            // dimension the sender is in.
            ServerLevel level = player.level();
            if (level.getBlockEntity(payload.pos()) instanceof DiscoControllerBlockEntity controller) {
                controller.setFrames(payload.frames());
            } else {
                // Validation of the frames against the lamp's colour count happens inside
                // setLampFrames.
                setLampFrames(level, payload.pos(), payload.frames());
            }
        });
    }

    // LAMP MUTATION

    /**
     * Sets the frames of a lamp, creating its block entity if needed. An empty list drops the
     * lamp's own frames and removes the block entity once it is plain.
     */
    public static void setLampFrames(ServerLevel level, BlockPos pos, List<Integer> frames) {
        BlockState state = level.getBlockState(pos);
        // A block that is also a controller is skipped here; controller frames go through its
        // block entity in the receiver instead.
        if (!(state.getBlock() instanceof DiscoLampBlock block) || block instanceof DiscoControllerBlock) {
            return;
        }

        // An empty list means reset: only an existing lamp entity is touched, and none is created.
        if (frames.isEmpty()) {
            if (level.getBlockEntity(pos) instanceof DiscoLampBlockEntity lamp) {
                lamp.dropOwnFrames();

                // Dropping frames may leave the entity holding nothing else, in which case it is
                // removed so default lamps carry no block entity.
                if (lamp.isPlain()) {
                    level.removeBlockEntity(pos);
                }
            }
        } else {
            // An invalid list returns before lampChanged, so the claiming controller is not
            // notified of a rejected request.
            if (!DiscoFramesBlockEntity.validFrames(frames, block.settings().colours())) {
                return;
            }

            if (level.getBlockEntity(pos) instanceof DiscoLampBlockEntity lamp) {
                lamp.setFrames(frames);
            } else {
                level.setBlockEntity(new DiscoLampBlockEntity(pos, state, frames));
            }
            // Sends the new block-entity data to clients so they see the new frames.
            level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS);
        }
        // Runs for both branches, including an empty list at a position that had no entity.
        lampChanged(level, pos);
    }

    /** Sets the offset of a lamp, creating its block entity only for a non-zero offset (mod 64). */
    public static void setLampOffset(ServerLevel level, BlockPos pos, int offset) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof DiscoLampBlock) || state.getBlock() instanceof DiscoControllerBlock) {
            return;
        }

        // Null when the lamp has no block entity yet.
        DiscoLampBlockEntity lamp = level.getBlockEntity(pos) instanceof DiscoLampBlockEntity be ? be : null;
        if (lamp == null) {
            // Offsets that are multiples of 64 count as no offset: 0, 64 and -128 all give 0 and
            // create nothing, while -1 gives 63 and creates an entity.
            if (Math.floorMod(offset, 64) == 0) {
                return;
            }
            lamp = new DiscoLampBlockEntity(pos, state);
            level.setBlockEntity(lamp);
        }
        lamp.setOffset(offset);

        // Covers resetting the offset of a lamp with no other settings, which removes its entity
        // again.
        if (lamp.isPlain()) {
            level.removeBlockEntity(pos);
        }
        lampChanged(level, pos);
    }

    /**
     * A lamp's configuration just changed; tells the controller that claims it, if any.
     */
    private static void lampChanged(ServerLevel level, BlockPos pos) {
        // Null when no controller claims this lamp; the claim stores the controller position as a
        // packed long, decoded by BlockPos.of.
        DiscoNetworks.Claim claim = DiscoNetworks.claimOf(level, pos);
        if (claim != null
                && level.getBlockEntity(BlockPos.of(claim.controller())) instanceof DiscoControllerBlockEntity controller) {
            // Skipped if the claimed position no longer holds a controller entity.
            controller.lampFramesChanged();
        }
    }
}
