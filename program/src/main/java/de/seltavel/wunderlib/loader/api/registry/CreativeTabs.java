package de.seltavel.wunderlib.loader.api.registry;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;

/**
 * Changes to the creative tabs; on Fabric the Fabric API's tab events.
 */
public final class CreativeTabs {
    private CreativeTabs() {
    }

    public static Event<CreativeModeTabEvents.ModifyOutput> modifyOutputEvent(ResourceKey<CreativeModeTab> tab) {
        return CreativeModeTabEvents.modifyOutputEvent(tab);
    }
}
