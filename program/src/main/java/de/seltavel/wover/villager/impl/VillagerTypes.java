/*
 * Keeps the villager types added through this code, each with a condition and a flag for whether
 * it came from a file, and answers which of them spawns in a given biome. register adds the type
 * to the game's villager type registry, records its entry in an insertion-ordered map and then
 * publishes a fresh immutable snapshot of the entries. byBiome scans that snapshot without
 * locking, while lookups by id and full listings take the same class lock as registration.
 */
package de.seltavel.wover.villager.impl;

import de.seltavel.wover.core.api.condition.DefinitionCondition;
import de.seltavel.wover.villager.api.VillagerTypeKey;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.npc.villager.VillagerType;
import net.minecraft.world.level.biome.Biome;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

@ApiStatus.Internal
public final class VillagerTypes {
    public record Entry(VillagerTypeKey key, DefinitionCondition condition, boolean fileBacked) {
    }

    /**
     * Insertion order matters because the snapshot copies it, and byBiome's first-match rule
     * depends on registration order; every access holds the class lock.
     */
    private static final Map<Identifier, Entry> ENTRIES = new LinkedHashMap<>();
    /**
     * Replaced, never mutated, on each registration; volatile so byBiome sees the latest snapshot
     * without synchronizing.
     */
    private static volatile List<Entry> byBiomeOrder = List.of();

    private VillagerTypes() {
    }

    public static synchronized Holder.Reference<VillagerType> register(
            VillagerTypeKey key,
            DefinitionCondition condition,
            boolean fileBacked
    ) {
        // Rejects an id already in the game registry before anything is added, so a type defined
        // in a file and again in code fails here.
        if (BuiltInRegistries.VILLAGER_TYPE.containsKey(key.id)) {
            throw new IllegalStateException("Villager type " + key.id +
                    " is registered already; a type is defined by one file or by code, not both");
        }

        Holder.Reference<VillagerType> holder = Registry.registerForHolder(
                BuiltInRegistries.VILLAGER_TYPE,
                key.key,
                new VillagerType()
        );
        Entry entry = new Entry(key, condition, fileBacked);
        ENTRIES.put(key.id, entry);
        // Rebuilding the copy after every put keeps byBiome lock-free, at the cost of copying all
        // entries on each registration.
        byBiomeOrder = List.copyOf(ENTRIES.values());

        return holder;
    }

    public static synchronized Optional<Entry> entry(Identifier id) {
        return Optional.ofNullable(ENTRIES.get(id));
    }

    public static synchronized List<Entry> all() {
        // A new mutable copy, so callers can sort or edit it without touching the map.
        return new ArrayList<>(ENTRIES.values());
    }

    /**
     * The type spawning in a biome; entries are checked in registration order,
     * so the first one whose biome tag matches wins.
     */
    public static @Nullable ResourceKey<VillagerType> byBiome(Holder<Biome> biome) {
        for (Entry entry : byBiomeOrder) {
            if (biome.is(entry.key().biomeTag())) return entry.key().key;
        }
        // No registered entry's tag matched, so the caller falls back to its own choice.
        return null;
    }
}
