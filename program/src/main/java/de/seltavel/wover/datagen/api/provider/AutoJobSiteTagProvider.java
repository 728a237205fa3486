/*
 * During datagen, adds point-of-interest types to the acquirable job site tag. Each profession
 * entry qualifies only if it is file-backed and its id namespace equals the owning mod core's
 * namespace. A qualifying entry contributes its POI key, not its profession id. The tag type is
 * registered once, in a static field, and shared by every instance.
 */
package de.seltavel.wover.datagen.api.provider;

import de.seltavel.wunderlib.core.api.ModCore;
import de.seltavel.wover.datagen.api.WoverAutoProvider;
import de.seltavel.wover.datagen.api.WoverTagProvider;
import de.seltavel.wunderlib.tag.api.TagManager;
import de.seltavel.wunderlib.tag.api.TagRegistry;
import de.seltavel.wunderlib.tag.api.event.context.TagBootstrapContext;
import de.seltavel.wover.villager.impl.VillagerProfessions;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.PoiTypeTags;
import net.minecraft.world.entity.ai.village.poi.PoiType;

/**
 * Auto-populates {@code #minecraft:acquirable_job_site} with the POI types of
 * this mod's file-backed villager professions. Entries are added to the
 * vanilla tag rather than replacing it.
 */
public class AutoJobSiteTagProvider
        extends WoverTagProvider<PoiType, TagBootstrapContext<PoiType>>
        implements WoverAutoProvider {

    /**
     * Runs once when the class loads. It binds the POI type registry to its tags directory path,
     * and the result is handed to the superclass.
     */
    private static final TagRegistry<PoiType, TagBootstrapContext<PoiType>> POI_TYPES =
            TagManager.registerType(
                    BuiltInRegistries.POINT_OF_INTEREST_TYPE,
                    Registries.tagsDirPath(Registries.POINT_OF_INTEREST_TYPE)
            );

    public AutoJobSiteTagProvider(ModCore modCore) {
        super(modCore, POI_TYPES);
    }

    @Override
    public void prepareTags(TagBootstrapContext<PoiType> context) {
        for (VillagerProfessions.Entry entry : VillagerProfessions.all()) {
            // Only file-backed POIs in this mod's namespace.
            if (!entry.fileBacked()) continue;
            // Keeps each provider to its own mod's professions. For example, an entry
            // "othermod:smith" is skipped when this provider's namespace is "mymod".
            if (!entry.key().id.getNamespace().equals(modCore.namespace)) continue;
            // The tag holds POI types, so the entry's poiKey is added rather than its profession
            // id.
            context.add(PoiTypeTags.ACQUIRABLE_JOB_SITE, entry.key().poiKey);
        }
    }
}
