package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.core.api.codec.WoverCodecs;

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
 * The world fingerprint.
 *
 * <p>Every dimension touched is tagged with a UUID created <em>once</em> and stored as a vanilla
 * {@link SavedData}. The server remembers every UUID it has handed out in {@link StoryState}; a
 * later {@link #check} reports every dimension that no longer answers with its recorded UUID.
 */
public final class StoryFingerprints {

    /** The UUID of this dimension. */
    public static final class Data extends SavedData {
        /**
         * Only the UUID is saved, as a string under "id"; the dimension key is not part of the
         * saved data.
         */
        public static final Codec<Data> CODEC = RecordCodecBuilder.create(inst -> inst.group(
                UUIDUtil.STRING_CODEC.fieldOf("id").forGetter(Data::id)
        ).apply(inst, Data::new));

        /**
         * Data::create is the factory for a dimension that has no saved fingerprint yet, so a
         * missing fingerprint always becomes a fresh random UUID.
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
         * Marking the new data dirty makes the UUID get written out; otherwise it could be
         * generated again on the next load and the dimension would then report ID_CHANGED.
         */
        private static Data create() {
            Data data = new Data(UUID.randomUUID());
            data.setDirty();
            return data;
        }

        public UUID id() {
            return this.id;
        }
    }

    public enum Problem {
        /** The dimension whose UUID was recorded no longer exists. */
        LEVEL_MISSING,
        /** The dimension exists, but holds no fingerprint. */
        ID_MISSING,
        /** The dimension holds a different UUID. */
        ID_CHANGED
    }

    /**
     * found is empty for LEVEL_MISSING and ID_MISSING and present only for ID_CHANGED; the codec
     * leaves the "found" field out when it is empty.
     */
    public record Mismatch(Identifier dimension, Problem problem, UUID expected, Optional<UUID> found) {
        public static final Codec<Mismatch> CODEC = RecordCodecBuilder.create(inst -> inst.group(
                Identifier.CODEC.fieldOf("dimension").forGetter(Mismatch::dimension),
                WoverCodecs.enumOf(Problem.class).fieldOf("problem").forGetter(Mismatch::problem),
                UUIDUtil.STRING_CODEC.fieldOf("expected").forGetter(Mismatch::expected),
                UUIDUtil.STRING_CODEC.optionalFieldOf("found").forGetter(Mismatch::found)
        ).apply(inst, Mismatch::new));
    }

    /** The view of a world that {@link #check} needs. */
    public interface Lookup {
        boolean hasLevel(Identifier dimension);

        /** The UUID stored in the dimension — or the absence of that data. */
        Optional<UUID> idOf(Identifier dimension);
    }

    private StoryFingerprints() {
    }

    /**
     * Creates the dimension UUID if it is missing and remembers it in the {@link StoryState}.
     */
    public static UUID touch(ServerLevel level) {
        // The first touch of a dimension creates its UUID, and later touches return the stored
        // one.
        Data data = level.getDataStorage().computeIfAbsent(Data.TYPE);
        StoryState.get(level.getServer()).recordFingerprint(level.dimension().identifier(), data.id());
        return data.id();
    }

    /**
     * <em>Overwrites</em> the record with the UUID found in the dimension. The dimension UUID itself
     * is left untouched.
     */
    public static UUID rerecord(ServerLevel level) {
        // If the dimension has no fingerprint yet, one is created here first, so the record is
        // then replaced with that new UUID.
        Data data = level.getDataStorage().computeIfAbsent(Data.TYPE);
        StoryState.get(level.getServer()).replaceFingerprint(level.dimension().identifier(), data.id());
        return data.id();
    }

    /** Does every remembered dimension still answer with its UUID? */
    public static List<Mismatch> check(MinecraftServer server) {
        return check(StoryState.get(server).fingerprints(), new Lookup() {
            @Override
            public boolean hasLevel(Identifier dimension) {
                // Only levels the running server knows count as present.
                return server.getLevel(ResourceKey.create(Registries.DIMENSION, dimension)) != null;
            }

            @Override
            public Optional<UUID> idOf(Identifier dimension) {
                ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, dimension));
                if (level == null) return Optional.empty();
                // get rather than computeIfAbsent, so a check never creates a fingerprint and a
                // missing one shows up as ID_MISSING.
                return Optional.ofNullable(level.getDataStorage().get(Data.TYPE)).map(Data::id);
            }
        });
    }

    /** The check without a running server — all error cases in one go. */
    public static List<Mismatch> check(Map<Identifier, UUID> recorded, Lookup lookup) {
        List<Mismatch> mismatches = new ArrayList<>();
        // Each recorded dimension yields at most one mismatch, in map iteration order, and an
        // empty map yields an empty list. Existence is tested first, so idOf is only asked about
        // dimensions that exist.
        recorded.forEach((dimension, expected) -> {
            if (!lookup.hasLevel(dimension)) {
                mismatches.add(new Mismatch(dimension, Problem.LEVEL_MISSING, expected, Optional.empty()));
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
