package de.seltavel.wover.story.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import de.seltavel.wover.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.BeautyRuleSet;
import de.seltavel.wover.story.api.BeautyRuleSets;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.ApiStatus;

/**
 * Registry setup, lookup of beauty rule sets and the default rule set
 * shipped in the jar.
 */
@ApiStatus.Internal
public final class BeautyRuleSetsImpl {
    private static final String DEFAULT_RESOURCE = "/data/wover/wover/home_beauty/default.json";

    private static final Set<Identifier> REPORTED = new HashSet<>();
    private static boolean didInit = false;
    private static BeautyRuleSet shipped;

    private BeautyRuleSetsImpl() {
        // Internal usage, only
    }

    public static void initialize() {
        // Repeated calls are no-ops, so the registry is registered with DatapackRegistryBuilder
        // only once.
        if (didInit) return;
        didInit = true;
        // The empty bootstrap adds no entries of its own.
        DatapackRegistryBuilder.register(BeautyRuleSets.REGISTRY, BeautyRuleSet.CODEC, (ctx) -> {});
    }

    /**
     * The ruleset shipped in the jar, parsed with the codec on first use
     * and cached afterwards.
     */
    public static synchronized BeautyRuleSet shippedDefault() {
        // The method is synchronized, so only one thread parses. A failed parse leaves shipped
        // null, and the next call tries again and fails again.
        if (shipped != null) return shipped;
        try (InputStream in = BeautyRuleSetsImpl.class.getResourceAsStream(DEFAULT_RESOURCE)) {
            if (in == null) {
                // This fails hard because resolve has no fallback after this one.
                throw new IllegalStateException("missing " + DEFAULT_RESOURCE);
            }
            JsonElement json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            shipped = BeautyRuleSet.CODEC
                    .parse(JsonOps.INSTANCE, json)
                    .getOrThrow(msg -> new IllegalStateException("broken " + DEFAULT_RESOURCE + ": " + msg));
            return shipped;
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + DEFAULT_RESOURCE, e);
        }
    }

    /**
     * Resolve a rule-set id against the registry. An unknown id is reported
     * once and rated with the registered default rule set instead; without
     * a registry or a registered default, {@link #shippedDefault()} is used.
     */
    public static BeautyRuleSet resolve(RegistryAccess access, Identifier id) {
        Optional<Registry<BeautyRuleSet>> registry = access.lookup(BeautyRuleSets.REGISTRY);
        if (registry.isPresent()) {
            Optional<Holder.Reference<BeautyRuleSet>> found = registry.get().get(BeautyRuleSets.key(id));
            if (found.isPresent()) {
                return found.get().value();
            }
            synchronized (REPORTED) {
                // add returns false for ids already seen, so each unknown id is logged once. The
                // set is never cleared. The lock is needed because HashSet is not thread-safe.
                if (REPORTED.add(id)) {
                    LibWoverStory.C.LOG.error(
                            "Unknown home beauty rule set " + id + ", rating with "
                                    + BeautyRuleSets.DEFAULT_ID + " instead");
                }
            }
            // If the unknown id is DEFAULT_ID itself, this lookup also misses, and the jar default
            // is used.
            Optional<Holder.Reference<BeautyRuleSet>> fallback = registry
                    .get()
                    .get(BeautyRuleSets.key(BeautyRuleSets.DEFAULT_ID));
            if (fallback.isPresent()) {
                return fallback.get().value();
            }
        }
        // no registry or no registered default: use the ruleset from the jar
        return shippedDefault();
    }
}
