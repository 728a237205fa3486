package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Util;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * What a compass can point at.
 * <p>
 * Exactly one of the five ways is set,
 * <ul>
 *     <li>{@code npc} - a character</li>
 *     <li>{@code npc_home} - the home of a character</li>
 *     <li>{@code structure} - a structure, an id or a {@code #tag}</li>
 *     <li>{@code nearest_structure} - like {@code structure}, but following the player</li>
 *     <li>{@code pos} - a fixed block position, optionally in a specific dimension</li>
 * </ul>
 */
public record CompassLocation(
        Optional<Identifier> npc,
        Optional<Identifier> npcHome,
        Optional<ContentRef<Structure>> structure,
        Optional<ContentRef<Structure>> nearestStructure,
        Optional<BlockPos> pos,
        Optional<ResourceKey<Level>> dimension
) {
    public static final int RESEARCH_DISTANCE = 512;

    /**
     * Validation runs after decoding, so json that names no way or several ways fails to load.
     */
    public static final Codec<CompassLocation> CODEC = RecordCodecBuilder.<CompassLocation>create(i -> i.group(
            Identifier.CODEC.optionalFieldOf("npc").forGetter(CompassLocation::npc),
            Identifier.CODEC.optionalFieldOf("npc_home").forGetter(CompassLocation::npcHome),
            ContentRef.codec(Registries.STRUCTURE).optionalFieldOf("structure").forGetter(CompassLocation::structure),
            ContentRef.codec(Registries.STRUCTURE).optionalFieldOf("nearest_structure").forGetter(CompassLocation::nearestStructure),
            BlockPos.CODEC.optionalFieldOf("pos").forGetter(CompassLocation::pos),
            Level.RESOURCE_KEY_CODEC.optionalFieldOf("dimension").forGetter(CompassLocation::dimension)
    ).apply(i, CompassLocation::new)).validate(CompassLocation::validate);

    public CompassLocation {
        // A mutable position from the caller is stored as an immutable copy, so key() and equality
        // do not change when the caller moves it.
        pos = pos.map(BlockPos::immutable);
    }

    private DataResult<CompassLocation> validate() {
        // dimension is not counted as a way, because it only qualifies pos.
        int kinds = (npc.isPresent() ? 1 : 0)
                + (npcHome.isPresent() ? 1 : 0)
                + (structure.isPresent() ? 1 : 0)
                + (nearestStructure.isPresent() ? 1 : 0)
                + (pos.isPresent() ? 1 : 0);
        if (kinds != 1) return DataResult.error(() -> "A compass location names exactly one of npc, npc_home, structure, nearest_structure and pos");
        // A dimension without a pos is rejected, because key() and target() read it only for a
        // pos.
        if (dimension.isPresent() && pos.isEmpty()) return DataResult.error(() -> "Only a pos location has a dimension");
        return DataResult.success(this);
    }

    public static CompassLocation npc(Identifier npc) {
        return new CompassLocation(Optional.of(npc), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
    }

    public static CompassLocation npc(NpcKey npc) {
        return npc(npc.key().identifier());
    }

    public static CompassLocation npcHome(Identifier npc) {
        return new CompassLocation(Optional.empty(), Optional.of(npc), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
    }

    public static CompassLocation npcHome(NpcKey npc) {
        return npcHome(npc.key().identifier());
    }

    public static CompassLocation structure(ContentRef<Structure> structure) {
        return new CompassLocation(Optional.empty(), Optional.empty(), Optional.of(structure), Optional.empty(), Optional.empty(), Optional.empty());
    }

    public static CompassLocation nearestStructure(ContentRef<Structure> structure) {
        return new CompassLocation(Optional.empty(), Optional.empty(), Optional.empty(), Optional.of(structure), Optional.empty(), Optional.empty());
    }

    public static CompassLocation at(BlockPos pos, ResourceKey<Level> dimension) {
        return new CompassLocation(Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.of(pos), Optional.of(dimension));
    }

    public static CompassLocation at(BlockPos pos) {
        return new CompassLocation(Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.of(pos), Optional.empty());
    }

    /**
     * A stable key for this place,
     * {@code npc story:herbalist}, {@code npc_home story:herbalist},
     * {@code structure #minecraft:village}, {@code nearest_structure #minecraft:village},
     * {@code pos 1207 70 2031 minecraft:overworld}
     */
    public String key() {
        // With exactly one way set, the first check that matches is the only one, so the key names
        // that way.
        if (npc.isPresent()) return "npc " + npc.get();
        if (npcHome.isPresent()) return "npc_home " + npcHome.get();
        if (structure.isPresent()) return "structure " + structure.get();
        if (nearestStructure.isPresent()) return "nearest_structure " + nearestStructure.get();

        // The ZERO fallback is reached only by a location built directly with no way set.
        final BlockPos p = pos.orElse(BlockPos.ZERO);
        return "pos " + p.getX() + " " + p.getY() + " " + p.getZ()
                + dimension.map(d -> " " + d.identifier()).orElse("");
    }

    /**
     * The character this place points at, either directly or by its home
     */
    public Optional<Identifier> character() {
        // npc wins over npcHome, although a valid location sets only one of them.
        return npc.or(() -> npcHome);
    }

    /**
     * Whether this is a structure or a block position
     */
    public boolean isFixed() {
        // Characters and nearest structures are not fixed, since their position can change.
        return structure.isPresent() || pos.isPresent();
    }

    /**
     * Whether this is a nearest structure location
     */
    public boolean followsPlayer() {
        return nearestStructure.isPresent();
    }

    /**
     * The structure this place points at, whether it is the nearest one or not
     */
    public Optional<ContentRef<Structure>> anyStructure() {
        return structure.or(() -> nearestStructure);
    }

    /**
     * The story target this place describes, empty for an NPC home
     */
    public Optional<StoryTarget> target() {
        if (npc.isPresent()) return Optional.of(StoryTarget.npc(npc.get()));
        // structure and nearest_structure give the same target, so the target does not tell
        // whether it follows the player.
        if (anyStructure().isPresent()) return Optional.of(StoryTarget.structure(anyStructure().get()));
        if (pos.isPresent()) return Optional.of(dimension
                .map(d -> StoryTarget.at(pos.get(), d))
                .orElseGet(() -> StoryTarget.at(pos.get())));

        return Optional.empty();
    }

    /**
     * A default name for this place
     */
    public Component defaultName() {
        if (npc.isPresent()) return NpcKeys.npc(npc.get()).name();
        if (npcHome.isPresent()) return Component.translatable(
                "wover.story.entangled_compass.home_of",
                NpcKeys.npc(npcHome.get()).name()
        );

        if (anyStructure().isPresent()) {
            final Identifier id = anyStructure().get().id();
            // The last path segment with underscores turned to spaces, for example
            // minecraft:ancient_city gives ancient city. Without a slash, lastIndexOf gives -1 and
            // the whole path is kept.
            final String fallback = id.getPath().substring(id.getPath().lastIndexOf('/') + 1).replace('_', ' ');
            // A path ending in a slash leaves nothing, and the full id is shown instead. Otherwise
            // only the first letter is capitalised, giving Ancient city.
            final String shown = fallback.isEmpty()
                    ? id.toString()
                    : fallback.substring(0, 1).toUpperCase(Locale.ROOT) + fallback.substring(1);

            // A translation for structure.<namespace>.<path> wins when the language defines one.
            return Component.translatableWithFallback(Util.makeDescriptionId("structure", id), shown);
        }

        // As in key(), ZERO is only the fallback for a location with no way set.
        final BlockPos p = pos.orElse(BlockPos.ZERO);
        return Component.translatable("wover.story.entangled_compass.pos", p.getX(), p.getY(), p.getZ());
    }
}
