package de.seltavel.wover.villager.api;

import de.seltavel.wunderlib.core.api.ModCore;
import de.seltavel.wover.item.api.classify.DefinitionContext;
import de.seltavel.wover.villager.impl.VillagerTypes;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.npc.villager.VillagerType;
import net.minecraft.world.level.biome.Biome;

/**
 * The key of a villager type - the biome set a villager type covers is a biome
 * tag. Identifier-addressed.
 * <pre>{@code
 * public static final VillagerTypeKey MY_VILLAGE =
 *         VillagerTypeKey.of(MyMod.C, "my_village");
 *
 * MY_VILLAGE.defineAs(ctx).register();
 * }</pre>
 */
public final class VillagerTypeKey {
    /** The path prefix of the biome tags. */
    public static final String BIOME_TAG_FOLDER = "villager_type";

    public final Identifier id;
    public final ResourceKey<VillagerType> key;
    private final TagKey<Biome> biomeTag;

    private VillagerTypeKey(Identifier id) {
        this.id = id;
        this.key = ResourceKey.create(Registries.VILLAGER_TYPE, id);
        // Built once per key. For example, mymod:my_village gives the biome tag
        // mymod:villager_type/my_village.
        this.biomeTag = TagKey.create(Registries.BIOME, id.withPrefix(BIOME_TAG_FOLDER + "/"));
    }

    public static VillagerTypeKey of(ModCore mod, String path) {
        return of(mod.id(path));
    }

    public static VillagerTypeKey of(Identifier id) {
        return new VillagerTypeKey(id);
    }

    /** A hand-written villager type, declared in a given context. */
    public VillagerTypeDefinition defineAs(DefinitionContext ctx) {
        return new VillagerTypeDefinition(ctx, this);
    }

    /** The biome tag a villager type covers, {@code <mod>:villager_type/<id>}. */
    public TagKey<Biome> biomeTag() {
        return biomeTag;
    }

    public Optional<Holder.Reference<VillagerType>> holder() {
        // Empty until the villager type has been registered.
        return BuiltInRegistries.VILLAGER_TYPE.get(key);
    }

    public boolean isPresent() {
        return holder().isPresent();
    }

    public boolean isFileBacked() {
        // False both for a code-defined type and for one never registered.
        return VillagerTypes.entry(id)
                .map(VillagerTypes.Entry::fileBacked)
                .orElse(false);
    }

    @Override
    public String toString() {
        return "VillagerTypeKey[" + id + "]";
    }
}
