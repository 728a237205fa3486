package de.seltavel.wunderlib.poi.api;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.ai.village.poi.PoiType;

/**
 * A point of interest type registered through {@link PoiManager}.
 */
public final class WunderPoiType {
    public final ResourceKey<PoiType> key;
    public final Holder<PoiType> holder;

    WunderPoiType(ResourceKey<PoiType> key, Holder<PoiType> holder) {
        this.key = key;
        this.holder = holder;
    }
}
