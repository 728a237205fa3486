package de.seltavel.wover.block.impl.packs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;

import org.jetbrains.annotations.ApiStatus;

/// Finds the `wover/block|item|villager_type|villager_profession` ids that a *`WORLD`* pack, i.e. one in a world's `datapacks`
/// folder, defines but that are not registered. Blocks, items and villagers are registered once, when the game starts, so such a
/// pack cannot add them; its definitions belong in the [WoverPacks] folder instead.
@ApiStatus.Internal
public final class WorldPackCheck {
    public static final String BLOCK_FOLDER = "wover/block";
    public static final String ITEM_FOLDER = "wover/item";
    public static final String VILLAGER_TYPE_FOLDER = "wover/villager_type";
    public static final String VILLAGER_PROFESSION_FOLDER = "wover/villager_profession";
    private static final String EXTENSION = ".json";
    private static final int SHOWN = 3;

    private WorldPackCheck() {}

    /// Packs of type `WORLD` in `selected` that define a `wover` block, item, villager type or villager profession absent from the
    /// built-in registries.
    public static List<Offender> find(Collection<Pack> selected) {
        return find(
                selected,
                BuiltInRegistries.BLOCK::containsKey,
                BuiltInRegistries.ITEM::containsKey,
                BuiltInRegistries.VILLAGER_TYPE::containsKey,
                BuiltInRegistries.VILLAGER_PROFESSION::containsKey
        );
    }

    /// [#find] against arbitrary `blockRegistered`/`itemRegistered` predicates; villager definitions always count as registered.
    public static List<Offender> find(
            Collection<Pack> selected,
            Predicate<Identifier> blockRegistered,
            Predicate<Identifier> itemRegistered
    ) {
        // Both villager predicates accept every id, so this overload never reports villager
        // definitions.
        return find(selected, blockRegistered, itemRegistered, id -> true, id -> true);
    }

    /// [#find] against arbitrary predicates. Only packs whose source is `WORLD` are checked; a pack is reported if any of its
    /// definitions fails its predicate.
    public static List<Offender> find(
            Collection<Pack> selected,
            Predicate<Identifier> blockRegistered,
            Predicate<Identifier> itemRegistered,
            Predicate<Identifier> villagerTypeRegistered,
            Predicate<Identifier> villagerProfessionRegistered
    ) {
        List<Offender> offenders = new ArrayList<>();
        for (Pack pack : selected) {
            // Only world datapacks are checked. Packs from other sources, WoverPacks included, are
            // never reported.
            if (pack.getPackSource() != PackSource.WORLD) continue;

            // TreeSets keep the ids sorted and drop duplicates, so an id defined in several
            // resources of one pack is listed once.
            Set<Identifier> blocks = new TreeSet<>();
            Set<Identifier> items = new TreeSet<>();
            Set<Identifier> villagerTypes = new TreeSet<>();
            Set<Identifier> villagerProfessions = new TreeSet<>();
            try (Stream<PackResources> opened = pack.open()) {
                opened.forEach(r -> {
                    // Each opened PackResources is closed once it has been read. The outer
                    // try-with-resources only closes the stream.
                    try (PackResources resources = r) {
                        blocks.addAll(definedIds(resources, BLOCK_FOLDER, blockRegistered));
                        items.addAll(definedIds(resources, ITEM_FOLDER, itemRegistered));
                        villagerTypes.addAll(definedIds(resources, VILLAGER_TYPE_FOLDER, villagerTypeRegistered));
                        villagerProfessions.addAll(definedIds(resources, VILLAGER_PROFESSION_FOLDER, villagerProfessionRegistered));
                    }
                });
            }
            // A pack is reported only if at least one of its four kinds has an unregistered id.
            if (!blocks.isEmpty() || !items.isEmpty() || !villagerTypes.isEmpty() || !villagerProfessions.isEmpty()) {
                offenders.add(new Offender(
                        pack.getId(),
                        pack.getTitle().getString(),
                        List.copyOf(blocks),
                        List.copyOf(items),
                        List.copyOf(villagerTypes),
                        List.copyOf(villagerProfessions)
                ));
            }
        }
        return offenders;
    }

    /// Refuses to start a server whose world data packs define blocks, items or villagers that are not registered: the
    /// start fails with an [UnregisteredDefinitionsException].
    public static void register() {
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            List<Offender> offenders = find(server.getPackRepository().getSelectedPacks());
            if (!offenders.isEmpty()) throw new UnregisteredDefinitionsException(offenders);
        });
    }

    /// The sorted ids of a pack's `.json` files under `folder` that `registered` does not report known.
    public static List<Identifier> definedIds(PackResources resources, String folder, Predicate<Identifier> registered) {
        List<Identifier> ids = new ArrayList<>();
        for (String namespace : resources.getNamespaces(PackType.SERVER_DATA)) {
            resources.listResources(PackType.SERVER_DATA, namespace, folder, (file, supplier) -> {
                String path = file.getPath();
                if (!path.endsWith(EXTENSION)) return;
                // Cuts the folder, its slash and ".json" from the path:
                // "wover/block/ores/ruby.json" with folder "wover/block" (11 chars) keeps index 12
                // up to length − 5, giving "ores/ruby". When tryBuild rejects the result it
                // returns null, and the file is skipped without a report.
                Identifier id = Identifier.tryBuild(namespace, path.substring(folder.length() + 1, path.length() - EXTENSION.length()));
                if (id != null && !registered.test(id)) ids.add(id);
            });
        }
        // A null comparator sorts by Identifier's natural order.
        ids.sort(null);
        return ids;
    }

    /// The error message for `offenders`, including the hint to move the packs to [WoverPacks#folder()].
    public static String message(List<Offender> offenders) {
        StringBuilder sb = new StringBuilder(
                "The data packs of this world define blocks, items or villagers that cannot be registered:"
        );
        for (Offender o : offenders) {
            sb.append("\n  - ").append(o.packId()).append(": ");
            if (!o.blocks().isEmpty()) sb.append(o.blocks().size()).append(o.blocks().size() == 1 ? " block" : " blocks");
            // " and " goes only between kinds that are present. For example, 2 blocks and 1
            // profession give "2 blocks and 1 villager profession".
            if (!o.blocks().isEmpty() && !o.items().isEmpty()) sb.append(" and ");
            if (!o.items().isEmpty()) sb.append(o.items().size()).append(o.items().size() == 1 ? " item" : " items");
            if ((!o.blocks().isEmpty() || !o.items().isEmpty()) && !o.villagerTypes().isEmpty()) sb.append(" and ");
            if (!o.villagerTypes().isEmpty()) sb
                    .append(o.villagerTypes().size())
                    .append(o.villagerTypes().size() == 1 ? " villager type" : " villager types");
            if ((!o.blocks().isEmpty() || !o.items().isEmpty() || !o.villagerTypes().isEmpty()) && !o.villagerProfessions().isEmpty()) sb.append(
                    " and "
            );
            if (!o.villagerProfessions().isEmpty()) sb
                    .append(o.villagerProfessions().size())
                    .append(o.villagerProfessions().size() == 1 ? " villager profession" : " villager professions");
            sb.append(" (").append(o.shown().text()).append(")");
        }
        sb.append(
                        "\nBlocks, items and villagers are registered once, when the game starts, so a pack in the datapacks folder of a world"
                )
                .append(" cannot add them. Move the pack(s) to ")
                .append(WoverPacks.folder().toAbsolutePath().normalize())
                .append(" and restart the game.");
        return sb.toString();
    }

    /// A `WORLD` pack defining unregistered `wover` blocks, items, villager types or villager professions.
    public record Offender(
            String packId,
            String title,
            List<Identifier> blocks,
            List<Identifier> items,
            List<Identifier> villagerTypes,
            List<Identifier> villagerProfessions
    ) {
        /**
         * For callers without villager definitions: both villager lists are empty.
         */
        public Offender(String packId, String title, List<Identifier> blocks, List<Identifier> items) {
            this(packId, title, blocks, items, List.of(), List.of());
        }

        /// Blocks, items, villager types and villager professions together.
        public int count() {
            return blocks.size() + items.size() + villagerTypes.size() + villagerProfessions.size();
        }

        /// At most [WorldPackCheck#SHOWN] definitions for a message line.
        public Shown shown() {
            // Ids are listed in the order blocks, items, villager types, professions, so items
            // show only when there are fewer than SHOWN blocks.
            List<Identifier> all = new ArrayList<>(blocks);
            all.addAll(items);
            all.addAll(villagerTypes);
            all.addAll(villagerProfessions);
            // With 5 ids this shows the first 3 and sets more = 2. Math.max keeps more at 0 when
            // there are 3 or fewer ids.
            return new Shown(all.subList(0, Math.min(SHOWN, all.size())), Math.max(0, all.size() - SHOWN));
        }
    }

    /// Some of a pack's definitions, with the rest counted, for the error message.
    public record Shown(List<Identifier> ids, int more) {
        public String text() {
            String list = ids.stream().map(Identifier::toString).collect(Collectors.joining(", "));
            // Without the suffix when more is 0. With the example above the suffix reads " (+2
            // more)".
            return more > 0 ? list + " (+" + more + " more)" : list;
        }
    }

    /// Carries [#find] results, with [#message] as its message. A dedicated server picks it up in `DedicatedServerMainMixin`
    /// and exits with that message.
    public static final class UnregisteredDefinitionsException extends RuntimeException {
        private final List<Offender> offenders;

        public UnregisteredDefinitionsException(List<Offender> offenders) {
            // The message is built from the argument before the copy is stored.
            super(message(offenders));
            // The copy keeps offenders() unchanged if the caller's list changes later.
            this.offenders = List.copyOf(offenders);
        }

        public List<Offender> offenders() {
            return offenders;
        }
    }
}
