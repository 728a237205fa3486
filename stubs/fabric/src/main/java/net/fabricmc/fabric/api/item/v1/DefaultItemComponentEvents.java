// Stand-in for the Fabric API (not served from Maven Central): changes to the default components of items, made once the item registry is complete
// (the stand-in game's Hooks.ITEMS_REGISTERED, as the registries freeze).
package net.fabricmc.fabric.api.item.v1;

import java.util.function.Predicate;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.standin.Hooks;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.world.item.Item;

public final class DefaultItemComponentEvents {
    public static final Event<ModifyCallback> MODIFY = new Event<>(all -> context -> all.forEach(l -> l.modify(context)));

    static {
        Hooks.ITEMS_REGISTERED.add(() -> {
            HolderLookup.Provider lookup = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
            MODIFY.invoker().modify((itemPredicate, modifier) -> {
                for (Item item : BuiltInRegistries.ITEM) {
                    if (!itemPredicate.test(item)) continue;
                    DataComponentMap.Builder builder = DataComponentMap.builder().addAll(item.components());
                    modifier.modify(builder, lookup, item);
                    item.setComponents(builder.build());
                }
            });
        });
    }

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
