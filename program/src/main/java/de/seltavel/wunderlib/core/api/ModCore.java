package de.seltavel.wunderlib.core.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The core of one mod module: its mod id, the namespace of its ids and its logger.
 */
public final class ModCore {
    private static final Map<Identifier, ModCore> OPTIONAL_PACKS = new LinkedHashMap<>();

    public final String modId;
    public final String namespace;
    public final Logger LOG;
    public final Logger log;

    private ModCore(String modId, String namespace) {
        this.modId = modId;
        this.namespace = namespace;
        this.LOG = LoggerFactory.getLogger(modId);
        this.log = LOG;
    }

    /** A core whose ids use the mod id as namespace. */
    public static ModCore create(String modId) {
        return create(modId, modId);
    }

    /** A core for a module whose ids live in another mod's namespace. */
    public static ModCore create(String modId, String namespace) {
        return new ModCore(modId, namespace);
    }

    /** An id in this core's namespace. */
    public Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(namespace, path);
    }

    /** True while the data generator runs (Fabric's datagen sets this property). */
    public static boolean isDatagen() {
        return Boolean.getBoolean("fabric-api.datagen");
    }

    public static boolean isClient() {
        return FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT;
    }

    /** Declares the pack {@code <namespace>:<path>} optional: it is only wanted while this core's mod is loaded. */
    public Identifier optionalPack(String path) {
        Identifier pack = id(path);
        OPTIONAL_PACKS.put(pack, this);
        return pack;
    }

    /** The optional packs by id, with the core of the mod that owns each. */
    public static Map<Identifier, ModCore> optionalPacks() {
        return Collections.unmodifiableMap(OPTIONAL_PACKS);
    }
}
