package de.seltavel.wunderlib.loader.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.fabricmc.loader.api.FabricLoader;

/**
 * The table of entrypoints by name ({@code main}, {@code client}, {@code wunder.blocks},
 * {@code wunder.datapack.registry}). On NeoForge it is filled by {@link NeoForgeEntrypoints}; on
 * Fabric the loader serves the same names from {@code fabric.mod.json}.
 */
public final class Entrypoints {
    private static final Map<String, List<Supplier<?>>> REGISTERED = new LinkedHashMap<>();
    private static final Map<String, List<Object>> CREATED = new LinkedHashMap<>();
    private static final boolean FABRIC = classPresent("net.fabricmc.loader.api.FabricLoader");

    private Entrypoints() {
    }

    static synchronized void add(String name, Supplier<?> factory) {
        REGISTERED.computeIfAbsent(name, n -> new ArrayList<>()).add(factory);
    }

    /**
     * Every entrypoint registered under the name, each created once, in registration order; on
     * Fabric, where no {@code @Mod} class fills the table, the ones that {@code fabric.mod.json} declares.
     */
    public static synchronized <T> List<T> get(String name, Class<T> type) {
        List<Object> created = CREATED.computeIfAbsent(name, n -> new ArrayList<>());
        List<Supplier<?>> factories = REGISTERED.getOrDefault(name, List.of());
        for (int i = created.size(); i < factories.size(); i++) created.add(factories.get(i).get());
        List<T> out = new ArrayList<>();
        for (Object entrypoint : created) out.add(type.cast(entrypoint));
        if (FABRIC && REGISTERED.isEmpty()) out.addAll(FabricLoader.getInstance().getEntrypoints(name, type));
        return out;
    }

    private static boolean classPresent(String name) {
        try {
            Class.forName(name, false, Entrypoints.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
