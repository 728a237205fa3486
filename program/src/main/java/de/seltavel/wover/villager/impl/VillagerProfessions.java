package de.seltavel.wover.villager.impl;

import com.google.common.collect.ImmutableSet;

import de.seltavel.wover.core.api.condition.DefinitionCondition;
import de.seltavel.wunderlib.poi.api.PoiManager;
import de.seltavel.wunderlib.poi.api.WunderPoiType;
import de.seltavel.wover.villager.api.VillagerProfessionKey;

import it.unimi.dsi.fastutil.ints.Int2ObjectMaps;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.trading.TradeSet;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * Registers villager professions: the profession plus its job-site
 * point-of-interest type, both under one Identifier.
 * <p>
 * The job site is registered through {@link PoiManager} like every other POI;
 * this class only wires a profession to the POI it names.
 */
@ApiStatus.Internal
public final class VillagerProfessions {
    /** Tickets and search distance of a job site. */
    private static final int JOB_SITE_TICKETS = 1, JOB_SITE_RANGE = 1;

    /**
     * The body of a profession definition - everything the JSON gives
     * ({@link VillagerProfessionDefinitionFile}). The id and whether a file
     * produced it travel with the {@link Entry}, not here. Only the workstation
     * is required.
     */
    public record Definition(
            Identifier workstation,
            @Nullable Identifier workSound,
            /** Level (1..5) to the id of its trade set. */
            SortedMap<Integer, ResourceKey<TradeSet>> trades,
            DefinitionCondition condition
    ) {
        /**
         * Copies into a new sorted map, so later changes to the caller's map do not reach the
         * definition. A null trades map throws here.
         */
        public Definition {
            trades = Collections.unmodifiableSortedMap(new TreeMap<>(trades));
        }

        public @Nullable Identifier workSound() { return workSound; }
    }

    /** A registered profession: its key, its definition and whether a file provided it. */
    public record Entry(VillagerProfessionKey key, Definition definition, boolean fileBacked) {}

    /**
     * Insertion order is kept, so all() lists entries in registration order. Access only through
     * the synchronized methods.
     */
    private static final Map<Identifier, Entry> ENTRIES = new LinkedHashMap<>();

    private VillagerProfessions() {
    }

    /**
     * Register the job site then the profession for one key, returning the
     * profession's holder. Must run before the registry freezes.
     */
    public static synchronized Holder.Reference<VillagerProfession> register(
            VillagerProfessionKey key,
            Definition definition,
            boolean fileBacked
    ) {
        // One id is defined by one file or by code. A second definition fails here.
        if (BuiltInRegistries.VILLAGER_PROFESSION.containsKey(key.id)) {
            throw new IllegalStateException("Villager profession " + key.id + " is registered already; "
                    + "a profession is defined by one file or by code, not both");
        }
        // The job site reuses the profession id, so that id must also be free among POI types.
        if (BuiltInRegistries.POINT_OF_INTEREST_TYPE.containsKey(key.id)) {
            throw new IllegalStateException("The job site " + key.id
                    + " of the villager profession is registered already as a point of interest");
        }
        // The workstation block must already be registered when the profession is.
        final Block block = BuiltInRegistries.BLOCK
                .getOptional(definition.workstation())
                .orElseThrow(() -> new IllegalStateException("The workstation " + definition.workstation()
                        + " of villager profession " + key.id + " is not registered"));
        // A null work sound leaves the profession without one.
        final SoundEvent sound = definition.workSound() == null
                ? null
                : BuiltInRegistries.SOUND_EVENT
                .getOptional(definition.workSound())
                .orElseThrow(() -> new IllegalStateException("The work sound " + definition.workSound()
                        + " of villager profession " + key.id + " is not registered"));

        // A block state can belong to only one point of interest type.
        final Set<BlockState> states = WunderPoiType.getBlockStates(block);
        // Every check runs before anything is registered, so a failed check leaves both registries
        // unchanged.
        for (BlockState state : states) {
            final Optional<Holder<PoiType>> other = PoiTypes.forState(state);
            if (other.isPresent()) {
                throw new IllegalStateException("The workstation " + definition.workstation()
                        + " of villager profession " + key.id + " is a point of interest already ("
                        + other.get().unwrapKey().map(k -> k.identifier().toString()).orElse("?") + ")");
            }
        }
        // One ticket and a search distance of 1.
        final WunderPoiType jobSite = PoiManager.register(key.id, states, JOB_SITE_TICKETS, JOB_SITE_RANGE);
        final ResourceKey<PoiType> site = jobSite.key;

        // For example, mymod:my_profession gives the name key entity.mymod.villager.my_profession.
        // Both job-site predicates accept only this profession's own POI.
        final var profession = new VillagerProfession(
                Component.translatable("entity." + key.id.getNamespace() + ".villager." + key.id.getPath()),
                poi -> poi.is(site),
                poi -> poi.is(site),
                ImmutableSet.of(),
                ImmutableSet.of(),
                sound,
                Int2ObjectMaps.unmodifiable(new Int2ObjectOpenHashMap<>(definition.trades()))
        );

        // The entry is recorded only after the POI and profession registrations have returned.
        final var holder = Registry.registerForHolder(BuiltInRegistries.VILLAGER_PROFESSION, key.key, profession);

        ENTRIES.put(key.id, new Entry(key, definition, fileBacked));
        return holder;
    }

    public static synchronized Optional<Entry> entry(Identifier id) {
        return Optional.ofNullable(ENTRIES.get(id));
    }

    public static synchronized List<Entry> all() {
        // Returns a copy, so callers can iterate it without holding the lock.
        return new ArrayList<>(ENTRIES.values());
    }
}
