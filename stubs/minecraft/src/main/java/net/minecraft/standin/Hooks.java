// Stand-in for Minecraft (not served from Maven Central): the stand-in's replacement for the injection points through which the
// real host fires the Fabric API events (mixins into Minecraft). The Fabric API stand-in registers its listeners here; the
// stand-in server and registries call them at the moments the real game does.
package net.minecraft.standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;

public final class Hooks {
    /** After an entry was added to a registry (Fabric: RegistryEntryAddedCallback). */
    public static final List<RegistryEntryAdded> REGISTRY_ENTRY_ADDED = new CopyOnWriteArrayList<>();

    private Hooks() {
    }

    @FunctionalInterface
    public interface RegistryEntryAdded {
        void added(Registry<?> registry, Holder.Reference<?> holder);
    }
}
