package de.seltavel.wover.item.impl.armor;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.block.impl.packs.PackShims;
import de.seltavel.wover.block.impl.packs.WoverPacks;
import de.seltavel.wover.entrypoint.LibWoverSets;
import de.seltavel.wover.item.api.armor.CustomArmorMaterial;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.item.equipment.EquipmentAssets;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * Loads {@code data/<namespace>/wover/armor_material/<name>.json} definitions into Vanilla
 * {@link ArmorMaterial}s:
 * <pre>{@code
 * {
 *   "durability": 847,
 *   "enchantment_value": 15,
 *   "equip_sound": "minecraft:item.armor.equip_iron",
 *   "toughness": 2.0,
 *   "knockback_resistance": 0.0,
 *   "repair_ingredient": "#minecraft:iron_tool_materials",
 *   "asset_id": "minecraft:diamond",
 *   "defense": {
 *     "helmet": 3,
 *     "chestplate": 8,
 *     "leggings": 6,
 *     "boots": 3,
 *     "body": 11
 *   }
 * }
 * }</pre>
 * {@code toughness} (default 0) and {@code knockback_resistance} (default 0) are optional;
 * {@code asset_id} defaults to the material's own id; every other field must be present.
 * <p>
 * Where they are looked for:
 * <ul>
 * <li>{@code data/} in any mod's root paths</li>
 * <li>{@code data/} in any pack in the wover pack folder</li>
 * </ul>
 * An id that is already registered in code ({@link CustomArmorMaterial#byId}) must not be defined
 * by a file.
 */
@ApiStatus.Internal
public final class ArmorMaterialDefinitions {
    public static final String FOLDER = "armor_material";

    /**
     * Refers to a material by id: code registrations first, then data definitions. An unknown id
     * returns an error naming both places the id could have come from.
     */
    public static final Codec<ArmorMaterial> CODEC = Identifier.CODEC.comapFlatMap(id -> {
        var material = byId(id);
        return material == null
                ? DataResult.error(() -> "Unknown armor material " + id
                        + " (neither registered in code nor defined in data/" + id.getNamespace() + "/wover/armor_material/"
                        + id.getPath() + ".json)")
                : DataResult.success(material);
    }, ArmorMaterialDefinitions::idOf);

    @Nullable
    private static Map<Identifier, ArmorMaterial> loaded;
    private static final Map<ArmorMaterial, Identifier> IDS = new IdentityHashMap<>();
    private static final List<FileSystem> OPEN_ZIPS = new ArrayList<>();

    /**
     * The codec of a single definition file; {@code asset_id} defaults to the given id.
     */
    public static Codec<ArmorMaterial> fileCodec(Identifier id) {
        // Durability must be at least 1. The other numbers may be 0.
        return RecordCodecBuilder.create(instance -> instance
                .group(
                        ExtraCodecs.POSITIVE_INT.fieldOf("durability").forGetter(ArmorMaterial::durability),
                        Codec.unboundedMap(ArmorType.CODEC, ExtraCodecs.NON_NEGATIVE_INT)
                                .fieldOf("defense")
                                .forGetter(ArmorMaterial::defense),
                        ExtraCodecs.NON_NEGATIVE_INT.fieldOf("enchantment_value").forGetter(ArmorMaterial::enchantmentValue),
                        BuiltInRegistries.SOUND_EVENT.holderByNameCodec().fieldOf("equip_sound").forGetter(ArmorMaterial::equipSound),
                        ExtraCodecs.NON_NEGATIVE_FLOAT.optionalFieldOf("toughness", 0.0f).forGetter(ArmorMaterial::toughness),
                        ExtraCodecs.NON_NEGATIVE_FLOAT.optionalFieldOf("knockback_resistance", 0.0f)
                                .forGetter(ArmorMaterial::knockbackResistance),
                        TagKey.hashedCodec(Registries.ITEM).fieldOf("repair_ingredient").forGetter(ArmorMaterial::repairIngredient),
                        ResourceKey.codec(EquipmentAssets.ROOT_ID)
                                .optionalFieldOf("asset_id", ResourceKey.create(EquipmentAssets.ROOT_ID, id))
                                .forGetter(ArmorMaterial::assetId)
                )
                .apply(instance, (durability, defense, enchantmentValue, equipSound, toughness, knockback, repair, asset) -> {
                    // The decoded defense map is copied into an EnumMap.
                    var map = new EnumMap<ArmorType, Integer>(ArmorType.class);
                    // Only the types present in the file get an entry; absent ones get no default.
                    map.putAll(defense);

                    return new ArmorMaterial(durability, map, enchantmentValue, equipSound, toughness, knockback, repair, asset);
                }));
    }

    private ArmorMaterialDefinitions() {
    }

    /**
     * Code first, data second.
     */
    @Nullable
    public static ArmorMaterial byId(Identifier id) {
        var inCode = CustomArmorMaterial.byId(id);
        // The first call loads every definition file, so it can throw. Because definitions()
        // rejects ids that are registered in code, both sources never hold the same id.
        return inCode != null ? inCode : definitions().get(id);
    }

    /**
     * A data-loaded material's id - {@link #byId} run in reverse. Any other material falls back
     * to its {@code asset_id}.
     */
    public static synchronized Identifier idOf(ArmorMaterial material) {
        // IDS only holds data-loaded materials, so code materials and anything read before loading
        // fall back to the asset id.
        var id = IDS.get(material);
        return id != null ? id : material.assetId().identifier();
    }

    public static synchronized Map<Identifier, ArmorMaterial> definitions() {
        // Everything is loaded once, on the first call. The same lock guards IDS, which is filled
        // here.
        if (loaded == null) {
            var map = new LinkedHashMap<Identifier, ArmorMaterial>();

            try {
            for (var file : findAll()) {
                // The file is parsed before any id check, so a malformed file throws even when it
                // would have been skipped as a duplicate.
                var material = read(file);

                // This check runs before the duplicate checks, so even a pack file that would be
                // skipped aborts loading if its id is registered in code.
                if (CustomArmorMaterial.byId(file.id) != null) {
                    throw new IllegalStateException("Cannot load armor material " + file.label() + ": " + file.id
                            + " is registered in code already");
                }

                // Mods are scanned before packs, so a pack can never replace a mod's definition. A
                // pack file whose id is already taken is logged and skipped. A second mod file
                // with the same id falls through to the throw below.
                if (map.containsKey(file.id) && file.fromPack) {
                    LibWoverSets.C.LOG.error("Skipping the armor material " + file.label() + ": " + file.id
                            + " is defined already");
                    continue;
                }

                if (map.putIfAbsent(file.id, material) != null) {
                    throw new IllegalStateException("Cannot load armor material " + file.label() + ": " + file.id + " is defined twice");
                }

                // Keyed by identity, so two materials with equal fields still map back to their
                // own ids.
                IDS.put(material, file.id);
            }
            } finally {
                closeZips();
            }

            // The result is unmodifiable. Map.copyOf does not keep the LinkedHashMap's insertion
            // order.
            loaded = Map.copyOf(map);
        }

        return loaded;
    }

    private static ArmorMaterial read(File file) {
        JsonElement json;

        try (var reader = Files.newBufferedReader(file.path, StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(reader);
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Cannot load armor material " + file.label() + ": " + e.getMessage(), e);
        }

        return fileCodec(file.id).parse(JsonOps.INSTANCE, json)
                .getOrThrow(msg -> new IllegalStateException("Cannot load armor material " + file.label() + ": " + msg));
    }

    /**
     * Mods first, sorted by id, then the packs in the order {@link WoverPacks#discover} names
     * them. A file path seen before is not listed again.
     */
    private static List<File> findAll() {
        var found = new ArrayList<File>();
        var seen = new HashSet<Path>();

        var mods = new ArrayList<>(FabricLoader.getInstance().getAllMods());
        // Sorting by mod id makes the scan order, and so which file an error names, independent of
        // the loader's order.
        mods.sort(Comparator.comparing(m -> m.getMetadata().getId()));

        for (var mod : mods) {
            for (var root : mod.getRootPaths()) {
                findIn(PackShims.layers(root, "mod " + mod.getMetadata().getId()), found, seen, false);
            }
        }

        var folder = WoverPacks.folder();
        // A missing pack folder means no packs and is not an error.
        if (Files.isDirectory(folder)) {
            for (var pack : WoverPacks.discover(folder, WoverPacks.validator())) {
                var layers = PackShims.layers(packRoot(pack), "pack " + WoverPacks.packId(pack));
                findIn(layers, found, seen, true);
            }
        }

        return found;
    }

    /**
     * Collects the definition files of every namespace under {@code data/} in the given layers.
     */
    private static void findIn(List<Path> layers, List<File> into, Set<Path> seen, boolean fromPack) {
        for (var namespace : PackShims.folders(layers, "data")) {
            var found = PackShims.files(layers, "data/" + namespace + "/wover/armor_material", ".json");

            for (var entry : found.entrySet()) {
                var path = entry.getValue();
                // Paths are compared absolute and normalized, so a file reached through two roots
                // or layers is listed once and is not reported as defined twice.
                if (!seen.add(path.toAbsolutePath().normalize())) {
                    continue;
                }

                var relative = entry.getKey();
                // The id path is the relative file name without its suffix. For example,
                // "steel.json" under namespace "mymod" gives mymod:steel.
                var name = relative.substring(0, relative.length() - ".json".length());
                var id = Identifier.tryBuild(namespace, name);
                // tryBuild returns null for characters not allowed in an id, such as uppercase
                // letters.
                if (id == null) {
                    throw new IllegalStateException("Cannot load armor material " + path.toUri() + ": '"
                            + namespace + ":" + name + "' is not a valid id");
                }

                into.add(new File(id, path, fromPack));
            }
        }
    }

    /**
     * A directory pack is used as it is; an archive is opened as a zip file system, which is kept open
     * until loading ends.
     */
    private static Path packRoot(Path pack) {
        if (Files.isDirectory(pack)) {
            return pack;
        }

        try {
            var zip = FileSystems.newFileSystem(pack);
            // The zip must stay open because read() opens these paths only after discovery has
            // finished.
            OPEN_ZIPS.add(zip);
            return zip.getPath("/");
        } catch (IOException e) {
            throw new IllegalStateException("Cannot open the pack " + pack.toUri() + ": " + e.getMessage(), e);
        }
    }

    private static void closeZips() {
        for (var zip : OPEN_ZIPS) {
            try {
                zip.close();
            } catch (IOException e) {
                LibWoverSets.C.LOG.error("Cannot close a pack archive: " + e.getMessage());
            }
        }
        OPEN_ZIPS.clear();
    }

    /**
     * fromPack decides whether a repeated id is skipped or fatal.
     */
    private record File(Identifier id, Path path, boolean fromPack) {
        String label() {
            return path.toUri().toString();
        }
    }
}
