package de.seltavel.wover.block.impl.classify;

import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.entrypoint.LibWoverBlock;
import de.seltavel.wover.tabs.api.CreativeTabKey;

import java.util.List;
import java.util.Optional;

import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTab;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.ApiStatus;

/**
 * Creative tabs declared as definition files of their own, one file per tab.
 */
@ApiStatus.Internal
public final class CreativeTabDefinitions {

    /** Folder of the creative tab files, under a definition namespace. */
    public static final String FOLDER = "creative_tab";

    /**
     * @param icon  the item to show as the tab icon
     * @param title a translation key of the tab title, defaulting to
     *              {@link CreativeTabKey#defaultTitle} of the tab's id
     * @param items the tab's entries in that order, {@linkplain Optional#empty()} to show
     *              every item of the namespace
     */
    public record File(Identifier icon, Optional<String> title, Optional<List<Identifier>> items) {
        public static final Codec<File> CODEC = RecordCodecBuilder.create(i -> i
                .group(
                        Identifier.CODEC.fieldOf("icon").forGetter(File::icon),
                        Codec.STRING.optionalFieldOf("title").forGetter(File::title),
                        Identifier.CODEC.listOf().optionalFieldOf("items").forGetter(File::items)
                ).apply(i, File::new));

        /**
         * Describes a tab as a file.
         *
         * @throws IllegalStateException if the tab shows every item of its namespace and also
         *                               has explicit members, as a file has no way to say both
         */
        public static File of(CreativeTabKey key) {
            // A title equal to the default for this id is stored as absent, so loading the file
            // back gives the same title through defaultTitle.
            boolean defaultTitle = key.title.equals(CreativeTabKey.defaultTitle(key.id));
            var title = defaultTitle ? Optional.<String>empty() : Optional.of(key.title);

            // A file can only say "every item of the namespace" by leaving items absent, so it has
            // no room to also list extra members.
            if (key.showsEveryItemOfNamespace()) {
                if (!key.members().isEmpty()) {
                    // Throwing here keeps explicit members from being silently dropped when the
                    // tab is written out.
                    throw new IllegalStateException(
                            "The creative tab %s shows every item of its namespace, but definitions added %s to it".formatted(
                                    key.id,
                                    key.members()
                            )
                    );
                }
                return new File(key.icon, title, Optional.empty());
            }
            return new File(key.icon, title, Optional.of(key.members()));
        }
    }

    private CreativeTabDefinitions() {
    }

    /**
     * Registers one creative tab per file. The entries are looked up in the item registry
     * each time the tab's items are displayed.
     */
    public static void load(List<BlockDefinitionLoader.Source> sources) {
        for (var source : sources) {
            // A parse failure throws and stops the loop, so tabs from earlier sources stay
            // registered and later ones are not registered.
            var file = File.CODEC.parse(
                    JsonOps.INSTANCE, BlockDefinitionLoader.readFile(source)
            ).getOrThrow(msg -> new IllegalStateException(
                    "Cannot load the creative tab %s: %s".formatted(source.label(), msg)
            ));

            var id = source.id();
            var namespace = id.getNamespace();
            var tab = FabricCreativeModeTab.builder()
                    .icon(() -> new ItemStack(
                            BuiltInRegistries.ITEM.getOptional(file.icon()).orElse(Items.BARRIER)
                    ))
                    .title(Component.translatable(file.title().orElseGet(() -> CreativeTabKey.defaultTitle(id))))
                    .displayItems((flags, entries) -> {
                        // Listed ids that are not in the item registry are skipped, and the rest
                        // keep their listed order. With no list, the tab shows every registered
                        // item whose id has the tab's namespace, in registry order.
                        var items = file.items()
                                .map(ids -> ids.stream()
                                        .map(BuiltInRegistries.ITEM::getOptional)
                                        .flatMap(Optional::stream)
                                        .toList()
                                ).orElseGet(() -> BuiltInRegistries.ITEM.stream()
                                        .filter(item -> BuiltInRegistries.ITEM.getKey(item)
                                                .getNamespace()
                                                .equals(namespace))
                                        .toList()
                                );
                        for (var item : items) {
                            // Air is never offered as an entry, even when it is listed or matches
                            // the namespace.
                            if (item != Items.AIR) entries.accept(new ItemStack(item));
                        }
                    })
                    .build();

            // The tab is registered under the file's own id, which is also what the default title
            // is derived from.
            Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, ResourceKey.create(Registries.CREATIVE_MODE_TAB, id), tab);
        }

        // Nothing is logged when there were no files.
        if (!sources.isEmpty()) {
            LibWoverBlock.C.LOG.debug("Registered " + sources.size() + " creative tabs from definition files");
        }
    }
}
