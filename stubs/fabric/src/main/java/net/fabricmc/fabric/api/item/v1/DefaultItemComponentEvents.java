// Stand-in for the Fabric API (not served from Maven Central): changes to the default components of items, made once the item registry is complete.
package net.fabricmc.fabric.api.item.v1;

import java.util.function.Predicate;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.world.item.Item;

public final class DefaultItemComponentEvents {
    public static final Event<ModifyCallback> MODIFY = new Event<>(all -> context -> all.forEach(l -> l.modify(context)));

    private DefaultItemComponentEvents() {
    }

    @FunctionalInterface
    public interface ModifyCallback {
        void modify(ModifyContext context);
    }

    /** Where the listeners state which items' components they change. */
    @FunctionalInterface
    public interface ModifyContext {
        void modify(Predicate<Item> itemPredicate, EnhancedModifier modifier);
    }

    @FunctionalInterface
    public interface EnhancedModifier {
        void modify(DataComponentMap.Builder builder, HolderLookup.Provider lookup, Item item);
    }
}
