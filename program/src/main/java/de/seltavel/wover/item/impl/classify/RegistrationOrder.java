package de.seltavel.wover.item.impl.classify;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import de.seltavel.wunderlib.core.api.ModCore;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

import org.jetbrains.annotations.ApiStatus;

/**
 * The registration order of a mod ({@code data/<namespace>/wover/order.json}), read from the {@code items} list of item ids in that file.
 */
@ApiStatus.Internal
public final class RegistrationOrder {
    /**
     * The data path of the order file of a namespace.
     *
     * @param namespace the namespace
     * @return the data path below the resources
     */
    public static String path(String namespace) {
        return "data/" + namespace + "/wover/order.json";
    }

    /**
     * Orders are cached per namespace and never refreshed. read locates the file through the mod
     * id, so two mods sharing a namespace share whichever order was read first.
     */
    private static final Map<String, Map<Identifier, Integer>> CACHE = new HashMap<>();

    private RegistrationOrder() {
    }

    /**
     * Brings a stream of items of one mod into the registration order of that mod.
     *
     * @param mod   the mod
     * @param items the items in the original order
     * @return the items, items mentioned in the order file first in the stated order, the rest after them in the original order
     */
    public static Stream<Item> sorted(ModCore mod, Stream<Item> items) {
        return sorted(of(mod), items);
    }

    /**
     * @param order the order of item ids, the index is the registration order
     * @see #sorted(ModCore, Stream)
     */
    public static Stream<Item> sorted(Map<Identifier, Integer> order, Stream<Item> items) {
        // An empty order hands back the stream untouched, without sorting or consuming it.
        if (order.isEmpty()) return items;
        //Stable sort, the original order decides among equal ranks
        List<Item> list = new ArrayList<>(items.toList());
        // Ids not in the file rank Integer.MAX_VALUE, after every listed one. For example, order
        // {a:0, c:1} with items [b, c, a, d] gives [a, c, b, d].
        list.sort((a, b) -> Integer.compare(
                order.getOrDefault(BuiltInRegistries.ITEM.getKey(a), Integer.MAX_VALUE),
                order.getOrDefault(BuiltInRegistries.ITEM.getKey(b), Integer.MAX_VALUE)
        ));
        return list.stream();
    }

    /**
     * The read happens under the class lock. If it throws, nothing is cached and the next call
     * reads again.
     */
    private static synchronized Map<Identifier, Integer> of(ModCore mod) {
        return CACHE.computeIfAbsent(mod.namespace, ns -> read(mod));
    }

    private static Map<Identifier, Integer> read(ModCore mod) {
        Map<Identifier, Integer> order = new HashMap<>();
        // No mod container or no order file gives an empty order, so sorted leaves the items as
        // they are.
        Optional<Path> file = FabricLoader.getInstance().getModContainer(mod.modId).flatMap(c -> c.findPath(path(mod.namespace)));
        if (file.isEmpty()) return order;

        try (Reader reader = Files.newBufferedReader(file.get(), StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(reader);
            int index = 0;
            // The index advances only for parsed, first-seen ids, so ranks stay dense. Ids that
            // tryParse rejects and repeated ids take no rank.
            for (JsonElement id : root.getAsJsonObject().getAsJsonArray("items")) {
                Identifier parsed = Identifier.tryParse(id.getAsString());
                if (parsed != null) order.putIfAbsent(parsed, index++);
            }
            return order;
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Cannot read the registration order of "
                    + mod.namespace + " from " + file.get().toUri() + ": " + e.getMessage(), e);
        }
    }
}
