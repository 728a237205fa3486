/*
 * Describes where an NPC is teleported: to the player, to its home, or to a fixed block position
 * with an optional dimension. CODEC accepts two data forms, a plain string ("player" or "home") or
 * an object with "pos" and an optional "dimension". keyword() decodes the string form and name()
 * encodes it.
 */
package de.seltavel.wover.story.api;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public sealed interface NpcTeleportTarget {
    /** The player. */
    record ToPlayer() implements NpcTeleportTarget { public static final ToPlayer INSTANCE = new ToPlayer(); }

    /** The NPC's home point. */
    record ToHome() implements NpcTeleportTarget { public static final ToHome INSTANCE = new ToHome(); }

    /** An absolute location, with an optional dimension. */
    record At(BlockPos pos, Optional<ResourceKey<Level>> dimension) implements NpcTeleportTarget {
        public static final Codec<At> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockPos.CODEC.fieldOf("pos").forGetter(At::pos),
                Level.RESOURCE_KEY_CODEC.optionalFieldOf("dimension").forGetter(At::dimension)
        ).apply(i, At::new));
    }

    /**
     * Decoding tries the string branch first and the At object second. Encoding sends At to the
     * object branch and the two singletons to the string branch, where name() turns them into
     * keywords.
     */
    Codec<NpcTeleportTarget> CODEC = Codec.either(
            Codec.STRING.comapFlatMap(
                    NpcTeleportTarget::keyword,
                    NpcTeleportTarget::name
            ),
            At.CODEC
    ).xmap(
            e -> (NpcTeleportTarget) e.map(t -> t, t -> t),
            t -> t instanceof At at ? Either.right(at) : Either.left(t)
    );

    /**
     * Decoding fails for any string other than the two keywords, and the error lists every
     * accepted form.
     */
    private static DataResult<NpcTeleportTarget> keyword(String name) {
        return switch (name) {
            case "player" -> DataResult.success(ToPlayer.INSTANCE);
            case "home" -> DataResult.success(ToHome.INSTANCE);
            default -> DataResult.error(() -> "Unknown teleport target '" + name + "', expected \"player\", \"home\" or an object with a pos");
        };
    }

    /**
     * Any target that is not ToHome encodes as "player". At never reaches this method because
     * CODEC routes it to the object branch.
     */
    private static String name(NpcTeleportTarget target) {
        return target instanceof ToHome ? "home" : "player";
    }
}
