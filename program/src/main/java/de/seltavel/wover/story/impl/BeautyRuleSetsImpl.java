package de.seltavel.wover.story.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.BeautyRuleSet;
import de.seltavel.wover.story.api.BeautyRuleSets;
import de.seltavel.wover.story.api.StoryExtensions;
import de.seltavel.wunderlib.core.api.registry.DatapackRegistryBuilder;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.ApiStatus;

/**
 * The wiring of {@link BeautyRuleSets}: the registry, and the built-in
 * default rule set.
 * <p>
 * The default is written down <em>as data</em>, at
 * {@code wover:home_beauty/default.json}, and read back through the very
 * codec a pack file goes through.
 *
 * @see BeautyRuleSets
 */
@ApiStatus.Internal
public final class BeautyRuleSetsImpl {
    /**
     * Leading slash makes the lookup absolute on the classpath, not relative to this class's
     * package.
     */
    private static final String DEFAULT_RESOURCE = "/data/wover/wover/home_beauty/default.json";

    /**
     * Ids already logged as unknown. It grows by one entry per distinct unknown id. It is guarded
     * by its own monitor because resolve is not synchronized.
     */
    private static final Set<Identifier> REPORTED = new HashSet<>();

    private static boolean didInit = false;

    private static BeautyRuleSet shipped;

    private BeautyRuleSetsImpl() {
    }

    /**
     * Registers the registry.
     */
    public static void initialize() {
        // Repeated calls are a no-op, so the registry is registered at most once. The flag is not
        // synchronized.
        if (didInit) return;
        didInit = true;
        DatapackRegistryBuilder.register(BeautyRuleSets.REGISTRY, BeautyRuleSet.CODEC, ctx -> {});
    }

    /**
     * The rule set that ships with the library. Parsed from the json on
     * first use and cached.
     */
    public static synchronized BeautyRuleSet shippedDefault() {
        // Cached after the first successful parse. The method is synchronized, so concurrent first
        // calls parse only once.
        if (shipped != null) return shipped;

        try (var in = BeautyRuleSetsImpl.class.getResourceAsStream(DEFAULT_RESOURCE)) {
            // A missing resource fails loudly rather than yielding an empty rule set.
            if (in == null) throw new IllegalStateException("missing " + DEFAULT_RESOURCE);
            JsonElement json = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)
            );
            // A codec error throws with the codec's message. Nothing is cached then, so the next
            // call parses again.
            shipped = BeautyRuleSet.CODEC.parse(JsonOps.INSTANCE, json)
                    .getOrThrow(msg -> new IllegalStateException("broken " + DEFAULT_RESOURCE + ": " + msg));
            return shipped;
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + DEFAULT_RESOURCE, e);
        }
    }

    /**
     * Looks a rule set up. An unknown id is logged once and falls back to the
     * registered default rule set, or to the shipped default if the registry
     * has neither.
     *
     * @param access the dynamic registries
     * @param id     which rule set a rating was made with
     * @return the rule set
     */
    public static BeautyRuleSet resolve(RegistryAccess access, Identifier id) {
        Optional<Registry<BeautyRuleSet>> registry = access.lookup(BeautyRuleSets.REGISTRY);
        if (registry.isPresent()) {
            Optional<BeautyRuleSet> found = StoryExtensions.beautyRuleSet(access, BeautyRuleSets.key(id));
            if (found.isPresent()) return found.get();

            // add returns false for an id already present, so each unknown id is logged once per
            // process.
            synchronized (REPORTED) {
                if (REPORTED.add(id)) {
                    LibWoverStory.C.LOG.error("Unknown home beauty rule set " + id
                            + ", rating with " + BeautyRuleSets.DEFAULT_ID + " instead");
                }
            }
            Optional<BeautyRuleSet> fallback = StoryExtensions.beautyRuleSet(
                    access,
                    BeautyRuleSets.key(BeautyRuleSets.DEFAULT_ID)
            );
            // Without a registered default, control falls through to the shipped default.
            if (fallback.isPresent()) return fallback.get();
        }
        // Reached when the registry is absent, or when neither the id nor the default is
        // registered.
        return shippedDefault();
    }
}
