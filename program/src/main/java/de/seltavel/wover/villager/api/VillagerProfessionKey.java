package de.seltavel.wover.villager.api;

import de.seltavel.wunderlib.core.api.ModCore;
import de.seltavel.wover.item.api.classify.DefinitionContext;
import de.seltavel.wover.villager.impl.VillagerProfessions;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.trading.TradeSet;

/**
 * The key of a villager profession. Identifier-addressed: the profession
 * {@code <mod>:<id>} and its job-site point-of-interest type {@code <mod>:<id>}
 * share one id.
 * <pre>{@code
 * public static final VillagerProfessionKey MY_PROFESSION =
 *         VillagerProfessionKey.of(MyMod.C, "my_profession");
 *
 * MY_PROFESSION.defineAs(ctx)
 *         .workstation(MyBlocks.MY_WORKSTATION)
 *         .defaultTrades()
 *         .register();
 * }</pre>
 */
public final class VillagerProfessionKey {
    /**
     * Only a key. Creating one registers nothing.
     */
    public final Identifier id;
    public final ResourceKey<VillagerProfession> key;
    /** The job-site point-of-interest type registered alongside the profession. */
    public final ResourceKey<PoiType> poiKey;

    private VillagerProfessionKey(Identifier id) {
        this.id = id;
        // The profession and its job-site POI share this id. VillagerProfessions.register refuses
        // when either id is already taken.
        this.key = ResourceKey.create(Registries.VILLAGER_PROFESSION, id);
        this.poiKey = ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE, id);
    }

    public static VillagerProfessionKey of(ModCore mod, String path) {
        return of(mod.id(path));
    }

    public static VillagerProfessionKey of(Identifier id) {
        return new VillagerProfessionKey(id);
    }

    /** A hand-written profession, declared in a given context. */
    public VillagerProfessionDefinition defineAs(DefinitionContext ctx) {
        return new VillagerProfessionDefinition(ctx, this);
    }

    /** The default trade set for a level, {@code <mod>:<id>/level_<level>}. */
    public ResourceKey<TradeSet> tradeSet(int level) {
        // For example, id mymod:my_profession with level 3 gives mymod:my_profession/level_3. The
        // level is not range-checked here.
        return ResourceKey.create(Registries.TRADE_SET, this.id.withSuffix("/level_" + level));
    }

    public Optional<Holder.Reference<VillagerProfession>> holder() {
        // Empty until the profession has been registered.
        return BuiltInRegistries.VILLAGER_PROFESSION.get(key);
    }

    public boolean isPresent() {
        return holder().isPresent();
    }

    public boolean isFileBacked() {
        // False both for a code-defined profession and for one never registered.
        return VillagerProfessions.entry(id)
                .map(VillagerProfessions.Entry::fileBacked)
                .orElse(false);
    }

    @Override
    public String toString() {
        return "VillagerProfessionKey[" + id + "]";
    }
}
