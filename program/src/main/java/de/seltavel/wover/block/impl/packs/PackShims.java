package de.seltavel.wover.block.impl.packs;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.server.packs.repository.Pack;

import org.jetbrains.annotations.ApiStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The alternates shipped inside a pack.
 * <p>
 * A shim is a folder under {@code shim} with a {@code rules.json} in it. When the rules match the
 * running game, the folder is layered over the pack it belongs to: its files win over the pack's
 * files of the same path, and everything else is added.
 * <p>
 * {@link #active} decides which shims apply, {@link #layers} lists the pack root followed by them.
 */
@ApiStatus.Internal
public final class PackShims {

    private static final Logger LOGGER = LoggerFactory.getLogger("wover-packs");

    /**
     * Folder that holds the shims.
     */
    public static final String FOLDER = "shim";

    /**
     * Name of the rules file inside a shim.
     */
    public static final String RULES = "rules.json";

    /**
     * Allowed shim folder names: lower case, numbers, '.', '-' and '_'.
     */
    private static final Pattern NAME = Pattern.compile("[a-z0-9_.-]+");

    /**
     * Remembers what has already been logged, so that a message is reported only once.
     */
    private static final Set<String> REPORTED = ConcurrentHashMap.newKeySet();

    private PackShims() {
    }

    /**
     * @param name the folder name of the shim.
     */
    public record Shim(String name, Path root, ShimRules.Rule rule) {

        /**
         * The folder of this shim inside its pack.
         */
        public String directory() {
            return FOLDER + "/" + name;
        }
    }

    /**
     * @return the shims under {@code packRoot/shim} whose rules hold, sorted by priority.
     * Broken shims are skipped, with a log: one bad rule disables only itself.
     */
    public static List<Shim> active(Path packRoot, String label) {
        return active(packRoot, label, ShimRules.Environment.FABRIC);
    }

    /**
     * As {@link #active(Path, String)}, with an explicit environment.
     */
    public static List<Shim> active(
            Path packRoot,
            String label,
            ShimRules.Environment env
    ) {
        Path folder = packRoot.resolve(FOLDER);
        // A pack without a shim folder has no shims, and nothing is logged for it.
        if (!Files.isDirectory(folder)) return List.of();

        List<Shim> active = new ArrayList<>();
        List<String> inactive = new ArrayList<>();
        // list() sorts by folder name, and the sort by priority below keeps that order for equal
        // priorities, so ties apply in name order.
        for (Path dir : list(folder)) {
            if (!Files.isDirectory(dir)) continue;
            String name = name(dir);

            Path rulesFile = dir.resolve(RULES);
            // A folder without rules.json is not a shim. It is only noted at debug level, so plain
            // folders next to shims stay quiet.
            if (!Files.isRegularFile(rulesFile)) {
                LOGGER.debug("Ignoring {}/{} of {}: it has no {}", FOLDER, name, label, RULES);
                continue;
            }
            // The name is checked only after the rules file is found, so a badly named folder is
            // reported only when it was meant to be a shim.
            if (!NAME.matcher(name).matches()) {
                reportOnce(label + "|name|" + name, "The shim " + FOLDER + "/" + name + " of " + label
                        + " is not applied: its name may only use a-z, 0-9, '_', '-' and '.'");
                continue;
            }

            ShimRules.Rule rule;
            try (BufferedReader reader = Files.newBufferedReader(rulesFile, StandardCharsets.UTF_8)) {
                rule = ShimRules.parse(JsonParser.parseReader(reader));
            } catch (IOException | RuntimeException e) {
                reportOnce(
                        label + "|rules|" + name + "|" + e.getMessage(),
                        "The shim " + FOLDER + "/" + name + " of " + label
                                + " is not applied: its " + RULES + " is invalid: " + e.getMessage()
                );
                continue;
            }

            String failure = rule.when().failure(env);
            if (failure == null) {
                active.add(new Shim(name, dir, rule));
            } else {
                inactive.add(name + " (" + failure + ")");
            }
        }

        // Lower priority comes first. Later layers win, so the highest priority shim overrides the
        // others.
        active.sort(Comparator.comparingInt(s -> s.rule().priority()));

        if (!active.isEmpty() || !inactive.isEmpty()) {
            String summary = label + ": applying shims "
                    + active.stream().map(Shim::name).toList()
                    + (inactive.isEmpty() ? "" : "; not applied: " + inactive);
            // The summary is logged once per distinct text. A change in which shims apply, or why
            // not, logs a new line.
            if (REPORTED.add(summary)) LOGGER.info(summary);
        }
        return Collections.unmodifiableList(active);
    }

    /**
     * The pack root followed by every active shim, in priority order. Later layers win.
     */
    public static List<Path> layers(Path packRoot, String label) {
        List<Shim> shims = active(packRoot, label);
        // With no shims, the pack root is the only layer.
        if (shims.isEmpty()) return List.of(packRoot);

        List<Path> layers = new ArrayList<>(shims.size() + 1);
        layers.add(packRoot);
        for (Shim shim : shims) layers.add(shim.root());
        return layers;
    }

    /**
     * Resolves, for every relative path under {@code folder} in any of {@code layers}, the winning
     * file.
     */
    public static Map<String, Path> files(
            List<Path> layers,
            String folder,
            String suffix
    ) {
        // Each layer's put replaces the entry of earlier layers, so the last layer wins. For
        // example, with folder "data", both root/data/ns/a.json and shim/x/data/ns/a.json map to
        // "ns/a.json", and the shim's path is kept. The TreeMap keeps the keys sorted.
        Map<String, Path> files = new TreeMap<>();
        for (Path layer : layers) {
            Path dir = layer.resolve(folder);
            if (!Files.isDirectory(dir)) continue;

            try (Stream<Path> walk = Files.walk(dir)) {
                // The suffix is matched against the whole path string, so ".json" also matches a
                // file named "x.json" in any subfolder.
                walk.filter(p -> p.toString().endsWith(suffix) && Files.isRegularFile(p))
                        .forEach(p -> files.put(dir.relativize(p).toString().replace('\\', '/'), p));
            } catch (IOException e) {
                throw new IllegalStateException("Cannot list the files in " + dir.toUri() + ": " + e.getMessage(), e);
            }
        }
        return files;
    }

    /**
     * The folders directly under {@code folder} in any of {@code layers}, by name.
     */
    public static Set<String> folders(List<Path> layers, String folder) {
        // This is the union over all layers, sorted. A folder present in several layers appears
        // once.
        Set<String> names = new TreeSet<>();
        for (Path layer : layers) {
            for (Path child : list(layer.resolve(folder))) {
                if (Files.isDirectory(child)) names.add(name(child));
            }
        }
        return names;
    }

    /**
     * @param relative a path relative to each layer.
     * @return the file of the last layer that has this path, searching the shims first and the pack
     * root last.
     */
    public static Optional<Path> resolve(List<Path> layers, String relative) {
        // Searching from the last layer down gives the same winner as files(): shims first,
        // highest priority first, pack root last.
        for (int i = layers.size() - 1; i >= 0; i--) {
            Path file = layers.get(i).resolve(relative);
            if (Files.isRegularFile(file)) return Optional.of(file);
        }
        return Optional.empty();
    }

    /**
     * Cache of {@link #ofMods()}.
     */
    private static volatile Map<String, List<Shim>> modShims;

    /**
     * The shims of every mod of the instance. Computed once.
     *
     * @return the mods that have at least one active shim, with their shims, keyed by mod id.
     */
    public static Map<String, List<Shim>> ofMods() {
        // There is no lock. Callers that race may each compute the map, and whichever write lands
        // last is kept.
        Map<String, List<Shim>> result = modShims;
        if (result != null) return result;

        Map<String, List<Shim>> found = new LinkedHashMap<>();
        List<ModContainer> mods = new ArrayList<>(FabricLoader.getInstance().getAllMods());
        // Sorting by id makes the map order and the log output independent of the loader's order.
        mods.sort(Comparator.comparing(m -> m.getMetadata().getId()));

        for (ModContainer mod : mods) {
            String id = mod.getMetadata().getId();
            List<Shim> shims = new ArrayList<>();
            // getRootPaths, not getRootPath: a mod can expose several roots.
            for (Path root : mod.getRootPaths()) {
                shims.addAll(active(root, "mod " + id));
            }
            // Mods with no active shim are left out of the map.
            if (!shims.isEmpty()) found.put(id, List.copyOf(shims));
        }

        result = Collections.unmodifiableMap(found);
        modShims = result;
        return result;
    }

    /**
     * Adds the folders of the shims to the overlays of {@code metadata}, unless they are listed already.
     */
    public static Pack.Metadata withShims(Pack.Metadata metadata, List<Shim> shims) {
        // A null metadata is passed through unchanged.
        if (metadata == null || shims.isEmpty()) return metadata;

        List<String> overlays = new ArrayList<>(metadata.overlays());
        for (Shim shim : shims) {
            // Existing overlays stay first and keep their order. Shims follow in priority order,
            // and a folder already listed is not added twice.
            if (!overlays.contains(shim.directory())) overlays.add(shim.directory());
        }
        return new Pack.Metadata(
                metadata.description(),
                metadata.compatibility(),
                metadata.requestedFeatures(),
                List.copyOf(overlays)
        );
    }

    /**
     * Logs {@code message} at error level the first time {@code key} is seen.
     */
    private static void reportOnce(String key, String message) {
        // Keys are never removed, so each key logs at most once for the life of the process. The
        // summary lines of active() share this set.
        if (REPORTED.add(key)) LOGGER.error(message);
    }

    private static String name(Path dir) {
        // A path with no file name, such as a root, gives "". Any '/' is dropped from the name.
        return Optional.ofNullable(dir.getFileName()).map(Path::toString).orElse("").replace("/", "");
    }

    private static List<Path> list(Path dir) {
        // A missing folder lists as empty, so callers need no check of their own.
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> stream = Files.list(dir)) {
            // Sorting by name makes the order independent of the file system's listing order.
            return stream.sorted(Comparator.comparing(PackShims::name)).toList();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot list " + dir.toUri() + ": " + e.getMessage(), e);
        }
    }
}
