// Stand-in for the Fabric API (not served from Maven Central): lets mods change the items of a creative tab. The stand-in has no
// creative screen; displayItems lists a tab as the screen would show it.
package net.fabricmc.fabric.api.creativetab.v1;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

public final class CreativeModeTabEvents {
    private static final Map<ResourceKey<CreativeModeTab>, Event<ModifyOutput>> EVENTS = new ConcurrentHashMap<>();

    private CreativeModeTabEvents() {
    }

    public static Event<ModifyOutput> modifyOutputEvent(ResourceKey<CreativeModeTab> tab) {
        return EVENTS.computeIfAbsent(tab, t -> new Event<>(all -> output -> all.forEach(l -> l.modifyOutput(output))));
    }

    /** The tab's items, then the changes of the mods. */
    public static List<ItemStack> displayItems(ResourceKey<CreativeModeTab> tab, CreativeModeTab.ItemDisplayParameters parameters) {
        List<ItemStack> items = new ArrayList<>(BuiltInRegistries.CREATIVE_MODE_TAB.getValue(tab).getDisplayItems(parameters));
        modifyOutputEvent(tab).invoker().modifyOutput(new FabricCreativeModeTabOutput(items));
        return items;
    }

    @FunctionalInterface
    public interface ModifyOutput {
        void modifyOutput(FabricCreativeModeTabOutput output);
    }
}
