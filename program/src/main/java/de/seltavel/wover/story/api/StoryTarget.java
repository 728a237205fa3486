package de.seltavel.wover.story.api;

import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;

import org.jetbrains.annotations.Nullable;

/**
 * A place referenced from data: an NPC, a fixed position or a structure.
 * <p>
 * Exactly one field is set: {@code npc}, {@code structure} or {@code pos}. Only a {@code pos} target
 * may declare a {@code dimension}.
 *
 * @param npc       the character to be at
 * @param pos       the fixed world position (possibly qualified by a {@code dimension})
 * @param dimension the dimension a {@code pos} lies in, if declared
 * @param structure a structure reference
 */
public record StoryTarget(Optional<Identifier> npc, Optional<BlockPos> pos,
                          Optional<ResourceKey<Level>> dimension, Optional<ContentRef<Structure>> structure) {
    /**
     * The check runs only on decode. The constructor and factory methods skip it, so code can
     * still build a target with no kind or several kinds.
     */
    public static final Codec<StoryTarget> CODEC = RecordCodecBuilder.<StoryTarget>create(i -> i.group(
            Identifier.CODEC.optionalFieldOf("npc").forGetter(StoryTarget::npc),
            BlockPos.CODEC.optionalFieldOf("pos").forGetter(StoryTarget::pos),
            Level.RESOURCE_KEY_CODEC.optionalFieldOf("dimension").forGetter(StoryTarget::dimension),
            ContentRef.codec(Registries.STRUCTURE).optionalFieldOf("structure").forGetter(StoryTarget::structure)
    ).apply(i, StoryTarget::new)).validate(StoryTarget::validate);

    private DataResult<StoryTarget> validate() {
        // Counts the kinds that are set; for example npc plus pos gives 2 and is rejected, as is
        // 0.
        int kinds = (npc.isPresent() ? 1 : 0) + (pos.isPresent() ? 1 : 0) + (structure.isPresent() ? 1 : 0);
        if (kinds != 1) return DataResult.error(() -> "A target names exactly one of npc, pos and structure");
        // Also rejects a dimension paired with an npc or structure target.
        if (dimension.isPresent() && pos.isEmpty()) return DataResult.error(() -> "Only a pos target has a dimension");
        return DataResult.success(this);
    }

    /** An NPC target from the NPC's key. */
    public static StoryTarget npc(NpcKey npc) {
        return npc(npc.key().identifier());
    }

    public static StoryTarget npc(Identifier npc) {
        return new StoryTarget(Optional.of(npc), Optional.empty(), Optional.empty(), Optional.empty());
    }

    /** A fixed position, qualified by the dimension it lies in. */
    public static StoryTarget at(BlockPos pos, ResourceKey<Level> dimension) {
        // immutable() keeps a mutable position passed in from changing the stored target later.
        return new StoryTarget(Optional.empty(), Optional.of(pos.immutable()),
                Optional.of(dimension), Optional.empty());
    }

    /** A fixed position without a dimension. */
    public static StoryTarget at(BlockPos pos) {
        return new StoryTarget(Optional.empty(), Optional.of(pos.immutable()), Optional.empty(), Optional.empty());
    }

    /** A structure target. */
    public static StoryTarget structure(ContentRef<Structure> structure) {
        return new StoryTarget(Optional.empty(), Optional.empty(), Optional.empty(), Optional.of(structure));
    }

    /** Single-line form: {@code npc <id>} / {@code pos x y z [dim]} / {@code structure ref}. */
    public String toCompact() {
        // Checked in the order npc, structure, pos; a valid target has exactly one set.
        if (npc.isPresent()) return "npc " + npc.get();
        if (structure.isPresent()) return "structure " + structure.get();
        // ZERO is reached only when no kind is set, which decoding rejects.
        BlockPos p = pos.orElse(BlockPos.ZERO);
        // For example, pos (1, 64, -3) with dimension minecraft:the_nether gives "pos 1 64 -3
        // minecraft:the_nether".
        return "pos " + p.getX() + " " + p.getY() + " " + p.getZ()
                + dimension.map(d -> " " + d.identifier()).orElse("");
    }

    /** Parses the compact form back; empty on any malformed input. */
    public static Optional<StoryTarget> parse(@Nullable String text) {
        if (text == null) return Optional.empty();
        // Blank input becomes [""] and falls to the default case, so parts[0] always exists.
        String[] parts = text.trim().split("\\s+");
        try {
            return switch (parts[0]) {
                case "npc" -> {
                    // A wrong token count or an unparseable id yields empty.
                    Identifier id = parts.length == 2 ? Identifier.tryParse(parts[1]) : null;
                    yield id == null ? Optional.empty() : Optional.of(npc(id));
                }
                case "structure" -> {
                    if (parts.length != 2) yield Optional.empty();
                    // The reference is read through its codec as a JSON string, so it must be a
                    // single token.
                    yield ContentRef.codec(Registries.STRUCTURE)
                            .parse(JsonOps.INSTANCE, new JsonPrimitive(parts[1]))
                            .result().map(StoryTarget::structure);
                }
                case "pos" -> {
                    if (parts.length != 4 && parts.length != 5) yield Optional.empty();
                    // A non-integer or out-of-range coordinate throws NumberFormatException, which
                    // is caught below.
                    BlockPos pos = new BlockPos(Integer.parseInt(parts[1]),
                            Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
                    if (parts.length == 4) yield Optional.of(at(pos));
                    // The optional fifth token is the dimension id; an unparseable one makes the
                    // whole target empty.
                    Identifier dimension = Identifier.tryParse(parts[4]);
                    yield dimension == null ? Optional.empty()
                            : Optional.of(at(pos, ResourceKey.create(Registries.DIMENSION, dimension)));
                }
                default -> Optional.empty();
            };
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }
}
