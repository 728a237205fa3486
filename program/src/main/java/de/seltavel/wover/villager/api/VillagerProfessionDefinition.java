package de.seltavel.wover.villager.api;

import de.seltavel.wover.core.api.condition.DefinitionCondition;
import de.seltavel.wover.item.api.classify.DefinitionContext;
import de.seltavel.wover.villager.impl.VillagerProfessions;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.trading.TradeSet;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/**
 * An open villager-profession definition builder. Completing it registers the
 * profession; the level-1..5 trade sets are set with
 * {@link #trades(int, ResourceKey)} or {@link #defaultTrades()}.
 */
public final class VillagerProfessionDefinition {
    private final DefinitionContext ctx;
    private final VillagerProfessionKey key;
    private final List<DefinitionCondition> conditions = new ArrayList<>();
    /**
     * The TreeMap keeps levels in ascending order. Setting the same level twice keeps only the
     * last trade set.
     */
    private final SortedMap<Integer, ResourceKey<TradeSet>> trades = new TreeMap<>();
    private @Nullable Identifier workstation;
    private @Nullable Identifier workSound;

    /**
     * Package-private and built through VillagerProfessionKey.defineAs. The context must be open
     * now and again when register runs.
     */
    VillagerProfessionDefinition(
            DefinitionContext ctx,
            VillagerProfessionKey key
    ) {
        ctx.requireOpen();
        this.ctx = ctx;
        this.key = key;
    }

    /** The block that turns a villager into this profession. */
    public VillagerProfessionDefinition workstation(Block block) {
        // Only the block's registry id is kept, so the block must already be registered here. The
        // id is resolved back to a block at register, which throws if it is not registered by then.
        if (BuiltInRegistries.BLOCK.getResourceKey(block).isEmpty()) {
            throw new IllegalArgumentException("Workstation block " + block + " is not registered yet");
        }
        return workstation(BuiltInRegistries.BLOCK.getKey(block));
    }

    /** The block that turns a villager into this profession. */
    public VillagerProfessionDefinition workstation(Identifier block) {
        this.workstation = block;
        return this;
    }

    /** Set one of the level-1..5 trade sets. */
    public VillagerProfessionDefinition trades(
            int level,
            ResourceKey<TradeSet> tradeSet
    ) {
        // Out-of-range levels fail here at once, not later at register.
        if (level < 1 || level > 5) {
            throw new IllegalArgumentException("A villager level is 1 to 5, not " + level);
        }
        trades.put(level, tradeSet);
        return this;
    }

    /** Use the key's default trade set for every level 1..5. */
    public VillagerProfessionDefinition defaultTrades() {
        // Overwrites every level set so far. A later trades call can still replace a single level.
        for (int i = 1; i <= 5; i++) {
            trades(i, key.tradeSet(i));
        }
        return this;
    }

    /** The sound a working villager plays. */
    public VillagerProfessionDefinition workSound(SoundEvent sound) {
        // Only the id is kept. register looks it up again in the sound registry.
        this.workSound = sound.location();
        return this;
    }

    /** The sound a working villager plays, as a raw id. */
    public VillagerProfessionDefinition workSound(Identifier sound) {
        this.workSound = sound;
        return this;
    }

    /**
     * Conditions accumulate across calls and are combined with allOf at register.
     */
    public VillagerProfessionDefinition loadCondition(DefinitionCondition... conditions) {
        this.conditions.addAll(List.of(conditions));
        return this;
    }

    /** Register the profession. */
    public Holder.Reference<VillagerProfession> register() {
        // The context may have closed since the builder was made. Only the workstation is
        // required. The sound and trades may stay unset.
        this.ctx.requireOpen();
        if (workstation == null) {
            throw new IllegalStateException("Villager profession " + key.id + " has no workstation");
        }
        // Definition copies trades into its own unmodifiable map. Builder calls made after this do
        // not change the registered profession.
        return VillagerProfessions.register(
                key,
                new VillagerProfessions.Definition(
                        workstation,
                        workSound,
                        trades,
                        DefinitionCondition.allOf(conditions.toArray(DefinitionCondition[]::new))
                ),
                ctx.isFileBacked()
        );
    }
}
