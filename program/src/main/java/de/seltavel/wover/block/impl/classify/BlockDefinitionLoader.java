/*
 * Collects JSON definition files from the data folders of loaded mods and from .wover packs, reads
 * them and drops those whose condition fails, then decodes and registers them through the block,
 * item, wood type and villager definition APIs. load() sets the order: classification entrypoints
 * first, then discovery into per-kind Source lists, then wood types, blocks and items together,
 * villager types, villager professions and creative tabs. Blocks and items go through a retry loop
 * (run and attempt) that waits for ids other remaining files define and can park the rest until
 * the before-sealing event calls registerParked. Each registered file is recorded in static lists
 * and re-encoded into a shared map, both read and written under the LOADED_BLOCKS monitor, which
 * verifyLoaded and loadedDefinitions read back.
 */
package de.seltavel.wover.block.impl.classify;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import de.seltavel.wover.block.api.BlockDefinition;
import de.seltavel.wover.block.api.BlockRegistry;
import de.seltavel.wover.block.api.classify.BlockClassification;
import de.seltavel.wover.block.api.classify.BlockDefinitionsEntrypoint;
import de.seltavel.wover.block.api.classify.BlockKey;
import de.seltavel.wover.block.api.classify.InputKey;
import de.seltavel.wover.block.api.classify.Role;
import de.seltavel.wover.block.api.classify.ValueKey;
import de.seltavel.wover.block.api.classify.WoodTypeDefinition;
import de.seltavel.wover.block.api.classify.WoodTypeKey;
import de.seltavel.wover.block.api.classify.WoverBlocksEntrypoint;
import de.seltavel.wover.block.impl.join.DefinitionDigest;
import de.seltavel.wover.block.impl.packs.WoverPacks;
import de.seltavel.wunderlib.core.api.ModCore;
import de.seltavel.wunderlib.loader.impl.Entrypoints;
import de.seltavel.wover.core.api.codec.MissingReferences;
import de.seltavel.wover.core.api.condition.DefinitionCondition;
import de.seltavel.wover.entrypoint.LibWoverBlock;
import de.seltavel.wover.item.api.ItemRegistry;
import de.seltavel.wover.item.api.classify.DefinitionContext;
import de.seltavel.wover.item.api.classify.ItemDefinition;
import de.seltavel.wover.item.api.classify.ItemFactories;
import de.seltavel.wover.item.api.classify.ItemInput;
import de.seltavel.wover.item.api.classify.ItemKey;
import de.seltavel.wover.item.impl.classify.ClassifiedItems;
import de.seltavel.wover.item.impl.classify.DefinitionContexts;
import de.seltavel.wover.item.impl.classify.DefinitionEventsImpl;
import de.seltavel.wover.item.impl.classify.DefinitionState;
import de.seltavel.wover.item.impl.classify.ItemDefinitionFile;
import de.seltavel.wover.villager.api.VillagerProfessionDefinition;
import de.seltavel.wover.villager.api.VillagerProfessionKey;
import de.seltavel.wover.villager.api.VillagerTypeKey;
import de.seltavel.wover.villager.impl.VillagerProfessionDefinitionFile;
import de.seltavel.wover.villager.impl.VillagerProfessions;
import de.seltavel.wover.villager.impl.VillagerTypeDefinitionFile;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.validation.DirectoryValidator;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the block, item, wood type, villager and creative tab definition files
 * that mods and {@code .wover} packs ship under {@code data/<namespace>/wover/}
 * and registers them.
 *
 * <p>Block and item files that reference each other are registered in the
 * order their references need. A file that references content no loaded file
 * defines can be parked and is registered once more before the registries are
 * sealed; if it still cannot be registered then, loading fails.
 *
 * <p>In datagen the definitions come from the {@link BlockDefinitionsEntrypoint}
 * entrypoints instead of the files.
 */
@ApiStatus.Internal
public final class BlockDefinitionLoader {

    /**
     * Fabric entrypoint key. load() calls registerClassification on each of its
     * WoverBlocksEntrypoint implementations before any definition file is read.
     */
    public static final String BLOCKS_ENTRYPOINT = "wover.blocks";
    /** The same entrypoint under the name of the wunderlib modules. */
    public static final String WUNDER_BLOCKS_ENTRYPOINT = "wunder.blocks";
    /**
     * Entrypoint key read only in datagen, where each BlockDefinitionsEntrypoint defines its
     * blocks in code instead of files.
     */
    public static final String DEFINITIONS_ENTRYPOINT = "wover.block.definitions";
    /**
     * Folder names under data/<namespace>/wover/. registerAll also passes them as the kind to
     * DefinitionDigest.key, so they prefix the keys of the wood type and villager entries in
     * LOADED_DEFINITIONS.
     */
    public static final String VILLAGER_TYPE_FOLDER = "villager_type";
    public static final String VILLAGER_PROFESSION_FOLDER = "villager_profession";
    public static final String WOOD_TYPE_FOLDER = "wood_type";

    /**
     * Makes load() run its work once. It is set before any work starts, so a load() that throws
     * partway is not run again by a later call.
     */
    private static boolean started = false;

    /** Creative tab definition files, handed to {@link CreativeTabDefinitions} after the blocks and items. */
    private static final List<Source> CREATIVE_TABS = new ArrayList<>();

    /** Wood type definition files, registered before the blocks and items. */
    private static final List<Source> WOOD_TYPES = new ArrayList<>();
    /** The registered wood type files. */
    private static final List<Source> LOADED_WOOD_TYPES = new ArrayList<>();

    /**
     * One discovered definition file: the mod core that owns it, the id built from the namespace
     * folder and the path inside the kind folder, the file URI used as the label in error
     * messages, and the path that read() opens. Example: data/foo/wover/block/logs/oak.json gives
     * the id foo:logs/oak.
     */
    public record Source(ModCore core, Identifier id, String label, Path file) {}

    /**
     * Registered block files. recordLoaded appends a file once its registration has succeeded, and
     * loadedBlocks filters this list by namespace.
     */
    private static final List<Source> LOADED_BLOCKS = new ArrayList<>();
    /**
     * The registered definitions, written back through their codecs and keyed by
     * {@link DefinitionDigest#key}, for the join check.
     */
    private static final Map<String, JsonElement> LOADED_DEFINITIONS =
            new TreeMap<>();
    /**
     * Block and item definitions parked for the second round: they reference
     * content that no loaded file defines. Registered by {@link #registerParked()}
     * before the registries are sealed.
     */
    private static final List<Pending<?>> PARKED = new ArrayList<>();

    /**
     * Registered item files, appended by recordLoaded in the same way as the blocks.
     */
    private static final List<Source> LOADED_ITEMS = new ArrayList<>();
    /** The registered villager type and profession files. */
    private static final List<Source> LOADED_VILLAGER_TYPES = new ArrayList<>();
    private static final List<Source> LOADED_VILLAGER_PROFESSIONS = new ArrayList<>();

    private BlockDefinitionLoader() {
    }

    /**
     * Runs the whole loading: classification entrypoints, then either the datagen code definitions
     * or file discovery and registration, then marks the definition state loaded. Being
     * synchronized together with the started flag, a concurrent caller waits and then returns
     * without loading again.
     */
    public static synchronized void load() {
        if (started) return;
        started = true;
        LibWoverBlock.C.LOG.debug("Loading block and item definitions");

        // Both entrypoint names are read, so classifications registered under either name exist
        // before any definition decodes against them.
        for (EntrypointContainer<WoverBlocksEntrypoint> entry : FabricLoader.getInstance()
                .getEntrypointContainers(
                BLOCKS_ENTRYPOINT,
                WoverBlocksEntrypoint.class
        )) {
            entry.getEntrypoint().registerClassification();
        }
        for (WoverBlocksEntrypoint entry : Entrypoints.get(WUNDER_BLOCKS_ENTRYPOINT, WoverBlocksEntrypoint.class)) {
            entry.registerClassification();
        }

        // Runs after every classification entrypoint and before any definition is defined or
        // decoded.
        ItemFactories.ensureLoaded();

        if (ModCore.isDatagen()) {
            // In datagen the definitions come from the code entrypoints, not from files.
            for (EntrypointContainer<BlockDefinitionsEntrypoint> entry : FabricLoader.getInstance()
                    .getEntrypointContainers(
                    DEFINITIONS_ENTRYPOINT,
                    BlockDefinitionsEntrypoint.class
            )) {
                // Each entrypoint gets a context of its own, closed in finally even when
                // defineBlocks throws.
                DefinitionContext ctx = DefinitionContexts.open(true);
                try {
                    entry.getEntrypoint().defineBlocks(ctx);
                } finally {
                    DefinitionContexts.close(ctx);
                }
            }
        } else {
            // Discovery fills these four lists; creative tab and wood type files go into the
            // static CREATIVE_TABS and WOOD_TYPES lists instead.
            List<Source> found = new ArrayList<>();
            List<Source> foundItems = new ArrayList<>();
            List<Source> foundVillagerTypes = new ArrayList<>();
            List<Source> foundVillagerProfessions = new ArrayList<>();
            find(found, foundItems, foundVillagerTypes, foundVillagerProfessions);
            // Pack files are appended after the mod files, so inside each list the files of mods
            // come first.
            findPacks(
                    WoverPacks.folder(), WoverPacks.validator(),
                    found, foundItems, foundVillagerTypes, foundVillagerProfessions
            );
            // Wood types go first, then blocks and items (which may park), villager types,
            // villager professions (which may wait for their workstations) and finally creative
            // tabs.
            loadWoodTypes(WOOD_TYPES);
            load(found, foundItems, true);
            loadVillagerTypes(foundVillagerTypes);
            loadVillagerProfessions(foundVillagerProfessions, true);
            CreativeTabDefinitions.load(CREATIVE_TABS);
            // These counts are of discovered files, including those later skipped by their
            // conditions or parked.
            LibWoverBlock.C.LOG.debug(
                    "Registered " + found.size() + " block, " + foundItems.size() + " item, " +
                            foundVillagerTypes.size() + " villager type and " + foundVillagerProfessions.size() +
                            " villager profession definition files"
            );
        }
        // Reached in both the datagen and the file branch.
        DefinitionState.markLoaded();
    }

    /**
     * Registers block and item definition files without parking: a reference
     * that none of the files resolves is an error.
     */
    public static void load(List<Source> found, List<Source> foundItems) {
        load(found, foundItems, false);
    }

    /**
     * Reads the block and item files, runs the retry loop on both kinds together in one context,
     * records what got registered and, with mayPark, hands the rest to the before-sealing event.
     * Without mayPark, a reference no file resolves makes run throw.
     */
    public static void load(List<Source> found, List<Source> foundItems, boolean mayPark) {
        // RegistryOps over the built-in registries lets the codecs resolve registry references
        // while decoding and encoding. The decoders capture this ops, so a parked file later
        // decodes with it as well.
        DynamicOps<JsonElement> ops = RegistryOps.create(
                JsonOps.INSTANCE,
                RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY)
        );

        List<Pending<BlockDefinitionFile>> pendingBlocks = blocksOf(found, ops);
        List<Pending<ItemDefinitionFile>> pendingItems = itemsOf(foundItems, ops);
        // Blocks and items share one pending list, so an item file can wait for a block file and a
        // block file for an item file.
        List<Pending<?>> pending = new ArrayList<>(pendingBlocks);
        pending.addAll(pendingItems);

        // All files of this run share one context, closed in finally even when run throws.
        DefinitionContext files = DefinitionContexts.open(true);
        List<Pending<?>> parked;
        try {
            parked = run(pending, files, mayPark);
        } finally {
            DefinitionContexts.close(files);
        }
        // Parked files are recorded as loaded once registerParked has registered them.
        List<Pending<?>> registered = new ArrayList<>(pending);
        // Pending does not override equals, so removeAll removes by identity exactly the parked
        // objects that run returned.
        registered.removeAll(parked);
        recordLoaded(registered, ops);
        if (!parked.isEmpty()) {
            // PARKED is locked because registerParked drains it from the sealing event and
            // parked() reads it.
            synchronized (PARKED) { PARKED.addAll(parked); }
            // A listener is added for each load call that parks. The first call of registerParked
            // drains every parked file, so later calls find PARKED empty and return at once.
            DefinitionEventsImpl.beforeSealing(BlockDefinitionLoader::registerParked);
            LibWoverBlock.C.LOG.debug(
                    "Waiting with " + parked.size() + " definition files for the content of other mods"
            );
        }
        // readAll drops files whose condition fails, so the difference between found and pending
        // counts them. Example: 5 block files with 1 dropped and 3 item files with none dropped
        // give skipped = (5 - 4) + (3 - 3) = 1.
        int skipped = (found.size() - pendingBlocks.size()) + (foundItems.size() - pendingItems.size());
        if (skipped > 0) {
            LibWoverBlock.C.LOG.debug("Skipped " + skipped + " definition files whose conditions do not hold");
        }
    }

    /**
     * Registers the definitions parked by {@link #load}. Does nothing when none
     * are parked.
     */
    public static void registerParked() {
        // Copying and clearing under the lock hands each parked file to only one call.
        List<Pending<?>> parked;
        synchronized (PARKED) {
            parked = new ArrayList<>(PARKED);
            PARKED.clear();
        }
        if (parked.isEmpty()) return;
        // The parked files still decode with the ops their decoders captured in load; this one is
        // used only to encode them in recordLoaded.
        DynamicOps<JsonElement> ops = RegistryOps.create(
                JsonOps.INSTANCE,
                RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY)
        );
        DefinitionContext files = DefinitionContexts.open(true);
        try {
            // Not parked again: what cannot be registered now is an error.
            run(parked, files, false);
        } finally {
            DefinitionContexts.close(files);
        }
        recordLoaded(parked, ops);
    }

    /** Reads, decodes and registers the wood type definition files. */
    public static void loadWoodTypes(List<Source> found) {
        DynamicOps<JsonElement> ops = RegistryOps.create(
                JsonOps.INSTANCE,
                RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY)
        );
        // Wood types have no missing-references function, so nothing waits or parks: they are
        // decoded and registered straight in list order, and any failure stops loading.
        List<Pending<WoodTypeDefinitionFile>> pending = readAll(
                found, "wood type", ops,
                json -> WoodTypeDefinitionFile.CODEC.parse(ops, json),
                BlockDefinitionLoader::registerWoodType,
                whatsMissing -> Set.of()
        );
        decodeAll(pending);
        registerAll(pending, WOOD_TYPE_FOLDER, WoodTypeDefinitionFile.CODEC, ops, LOADED_WOOD_TYPES);
        // The difference counts the files dropped by their condition in readAll.
        if (found.size() - pending.size() > 0) {
            LibWoverBlock.C.LOG.debug(
                    "Skipped " + (found.size() - pending.size()) +
                            " wood type files whose conditions do not hold"
            );
        }
    }

    /** Reads, decodes and registers the villager type definition files. */
    public static void loadVillagerTypes(List<Source> found) {
        DynamicOps<JsonElement> ops = RegistryOps.create(
                JsonOps.INSTANCE,
                RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY)
        );
        // Villager types go the same direct way as wood types: decode all, then register all, with
        // no retry loop.
        List<Pending<VillagerTypeDefinitionFile>> pending = readAll(
                found, "villager type", ops,
                json -> VillagerTypeDefinitionFile.CODEC.parse(ops, json),
                BlockDefinitionLoader::registerVillagerType,
                whatsMissing -> Set.of()
        );
        decodeAll(pending);
        // Registered files land in LOADED_VILLAGER_TYPES and their encodings in LOADED_DEFINITIONS
        // under the villager_type kind.
        registerAll(pending, VILLAGER_TYPE_FOLDER, VillagerTypeDefinitionFile.CODEC, ops, LOADED_VILLAGER_TYPES);
        if (found.size() - pending.size() > 0) {
            LibWoverBlock.C.LOG.debug(
                    "Skipped " + (found.size() - pending.size()) +
                            " villager type files whose conditions do not hold"
            );
        }
    }

    /**
     * Reads, decodes and registers the villager profession definition files.
     *
     * <p>With {@code mayWait}, a profession whose workstation block is not
     * registered yet is registered before the registries are sealed instead.
     */
    public static void loadVillagerProfessions(List<Source> found, boolean mayWait) {
        DynamicOps<JsonElement> ops = RegistryOps.create(
                JsonOps.INSTANCE,
                RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY)
        );
        List<Pending<VillagerProfessionDefinitionFile>> pending = readAll(
                found, "villager profession", ops,
                json -> VillagerProfessionDefinitionFile.CODEC.parse(ops, json),
                BlockDefinitionLoader::registerVillagerProfession,
                whatsMissing -> Set.of()
        );
        decodeAll(pending);
        // The workstation check needs the decoded file, which is why it runs after decodeAll.
        // Without mayWait nothing is deferred and a missing workstation surfaces during
        // registration.
        List<Pending<VillagerProfessionDefinitionFile>> parked = mayWait
                ? pending.stream()
                .filter(p -> !BuiltInRegistries.BLOCK.containsKey(p.file.definition().workstation()))
                .toList()
                : List.of();
        List<Pending<VillagerProfessionDefinitionFile>> ready = new ArrayList<>(pending);
        // Pending does not override equals, so removeAll takes out exactly the deferred objects by
        // identity.
        ready.removeAll(parked);
        registerAll(ready, VILLAGER_PROFESSION_FOLDER, VillagerProfessionDefinitionFile.CODEC, ops, LOADED_VILLAGER_PROFESSIONS);
        if (!parked.isEmpty()) {
            // The listener keeps this call's deferred list and ops and registers them once at
            // sealing; an exception from registering then is wrapped by registerAll with the
            // file's id and label.
            DefinitionEventsImpl.beforeSealing(() -> registerAll(
                    parked, VILLAGER_PROFESSION_FOLDER,
                    VillagerProfessionDefinitionFile.CODEC, ops,
                    LOADED_VILLAGER_PROFESSIONS
            ));
            LibWoverBlock.C.LOG.debug(
                    "Waiting with " + parked.size() + " villager profession files for their workstations"
            );
        }
        // The difference counts the profession files dropped by their condition in readAll.
        if (found.size() - pending.size() > 0) {
            LibWoverBlock.C.LOG.debug(
                    "Skipped " + (found.size() - pending.size()) +
                            " villager profession files whose conditions do not hold"
            );
        }
    }

    /**
     * Decodes each file in list order and stops at the first that fails, throwing with the codec's
     * error message. Unlike attempt, there is no waiting or retry here.
     */
    private static <F> void decodeAll(List<Pending<F>> pending) {
        for (Pending<F> p : pending) {
            p.file = p.decode.decode(p.json).getOrThrow(e -> failure(p.source, e, null));
        }
    }

    /**
     * Registers already decoded files in list order inside one context, then adds their sources to
     * loadedInto and their encodings to LOADED_DEFINITIONS only after every file of the batch
     * succeeded. If one fails, nothing of this batch is added to the shared lists, although the
     * earlier files of the batch stay registered.
     */
    private static <F> void registerAll(
            List<Pending<F>> pending, String kind, Codec<F> codec,
            DynamicOps<JsonElement> ops, List<Source> loadedInto
    ) {
        List<Source> loaded = new ArrayList<>();
        Map<String, JsonElement> encoded = new TreeMap<>();
        DefinitionContext files = DefinitionContexts.open(true);
        try {
            for (Pending<F> p : pending) {
                try {
                    // A RuntimeException from the registrar is wrapped by failure, so the message
                    // names the file's id and label.
                    p.register.register(files, p.source, p.file);
                } catch (RuntimeException e) {
                    throw failure(p.source, e.getMessage(), e);
                }
                loaded.add(p.source);
                // The definition written back through its codec is what the join check compares.
                encoded.put(
                        DefinitionDigest.key(kind, p.source.id().toString()),
                        encode(p, codec, ops)
                );
            }
        } finally {
            DefinitionContexts.close(files);
        }
        // One monitor, LOADED_BLOCKS, guards all the loaded lists and LOADED_DEFINITIONS, so a
        // reader sees a batch's sources and encodings together.
        synchronized (LOADED_BLOCKS) {
            loadedInto.addAll(loaded);
            LOADED_DEFINITIONS.putAll(encoded);
        }
    }

    /** The ids of the definitions still parked. */
    public static List<Identifier> parked() {
        // Returns a snapshot taken under the lock; files registered by registerParked are no
        // longer in it.
        synchronized (PARKED) { return PARKED.stream().map(p -> p.source.id()).toList(); }
    }

    /** Records registered block and item files as loaded, together with their encoded definitions. */
    private static void recordLoaded(List<Pending<?>> pending, DynamicOps<JsonElement> ops) {
        List<Source> blocks = new ArrayList<>();
        List<Source> items = new ArrayList<>();
        Map<String, JsonElement> encoded = new TreeMap<>();
        for (Pending<?> p : pending) {
            // The what tag is "block" from blocksOf and "item" from itemsOf; anything that is not
            // a block is recorded and encoded as an item.
            if (p.what.equals("block")) {
                blocks.add(p.source);
                encoded.put(
                        DefinitionDigest.key("block", p.source.id().toString()),
                        encode(p, BlockDefinitionFile.CODEC, ops)
                );
            } else {
                items.add(p.source);
                encoded.put(
                        DefinitionDigest.key("item", p.source.id().toString()),
                        encode(p, ItemDefinitionFile.CODEC, ops)
                );
            }
        }
        // Appended under the same monitor that loadedBlocks, loadedItems and loadedDefinitions
        // read under.
        synchronized (LOADED_BLOCKS) {
            LOADED_BLOCKS.addAll(blocks);
            LOADED_ITEMS.addAll(items);
            LOADED_DEFINITIONS.putAll(encoded);
        }
    }

    /** The loaded definitions, written back from their decoded form. */
    public static Map<String, JsonElement> loadedDefinitions() {
        // Returns a copy, so callers cannot change the shared map and later loads do not change
        // the returned one.
        synchronized (LOADED_BLOCKS) { return new TreeMap<>(LOADED_DEFINITIONS); }
    }

    /** Writes a pending file back through its codec for the join check. */
    @SuppressWarnings("unchecked")
    private static <F> JsonElement encode(
            Pending<?> p, Codec<F> codec, DynamicOps<JsonElement> ops
    ) {
        // The unchecked cast relies on callers passing the codec of the file's kind. A definition
        // that cannot be encoded stops loading with a failure naming its file.
        return codec.encodeStart(ops, (F) p.file).getOrThrow(e -> failure(
                p.source, "the definition cannot be written back for the join check: " + e, null
        ));
    }

    /** The loaded block definition files of one namespace. */
    public static List<Source> loadedBlocks(String namespace) {
        // Stream.toList returns an unmodifiable list built under the lock.
        synchronized (LOADED_BLOCKS) {
            return LOADED_BLOCKS.stream()
                    .filter(s -> s.id().getNamespace().equals(namespace))
                    .toList();
        }
    }

    /**
     * The loaded item definition files of one namespace, filtered under the same lock as the
     * blocks.
     */
    public static List<Source> loadedItems(String namespace) {
        synchronized (LOADED_BLOCKS) {
            return LOADED_ITEMS.stream()
                    .filter(s -> s.id().getNamespace().equals(namespace))
                    .toList();
        }
    }

    /** The loaded villager type definition files of one namespace. */
    public static List<Source> loadedVillagerTypes(String namespace) {
        synchronized (LOADED_BLOCKS) {
            return LOADED_VILLAGER_TYPES.stream()
                    .filter(s -> s.id().getNamespace().equals(namespace))
                    .toList();
        }
    }

    /** The loaded villager profession definition files of one namespace. */
    public static List<Source> loadedVillagerProfessions(String namespace) {
        synchronized (LOADED_BLOCKS) {
            return LOADED_VILLAGER_PROFESSIONS.stream()
                    .filter(s -> s.id().getNamespace().equals(namespace))
                    .toList();
        }
    }

    /**
     * Every problem between the loaded definition files of a namespace and what
     * is registered for them: missing registrations, blocks without
     * classification or definition, villager content not recorded as file-backed.
     */
    public static List<String> verifyLoaded(String namespace) {
        List<String> problems = new ArrayList<>();
        for (Source source : loadedBlocks(namespace)) {
            // A block that is not registered is reported once and skips the classification and
            // definition checks, which need the Block.
            Block block = BuiltInRegistries.BLOCK.getOptional(source.id()).orElse(null);
            if (block == null) {
                problems.add(source.label() + ": block " + source.id() + " is not registered");
                continue;
            }
            // The classification and the definition of a block are checked separately, so one
            // block can yield two problems.
            if (ClassifiedBlocks.authored(block).isEmpty()) {
                problems.add(source.id() + ": no classification");
            }
            if (ClassifiedBlocks.definition(block).isEmpty()) {
                problems.add(source.id() + ": no definition");
            }
        }
        for (Source source : loadedItems(namespace)) {
            Item item = BuiltInRegistries.ITEM.getOptional(source.id()).orElse(null);
            if (item == null) {
                problems.add(source.label() + ": item " + source.id() + " is not registered");
                continue;
            }
            // Items have only the classification check.
            if (ClassifiedItems.of(item).isEmpty()) {
                problems.add(source.id() + ": no classification");
            }
        }
        for (Source source : loadedVillagerTypes(namespace)) {
            VillagerTypeKey key = VillagerTypeKey.of(source.id());
            // A villager type that is present but not recorded as file-backed is reported with its
            // id alone; a missing one also gets the file label.
            if (!key.isPresent()) {
                problems.add(source.label() + ": villager type " + source.id() + " is not registered");
            } else if (!key.isFileBacked()) {
                problems.add(source.id() + ": the villager type is not recorded as file-backed");
            }
        }
        for (Source source : loadedVillagerProfessions(namespace)) {
            VillagerProfessionKey key = VillagerProfessionKey.of(source.id());
            if (!key.isPresent()) {
                problems.add(source.label() + ": villager profession " + source.id() + " is not registered");
            } else if (!key.isFileBacked()) {
                problems.add(source.id() + ": the villager profession is not recorded as file-backed");
            }
            // The point of interest key of the profession must be registered as well; this check
            // runs for each profession file.
            if (!BuiltInRegistries.POINT_OF_INTEREST_TYPE.containsKey(key.poiKey)) {
                problems.add(source.id() + ": the job site is not registered");
            }
        }
        return problems;
    }

    /** Searches all loaded mods for block and item definition files. */
    public static void discover(List<Source> found, List<Source> foundItems) {
        // The villager lists here are thrown away, but find still appends creative tab and wood
        // type files to the static CREATIVE_TABS and WOOD_TYPES lists.
        find(found, foundItems, new ArrayList<>(), new ArrayList<>());
    }

    /** Searches all loaded mods for block, item and villager definition files. */
    public static void discover(
            List<Source> blocks, List<Source> items,
            List<Source> villagerTypes, List<Source> villagerProfessions
    ) {
        find(blocks, items, villagerTypes, villagerProfessions);
    }

    /**
     * Parses a discovered file; an unreadable file or invalid JSON throws the same failure as
     * during loading.
     */
    public static JsonElement readFile(Source source) {
        return read(source);
    }

    private static void find(
            List<Source> found, List<Source> foundItems,
            List<Source> villagerTypes, List<Source> villagerProfessions
    ) {
        // Sorting by mod id makes the order inside each list stable, and with it the order of
        // registration and which file a duplicate id error blames.
        List<ModContainer> mods = new ArrayList<>(FabricLoader.getInstance().getAllMods());
        mods.sort(Comparator.comparing(m -> m.getMetadata().getId()));
        // One seen set spans all mods and kinds: a file reachable from two roots or mods is taken
        // once, by the first mod in id order.
        Set<Path> seen = new HashSet<>();
        for (ModContainer mod : mods) {
            for (Path root : mod.getRootPaths()) {
                Path data = root.resolve("data");
                if (!Files.isDirectory(data)) continue;
                for (Path namespace : list(data)) {
                    if (!Files.isDirectory(namespace)) continue;
                    // Any '/' is removed from the folder name before it is used as the namespace
                    // of the ids.
                    String modId = namespace.getFileName().toString().replace("/", "");
                    Path wover = namespace.resolve("wover");
                    // Each kind folder under wover/ fills its own list; a missing folder adds
                    // nothing.
                    findIn(mod, modId, wover.resolve("block"), found, seen);
                    findIn(mod, modId, wover.resolve("item"), foundItems, seen);
                    findIn(mod, modId, wover.resolve(VILLAGER_TYPE_FOLDER), villagerTypes, seen);
                    findIn(mod, modId, wover.resolve(VILLAGER_PROFESSION_FOLDER), villagerProfessions, seen);
                    findIn(mod, modId, wover.resolve("creative_tab"), CREATIVE_TABS, seen);
                    findIn(mod, modId, wover.resolve(WOOD_TYPE_FOLDER), WOOD_TYPES, seen);
                }
            }
        }
    }

    /**
     * Searches {@code .wover} packs for definition files. Every pack namespace
     * gets a {@link ModCore} of its own; a namespace that belongs to a mod is
     * rejected.
     */
    public static void findPacks(Path folder, DirectoryValidator validator, List<Source> found, List<Source> foundItems) {
        findPacks(folder, validator, found, foundItems, new ArrayList<>(), new ArrayList<>());
    }

    public static void findPacks(
            Path folder, DirectoryValidator validator,
            List<Source> found, List<Source> foundItems,
            List<Source> villagerTypes, List<Source> villagerProfessions
    ) {
        // Computed once for all packs.
        Set<String> owned = namespacesOwnedByMods();
        for (Path pack : WoverPacks.discover(folder, validator)) {
            Path root = packRoot(pack);
            Path data = root.resolve("data");
            if (!Files.isDirectory(data)) continue;

            for (Path namespace : list(data)) {
                if (!Files.isDirectory(namespace)) continue;
                String modId = namespace.getFileName().toString().replace("/", "");
                Path wover = namespace.resolve("wover");
                // A namespace folder with none of the kind folders is skipped before the ownership
                // check, so a pack may carry other data under a mod's namespace.
                if (!Files.isDirectory(wover.resolve("block")) &&
                        !Files.isDirectory(wover.resolve("item")) &&
                        !Files.isDirectory(wover.resolve(VILLAGER_TYPE_FOLDER)) &&
                        !Files.isDirectory(wover.resolve(VILLAGER_PROFESSION_FOLDER)) &&
                        !Files.isDirectory(wover.resolve("creative_tab")) &&
                        !Files.isDirectory(wover.resolve(WOOD_TYPE_FOLDER))) continue;

                // Any namespace that a mod id or a mod's data or assets folder claims is refused
                // to packs, and this fails the whole load.
                if (owned.contains(modId)) {
                    throw new IllegalStateException(
                            "Cannot load pack " + WoverPacks.packId(pack) + " (" + pack.toUri() +
                            "): the namespace '" + modId + "' belongs to a mod, a pack can only " +
                            "define blocks, items and villagers in a namespace of its own"
                    );
                }
                // The folder name serves as both mod id and namespace of the pack's core.
                ModCore core = ModCore.create(modId, modId);
                // Each kind folder of a pack gets a fresh seen set, so repeated files across packs
                // are not filtered here; readAll then rejects a repeated id.
                findIn(core, modId, wover.resolve("block"), found, new HashSet<>());
                findIn(core, modId, wover.resolve("item"), foundItems, new HashSet<>());
                findIn(core, modId, wover.resolve(VILLAGER_TYPE_FOLDER), villagerTypes, new HashSet<>());
                findIn(core, modId, wover.resolve(VILLAGER_PROFESSION_FOLDER), villagerProfessions, new HashSet<>());
                findIn(core, modId, wover.resolve("creative_tab"), CREATIVE_TABS, new HashSet<>());
                findIn(core, modId, wover.resolve(WOOD_TYPE_FOLDER), WOOD_TYPES, new HashSet<>());
            }
        }
    }

    /**
     * A pack directory is read in place; a zipped pack is mounted as a file
     * system that stays open.
     */
    private static final List<FileSystem> OPEN_ZIPS = new ArrayList<>();

    /**
     * A directory is returned as is; anything else is opened with FileSystems.newFileSystem as a
     * zip, kept in OPEN_ZIPS and not closed here, since read() opens the files under the returned
     * root later.
     */
    private static Path packRoot(Path pack) {
        if (Files.isDirectory(pack)) return pack;
        try {
            FileSystem zip = FileSystems.newFileSystem(pack);
            synchronized (OPEN_ZIPS) { OPEN_ZIPS.add(zip); }
            return zip.getPath("/");
        } catch (IOException e) {
            throw new IllegalStateException("Cannot open the pack " + pack.toUri() + ": " + e.getMessage(), e);
        }
    }

    /**
     * The namespaces belonging to mods, see {@link #findPacks}: mod ids and the
     * folders under {@code data/} and {@code assets/} of their roots.
     */
    private static Set<String> namespacesOwnedByMods() {
        // Collects each mod id and each folder name under data and assets of every mod root, with
        // '/' removed as in find.
        Set<String> owned = new HashSet<>();
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            owned.add(mod.getMetadata().getId());
            for (Path root : mod.getRootPaths()) {
                for (String folder : List.of("data", "assets")) {
                    Path dir = root.resolve(folder);
                    if (!Files.isDirectory(dir)) continue;
                    for (Path namespace : list(dir)) {
                        if (!Files.isDirectory(namespace)) continue;
                        owned.add(namespace.getFileName().toString().replace("/", ""));
                    }
                }
            }
        }
        return owned;
    }

    /**
     * The folder is checked before a ModCore is created, so a mod without this kind folder creates
     * none.
     */
    private static void findIn(ModContainer mod, String modId, Path folder, List<Source> into, Set<Path> seen) {
        if (!Files.isDirectory(folder)) return;
        findIn(ModCore.create(mod.getMetadata().getId(), modId), modId, folder, into, seen);
    }

    private static void findIn(ModCore core, String modId, Path folder, List<Source> into, Set<Path> seen) {
        if (!Files.isDirectory(folder)) return;

        List<Path> files;
        // Walks the folder recursively and keeps only regular files ending in .json, sorted so
        // that the order inside each list is stable.
        try (Stream<Path> walk = Files.walk(folder)) {
            files = walk.filter(p -> p.toString().endsWith(".json") && Files.isRegularFile(p))
                    .sorted()
                    .toList();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot list the definition files in " + folder.toUri() + ": " + e.getMessage(), e);
        }
        for (Path file : files) {
            // Paths are compared absolute and normalized, so one file seen through two roots is
            // added once.
            if (!seen.add(file.toAbsolutePath().normalize())) continue;
            // Backslashes become '/', so the ids use the same separator on every platform.
            String relative = folder.relativize(file).toString()
                    .replace('\\', '/');
            // Example: folder/logs/oak.json gives the relative path logs/oak.json, the idPath
            // logs/oak and the id <modId>:logs/oak.
            String idPath = relative.substring(0, relative.length() - ".json".length());
            // tryBuild returns null for a path with characters identifiers do not allow, such as
            // upper-case letters, and that stops loading.
            Identifier id = Identifier.tryBuild(modId, idPath);
            String label = file.toUri().toString();
            if (id == null) {
                throw new IllegalStateException(
                        "Cannot load definition " + label + ": '" + modId + ":" + idPath + "' is not a valid id"
                );
            }
            // A mod may only define ids in its own namespace.
            if (!core.namespace.equals(modId)) {
                throw new IllegalStateException(
                        "Cannot load definition " + label + ": mod " + core.modId +
                        " has the namespace " + core.namespace + " and cannot define '" + id + "'"
                );
            }
            into.add(new Source(core, id, label, file));
        }
    }

    /**
     * Lists one level, sorted for a stable order; an I/O error stops loading.
     */
    private static List<Path> list(Path dir) {
        try (Stream<Path> stream = Files.list(dir)) {
            return stream.sorted().toList();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot list " + dir.toUri() + ": " + e.getMessage(), e);
        }
    }

    /**
     * The state of one file during loading. The raw JSON and the kind's decode and register
     * functions are fixed, file holds the last decoded value, ids holds the ids this file defines
     * (its own id plus, for blocks, the role ids added by blocksOf), and waitingFor and lastError
     * record why it last waited, for the message run throws when no file can go first.
     */
    private static final class Pending<F> {
        final Source source;
        final JsonElement json;
        final Decoder<F> decode;
        final Registrar<F> register;
        /**
         * Turns the references the codecs could not resolve into ids; the villager and wood type
         * kinds pass a function returning an empty set.
         */
        final Function<MissingReferences.Found, Set<Identifier>> missing;
        /**
         * "block" or "item" for the kinds that go through run; isRegistered and recordLoaded
         * choose the registry and codec by it.
         */
        final String what;
        final List<Identifier> ids = new ArrayList<>();
        @Nullable F file;
        List<Identifier> waitingFor = List.of();
        String lastError = "";

        Pending(
                Source source, JsonElement json, Decoder<F> decode, Registrar<F> register,
                Function<MissingReferences.Found, Set<Identifier>> missing, String what
        ) {
            this.source = source;
            this.json = json;
            this.decode = decode;
            this.register = register;
            this.missing = missing;
            this.what = what;
            ids.add(source.id());
        }
    }

    /**
     * Parse errors from Gson are runtime exceptions, so both kinds of failure become the same
     * failure with the file's id and label.
     */
    private static JsonElement read(Source source) {
        try (Reader reader = Files.newBufferedReader(source.file(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        } catch (IOException | RuntimeException e) {
            throw failure(source, "the file cannot be read as JSON: " + e.getMessage(), e);
        }
    }

    /**
     * Every message starts with "Cannot load the definition", which attempt tests for to pass such
     * an exception on without wrapping it twice.
     */
    private static IllegalStateException failure(Source source, String message, @Nullable Throwable cause) {
        return new IllegalStateException(
                "Cannot load the definition of " + source.id() + " from " + source.label() + ": " + message, cause
        );
    }

    /**
     * Reads a list of definition files, rejects duplicate ids and drops the
     * files whose condition does not hold. Only the decode and register steps
     * differ between the kinds of files.
     */
    private static <F> List<Pending<F>> readAll(
            List<Source> sources, String what, DynamicOps<JsonElement> ops,
            Decoder<F> decode, Registrar<F> register,
            Function<MissingReferences.Found, Set<Identifier>> missing
    ) {
        // byId keeps the first source of each id. Duplicates are checked before the condition, so
        // two files with the same id conflict even when one of their conditions fails.
        List<Pending<F>> pending = new ArrayList<>();
        Map<Identifier, Source> byId = new LinkedHashMap<>();
        for (Source source : sources) {
            Source other = byId.putIfAbsent(source.id(), source);
            if (other != null) {
                throw failure(source, what + " " + source.id() + " is defined by " +
                        other.label() + " as well", null);
            }
            JsonElement json = read(source);
            if (!conditionsHold(source, json, ops)) continue;
            pending.add(new Pending<>(source, json, decode, register, missing, what));
        }
        return pending;
    }

    /**
     * Whether the optional {@code condition} of a definition file holds, see
     * {@link DefinitionCondition}. Checked before the file is decoded.
     */
    private static boolean conditionsHold(Source source, JsonElement json, DynamicOps<JsonElement> ops) {
        // JSON that is not an object, or has no condition, counts as holding; the decoder then
        // reports a non-object file. An invalid condition stops loading.
        if (json.isJsonObject() && json.getAsJsonObject().has("condition")) {
            return DefinitionCondition.CODEC
                    .parse(ops, json.getAsJsonObject().get("condition"))
                    .getOrThrow(e -> failure(source, "condition: " + e, null))
                    .test();
        }
        return true;
    }

    private static List<Pending<?>> run(
            List<Pending<?>> pending, DefinitionContext ctx, boolean mayPark
    ) {
        List<Pending<?>> remaining = new ArrayList<>(pending);
        while (!remaining.isEmpty()) {
            // Every id a remaining file defines, the roles of a block included.
            Map<Identifier, Pending<?>> definedByRemaining = new HashMap<>();
            for (Pending<?> p : remaining) {
                // Duplicate ids have been rejected in readAll and blocksOf already.
                for (Identifier id : p.ids) definedByRemaining.putIfAbsent(id, p);
            }

            boolean progress = false;
            boolean unresolved = false;
            // Iterates over a copy because registered files are removed from remaining inside the
            // loop.
            for (Pending<?> p : new ArrayList<>(remaining)) {
                Outcome outcome = attempt(p, definedByRemaining, ctx, mayPark);
                if (outcome == Outcome.REGISTERED) {
                    remaining.remove(p);
                    progress = true;
                } else if (outcome == Outcome.UNRESOLVED) {
                    unresolved = true;
                }
            }
            // No progress, but references nothing here defines: park what is left.
            if (!progress && unresolved) return remaining;
            // Every remaining file waits for another remaining file or for itself, so none can be
            // registered first.
            if (!progress) {
                StringBuilder sb = new StringBuilder(
                        "The block and item definitions wait for each other and none can be registered first:"
                );
                for (Pending<?> p : remaining) {
                    for (Identifier id : p.waitingFor) {
                        // Each waited-for id is in definedByRemaining: attempt only waits for ids
                        // in that map, including a file's own id.
                        Pending<?> target = definedByRemaining.get(id);
                        sb.append("\n  ").append(p.source.label())
                                .append(" (").append(p.source.id()).append(") needs ").append(id)
                                .append(" from ").append(target.source.label())
                                .append(" (").append(p.lastError).append(")");
                    }
                }
                throw new IllegalStateException(sb.toString());
            }
        }
        return List.of();
    }

    /**
     * REGISTERED removes the file, WAITING keeps it for the next pass, UNRESOLVED lets run park
     * the rest when nothing registers in a pass.
     */
    private enum Outcome { REGISTERED, WAITING, UNRESOLVED }

    /**
     * Decodes one file's JSON; readAll's callers pass the codec parse of the kind with the
     * loader's ops.
     */
    @FunctionalInterface private interface Decoder<F> {
        DataResult<F> decode(JsonElement json);
    }

    /**
     * Registers one decoded file in a definition context; kept per kind in Pending.
     */
    @FunctionalInterface private interface Registrar<F> {
        void register(DefinitionContext ctx, Source source, F file);
    }

    /**
     * Tells whether the file's own block or item id is already in the registry; attempt lets a
     * failed registration wait or park only while it is not.
     */
    private static boolean isRegistered(Pending<?> p) {
        return p.what.equals("block")
                ? BuiltInRegistries.BLOCK.containsKey(p.source.id())
                : BuiltInRegistries.ITEM.containsKey(p.source.id());
    }

    /**
     * Tries to decode and register one definition file: it is either
     * registered, waits for another remaining file, or is unresolved because it
     * references content that none of the remaining files defines.
     */
    private static <F> Outcome attempt(
            Pending<F> p, Map<Identifier, Pending<?>> definedByRemaining,
            DefinitionContext ctx, boolean mayPark
    ) {
        // Collects the block and item references the codecs could not resolve while decoding this
        // file.
        MissingReferences.Found found = MissingReferences.collector();
        DataResult<F> decoded = MissingReferences.collect(found, () -> p.decode.decode(p.json));
        if (decoded.result().isPresent()) {
            p.file = decoded.result().get();
            // A second collector records references that go missing only while registering, after
            // a successful decode.
            MissingReferences.Found whileRegistering = MissingReferences.collector();
            try {
                MissingReferences.collect(whileRegistering, () -> {
                    p.register.register(ctx, p.source, p.file);
                    return null;
                });
            } catch (RuntimeException e) {
                // Wait if registering missed something another remaining file defines.
                List<Identifier> waits = missing(whileRegistering).stream()
                        .filter(id -> definedByRemaining.containsKey(id)
                                && definedByRemaining.get(id) != p)
                        .toList();
                // Waiting is allowed only while the file's own id is not registered yet, so the
                // next pass can register it anew.
                if (!waits.isEmpty() && !isRegistered(p)) {
                    p.lastError = e.getMessage() == null ? "" : e.getMessage();
                    p.waitingFor = waits;
                    return Outcome.WAITING;
                }
                // With mayPark, a failure caused by references that no remaining file defines is
                // parked instead of failing.
                if (mayPark && !isRegistered(p) && !missing(whileRegistering).isEmpty()) {
                    p.lastError = e.getMessage() == null ? "" : e.getMessage();
                    p.waitingFor = List.of();
                    return Outcome.UNRESOLVED;
                }
                // Already a failure of a definition: pass it on unwrapped.
                if (e instanceof IllegalStateException && e.getMessage() != null
                        && e.getMessage().startsWith("Cannot load the definition")) {
                    throw e;
                }
                throw failure(p.source, e.getMessage(), e);
            }
            return Outcome.REGISTERED;
        }

        // The decode failed: message keeps the codec's error, or a fallback when the result
        // carries none.
        String message = decoded.error().map(DataResult.Error::message).orElse("the file does not decode");
        Set<Identifier> unknown = p.missing.apply(found);
        // Besides the references the decoder reported, every id in the file
        // counts as a possible reference to another remaining file.
        Set<Identifier> candidates = new LinkedHashSet<>(unknown);
        // The raw JSON's ids are added because a reference to a file not yet registered may fail
        // decoding without being reported as missing.
        collectIds(p.json, candidates);
        List<Identifier> waits = candidates.stream()
                .filter(id -> definedByRemaining.containsKey(id) && definedByRemaining.get(id) != p)
                .toList();
        p.lastError = message;
        // A file that references one of its own ids waits for itself.
        boolean waitsForItself = unknown.stream().anyMatch(id -> definedByRemaining.get(id) == p);
        // Nothing remaining can supply what is missing: park when mayPark and references were
        // reported, otherwise fail with the ids no file defines.
        if (waits.isEmpty() && !waitsForItself) {
            if (mayPark && !unknown.isEmpty()) {
                p.waitingFor = List.of();
                return Outcome.UNRESOLVED;
            }
            throw failure(
                    p.source, message +
                            (unknown.isEmpty()
                                    ? ""
                                    : " (no " + p.what + " file defines " + unknown + ")"
                            ),
                    null
            );
        }
        // A file that waits for itself lists only its own id; otherwise it lists each remaining
        // file's id it may need.
        p.waitingFor = waitsForItself ? List.of(p.source.id()) : waits;
        return Outcome.WAITING;
    }

    /** Finds every string that parses as an {@link Identifier} in a JSON tree, tags excluded. */
    private static void collectIds(JsonElement json, Set<Identifier> into) {
        // Strings starting with '#' are tags and are skipped. A plain word such as "stone" parses
        // as a minecraft id, so many strings become candidates, but attempt keeps only those that
        // a remaining file defines.
        if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isString()) {
            String text = json.getAsString();
            if (!text.startsWith("#")) {
                Identifier id = Identifier.tryParse(text);
                if (id != null) into.add(id);
            }
        } else if (json.isJsonArray()) {
            json.getAsJsonArray().forEach(e -> collectIds(e, into));
        } else if (json.isJsonObject()) {
            json.getAsJsonObject().asMap().values().forEach(e -> collectIds(e, into));
        }
    }

    /**
     * Block references come before item references, and an id missing as both appears once.
     */
    private static Set<Identifier> missing(MissingReferences.Found found) {
        Set<Identifier> ids = new LinkedHashSet<>(found.blocks());
        ids.addAll(found.items());
        return ids;
    }

    /**
     * Reads the block files with the shared readAll, then checks and records each file's role ids
     * before the retry loop runs.
     */
    private static List<Pending<BlockDefinitionFile>> blocksOf(List<Source> sources, DynamicOps<JsonElement> ops) {
        List<Pending<BlockDefinitionFile>> pending = readAll(
                sources, "block", ops,
                json -> BlockDefinitionFile.CODEC.parse(ops, json),
                BlockDefinitionLoader::registerBlock,
                BlockDefinitionLoader::missing
        );
        // A block and its roles must not be registered already.
        for (Pending<BlockDefinitionFile> p : pending) {
            // The check runs before any file of this call registers, so it catches blocks
            // registered by code or by an earlier load.
            if (BuiltInRegistries.BLOCK.containsKey(p.source.id())) {
                throw failure(p.source, "block " + p.source.id() + " is registered already; " +
                        "a block is defined by one file or by code, not both", null);
            }
            // Adding the role ids to ids makes a file that references a role wait for the block
            // file that defines it.
            for (Identifier role : roleIds(p.json)) {
                if (BuiltInRegistries.BLOCK.containsKey(role)) {
                    throw failure(p.source, "block " + role +
                            " (a role of " + p.source.id() + ") is registered already", null);
                }
                p.ids.add(role);
            }
        }
        return pending;
    }

    /**
     * The ids of the role blocks in a block file, read from the raw JSON since
     * the file has not been decoded yet.
     */
    private static List<Identifier> roleIds(JsonElement json) {
        // Values of roles that are not strings or do not parse as ids are skipped here; the codec
        // decides later whether the file is valid.
        List<Identifier> ids = new ArrayList<>();
        if (json.isJsonObject() &&
                json.getAsJsonObject().get("roles") instanceof JsonObject roles) {
            roles.asMap().values().forEach(v -> {
                if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isString()) {
                    Identifier id = Identifier.tryParse(v.getAsString());
                    if (id != null) ids.add(id);
                }
            });
        }
        return ids;
    }

    /**
     * Builds a block definition from the decoded classification, copies every optional part, then
     * registers it last, so a throw before register() leaves nothing half registered by this
     * method.
     */
    private static void registerBlock(DefinitionContext ctx, Source source, BlockDefinitionFile file) {
        BlockClassification c = file.classification();
        BlockRegistry registry = BlockRegistry.forMod(source.core());
        BlockKey<Block> key = registry.key(source.id().getPath(), Block.class);
        BlockDefinition<Block> definition = key.defineAs(ctx, c.kind, c.material);
        c.variant.ifPresent(definition::variant);
        c.finish.ifPresent(definition::finish);
        // Inputs and overrides are copied through the generic setters.
        for (Map.Entry<InputKey<?>, Object> input : c.inputs.entrySet()) {
            // The casts pair each key with the value the decoder stored under it; the definition's
            // generic setters take the pair as is.
            definition.input((InputKey<Object>) input.getKey(), input.getValue());
        }
        for (Map.Entry<ValueKey<?>, Object> override : c.overrides.entrySet()) {
            definition.override((ValueKey<Object>) override.getKey(), override.getValue());
        }
        c.flags.forEach(definition::flag);
        c.customTraits.forEach(definition::addTrait);
        // The block factory is set only when the file names one.
        if (file.factory() != null) definition.factory(file.factory());
        definition.loadCondition(file.condition());
        // noItem wins over an item factory; with neither, the definition is left without an item
        // call.
        if (file.noItem()) {
            definition.noItem();
        } else if (file.itemFactory() != null) {
            if (BuiltInRegistries.ITEM.containsKey(source.id())) {
                throw failure(source, "item " + source.id() + " is registered already", null);
            }
            definition.item(file.itemFactory());
        }
        for (Map.Entry<Role, Identifier> role : file.roles().entrySet()) {
            Identifier roleId = role.getValue();
            // A role block must be in the namespace of the defining mod.
            if (!roleId.getNamespace().equals(source.core().namespace)) {
                throw failure(source, "the " + role.getKey() + " block " + roleId +
                        " is not in the namespace " + source.core().namespace + " of the mod", null);
            }
            // Role keys come from the same mod registry as the block, in the file's namespace.
            definition.role(role.getKey(), registry.key(roleId.getPath(), Block.class));
        }
        definition.register();
    }

    private static void registerWoodType(
            DefinitionContext ctx, Source source, WoodTypeDefinitionFile file
    ) {
        // The key uses the source core and the id path, so the wood type lands in the file's
        // namespace.
        WoodTypeDefinition definition = WoodTypeKey.of(source.core(), source.id().getPath())
                .defineAs(ctx).base(file.base()).loadCondition(file.condition());
        file.mapColor().ifPresent(definition::mapColor);
        file.mapColor2().ifPresent(definition::mapColor2);
        definition.register();
    }

    private static void registerVillagerType(
            DefinitionContext ctx, Source source, VillagerTypeDefinitionFile file
    ) {
        // A villager type carries only its load condition.
        VillagerTypeKey.of(source.id()).defineAs(ctx)
                .loadCondition(file.condition())
                .register();
    }

    private static void registerVillagerProfession(
            DefinitionContext ctx, Source source, VillagerProfessionDefinitionFile file
    ) {
        VillagerProfessions.Definition d = file.definition();
        // The workstation was checked against the block registry in loadVillagerProfessions when
        // waiting was allowed.
        VillagerProfessionDefinition definition = VillagerProfessionKey.of(source.id()).defineAs(ctx)
                .workstation(d.workstation())
                .loadCondition(d.condition());
        // Work sound is optional; each trade entry is passed to trades in order.
        if (d.workSound() != null) definition.workSound(d.workSound());
        d.trades().forEach(definition::trades);
        definition.register();
    }

    private static List<Pending<ItemDefinitionFile>> itemsOf(List<Source> sources, DynamicOps<JsonElement> ops) {
        List<Pending<ItemDefinitionFile>> pending = readAll(
                sources, "item", ops,
                json -> ItemDefinitionFile.CODEC.parse(ops, json),
                BlockDefinitionLoader::registerItem,
                BlockDefinitionLoader::missing
        );
        for (Pending<ItemDefinitionFile> p : pending) {
            // Only the item's own id is checked; block files that create items check their item id
            // in registerBlock.
            if (BuiltInRegistries.ITEM.containsKey(p.source.id())) {
                throw failure(p.source, "item " + p.source.id() + " is registered already; " +
                        "an item is defined by one file or by code, not both", null);
            }
        }
        return pending;
    }

    private static void registerItem(DefinitionContext ctx, Source source, ItemDefinitionFile file) {
        // The key uses the file's core and id path, as for blocks.
        ItemKey<Item> key = ItemRegistry.forMod(source.core()).key(source.id().getPath(), Item.class);
        ItemDefinition<Item> definition = key.defineAs(ctx, file.kind());
        // Inputs are copied through the generic setter.
        for (Map.Entry<ItemInput<?>, Object> input : file.inputs().entrySet()) {
            definition.input(
                    (ItemInput) input.getKey(),
                    input.getValue()
            );
        }
        definition.loadCondition(file.condition());
        // Builds and registers in one call; an exception here reaches attempt, which may wait,
        // park or fail.
        definition.buildAndRegister();
    }

}
