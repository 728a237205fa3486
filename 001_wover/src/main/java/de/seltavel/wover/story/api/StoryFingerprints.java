package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.core.api.codec.WoverCodecs;
import de.seltavel.wover.entrypoint.LibWoverStory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Checks that the dimensions recorded in the story state are the ones that
 * were loaded.
 *
 * <p>Each dimension gets a random ID saved in its own data storage; the story
 * state records the IDs, and {@link #check} reports every dimension whose
 * saved ID no longer matches.
 */
public final class StoryFingerprints {
    /**
     * The ID saved into a dimension's own data storage.
     */
    public static final class Data extends SavedData {
        public static final Codec<Data> CODEC = RecordCodecBuilder.create(
                i -> i
                        .group(UUIDUtil.STRING_CODEC.fieldOf("id").forGetter(Data::id))
                        .apply(i, Data::new)
        );

        /**
         * Data::create is the factory used when a dimension has no stored fingerprint yet.
         */
        public static final SavedDataType<Data> TYPE = new SavedDataType<>(
                LibWoverStory.C.id("wover_story_fingerprint"),
                Data::create,
                CODEC,
                DataFixTypes.LEVEL
        );

        private final UUID id;

        private Data(UUID id) {
            this.id = id;
        }

        /**
         * Each new fingerprint gets a fresh random UUID.
         */
        private static Data create() {
            Data data = new Data(UUID.randomUUID());
            // Marked dirty so the new ID is written on the next save. Otherwise the next load
            // could find no ID, and check would report ID_MISSING.
            data.setDirty();
            return data;
        }

        public UUID id() {
            return this.id;
        }
    }

    /** One way a dimension can fail to match its recorded fingerprint. */
    public enum Problem {
        /** The world was loaded but contains no such dimension. */
        LEVEL_MISSING,
        /** The dimension exists but carries no ID. */
        ID_MISSING,
        /** The dimension carries an ID, but not the recorded one. */
        ID_CHANGED
    }

    /**
     * A dimension that does not match its recorded fingerprint.
     *
     * @param found present only for {@link Problem#ID_CHANGED}
     */
    public record Mismatch(Identifier dimension, Problem problem, UUID expected, Optional<UUID> found) {
        public static final Codec<Mismatch> CODEC = RecordCodecBuilder.create(
                i -> i
                        .group(
                                Identifier.CODEC.fieldOf("dimension").forGetter(Mismatch::dimension),
                                WoverCodecs.enumOf(Problem.class).fieldOf("problem").forGetter(Mismatch::problem),
                                UUIDUtil.STRING_CODEC.fieldOf("expected").forGetter(Mismatch::expected),
                                UUIDUtil.STRING_CODEC.optionalFieldOf("found").forGetter(Mismatch::found)
                        )
                        .apply(i, Mismatch::new)
        );
    }

    /**
     * How {@link #check} asks where a fingerprint stands.
     */
    public interface Lookup {
        boolean hasLevel(Identifier dimension);

        /** Empty when the level has no fingerprint. */
        Optional<UUID> idOf(Identifier dimension);
    }

    private StoryFingerprints() {
    }

    /**
     * Creates the dimension's fingerprint if it has none and records it in the
     * story state, returning the ID.
     */
    public static UUID touch(ServerLevel level) {
        // computeIfAbsent creates the fingerprint only once, so repeated calls return the same ID.
        UUID id = level.getDataStorage().computeIfAbsent(Data.TYPE).id();
        StoryState.get(level.getServer()).recordFingerprint(level.dimension().identifier(), id);
        return id;
    }

    /**
     * Like {@link #touch}, but replaces the fingerprint recorded in the story
     * state.
     */
    public static UUID rerecord(ServerLevel level) {
        UUID id = level.getDataStorage().computeIfAbsent(Data.TYPE).id();
        // The only difference from touch: the story state is updated through replaceFingerprint
        // instead of recordFingerprint.
        StoryState.get(level.getServer()).replaceFingerprint(level.dimension().identifier(), id);
        return id;
    }

    /**
     * Every recorded dimension that does not match its fingerprint.
     */
    public static List<Mismatch> check(MinecraftServer server) {
        return check(StoryState.get(server).fingerprints(), new Lookup() {
            @Override
            public boolean hasLevel(Identifier dimension) {
                // A dimension counts as present when the server has a level loaded under that key.
                return server.getLevel(ResourceKey.create(Registries.DIMENSION, dimension)) != null;
            }

            @Override
            public Optional<UUID> idOf(Identifier dimension) {
                ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, dimension));
                if (level == null) return Optional.empty();
                // Uses get, not computeIfAbsent, so checking never creates a fingerprint. An
                // absent one yields ID_MISSING.
                return Optional.ofNullable(level.getDataStorage().get(Data.TYPE)).map(Data::id);
            }
        });
    }

    /** The scan, free of the server it runs against. */
    public static List<Mismatch> check(Map<Identifier, UUID> recorded, Lookup lookup) {
        List<Mismatch> mismatches = new ArrayList<>();
        // Only recorded dimensions are scanned, so an empty map yields an empty list. Output order
        // follows the map's iteration order.
        recorded.forEach((dimension, expected) -> {
            if (!lookup.hasLevel(dimension)) {
                mismatches.add(new Mismatch(dimension, Problem.LEVEL_MISSING, expected, Optional.empty()));
                // Skips the ID lookup, because a missing level has no storage to read.
                return;
            }

            Optional<UUID> found = lookup.idOf(dimension);
            if (found.isEmpty()) {
                mismatches.add(new Mismatch(dimension, Problem.ID_MISSING, expected, Optional.empty()));
            } else if (!found.get().equals(expected)) {
                mismatches.add(new Mismatch(dimension, Problem.ID_CHANGED, expected, found));
            }
        });
        return mismatches;
    }
}
