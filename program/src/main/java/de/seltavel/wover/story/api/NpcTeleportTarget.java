package de.seltavel.wover.story.api;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Where an NPC is teleported to.
 *
 * <ul>
 *   <li>{@link ToPlayer} – to the player
 *   <li>{@link ToHome} – to the NPC's home
 *   <li>{@link At} – a fixed spot, optionally in another dimension
 * </ul>
 *
 * <p>Datapacks: {@code "player"} or {@code "home"} as strings, {@code {"pos": [..], "dimension": ..}} for a fixed spot.
 */
public sealed interface NpcTeleportTarget permits NpcTeleportTarget.ToPlayer, NpcTeleportTarget.ToHome,
        NpcTeleportTarget.At {
    /**
     * Decoding tries the keyword string first, then the object form. Encoding sends At to the
     * object side and every other target to the string side.
     */
    Codec<NpcTeleportTarget> CODEC = Codec.either(
            Codec.STRING.comapFlatMap(NpcTeleportTarget::keyword, NpcTeleportTarget::name),
            At.CODEC
    ).xmap(
            e -> e.map(t -> t, t -> t),
            t -> t instanceof At at ? Either.right(at) : Either.left(t)
    );

    /**
     * Only "player" and "home" are accepted. Any other string fails decoding with a message
     * listing the valid forms.
     */
    private static DataResult<NpcTeleportTarget> keyword(String name) {
        return switch (name) {
            case "player" -> DataResult.success(ToPlayer.INSTANCE);
            case "home" -> DataResult.success(ToHome.INSTANCE);
            default -> DataResult.error(
                    () -> "Unknown teleport target '" + name + "', expected \"player\", \"home\" or an object with a pos"
            );
        };
    }

    private static String name(NpcTeleportTarget target) {
        // Anything that is not ToHome encodes as "player". At never gets here because CODEC
        // encodes it as an object. A new permitted type needs a case here and in keyword.
        return target instanceof ToHome ? "home" : "player";
    }

    record ToPlayer() implements NpcTeleportTarget {
        /**
         * This is the instance keyword returns. Because records compare by value, any other
         * ToPlayer still equals it.
         */
        public static final ToPlayer INSTANCE = new ToPlayer();
    }

    record ToHome() implements NpcTeleportTarget {
        /**
         * This is the instance keyword returns. Because records compare by value, any other ToHome
         * still equals it.
         */
        public static final ToHome INSTANCE = new ToHome();
    }

    record At(BlockPos pos, Optional<ResourceKey<Level>> dimension) implements NpcTeleportTarget {
        /**
         * An absent dimension decodes as Optional.empty instead of failing.
         */
        public static final Codec<At> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockPos.CODEC.fieldOf("pos").forGetter(At::pos),
                Level.RESOURCE_KEY_CODEC.optionalFieldOf("dimension").forGetter(At::dimension)
        ).apply(i, At::new));
    }
}
