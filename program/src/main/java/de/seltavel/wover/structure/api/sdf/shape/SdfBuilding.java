/*
 * Decodes building descriptions from map data into immutable records, filling every omitted field
 * with a default, and provides a static lookup that turns template and pool ids into loaded
 * templates. Lookups read four shared concurrent maps: the two registration maps are always
 * checked before the two classpath caches, so a registration made after a value was cached still
 * takes precedence. On a cache miss, a pool goes through loadClasspathPool, which tries a single
 * NBT file, then a directory listing from a plain folder or a jar, and finally a keyword fallback.
 * Resolution builds a fresh SdfBuildingGenerator on each call.
 */
package de.seltavel.wover.structure.api.sdf.shape;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.structure.api.markers.SpaceMarkerBlock;
import de.seltavel.wover.structure.impl.markers.SpaceMarkerTemplate;
import de.seltavel.wunderlib.math.sdf.BNode;
import de.seltavel.wunderlib.math.sdf.BRoof;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Declarative building shape: one or more masses (footprint, floor
 * levels, wall style, underside, roof and attachments) plus optional
 * floorplan, portals and exterior sections. Resolution is delegated to
 * {@link SdfBuildingGenerator}.
 *
 * <p>Also hosts the template and pool lookup used for furnishing:
 * registered templates and pools first, then structure NBT on the
 * classpath, then a small builtin fallback.
 */
public record SdfBuilding(
        String wallRole,
        String floorRole,
        String partitionRole,
        String roofRole,
        NumberValue wallThickness,
        List<LevelSpec> levels,
        List<MassSpec> masses,
        Optional<FloorplanSpec> floorplan,
        Optional<PortalsSpec> portals,
        Optional<ExteriorSpec> exterior
) implements SdfNode {

    /// Templates registered via [#registerTemplate]; consulted first by
    /// [#loadTemplate]. Structure NBT on the classpath needs no
    /// registration.
    private static final Map<Identifier, SpaceMarkerTemplate> REGISTERED_TEMPLATES = new ConcurrentHashMap<>();
    /// Furnishing pools registered as ordered template id lists.
    private static final Map<Identifier, List<Identifier>> REGISTERED_POOLS = new ConcurrentHashMap<>();
    /// Classpath NBT cache: empty if missing (miss-memo so we don't rescan).
    private static final Map<Identifier, Optional<SpaceMarkerTemplate>> CLASSPATH_TEMPLATE_CACHE
            = new ConcurrentHashMap<>();
    /// Pools resolved from the classpath (or the builtin fallback).
    private static final Map<Identifier, List<NamedTemplate>> CLASSPATH_POOL_CACHE = new ConcurrentHashMap<>();

    /**
     * Every key except 'masses' is optional; a missing 'levels' becomes a single level 0 with
     * constant height 5.0, and missing wall thickness becomes NumberValue.ONE. The validate step
     * after apply rejects data that decoded to an empty masses list, so the generator can rely on
     * at least one mass.
     */
    public static final MapCodec<SdfBuilding> MAP = RecordCodecBuilder.<SdfBuilding>mapCodec(i -> i.group(
            Codec.STRING.optionalFieldOf("wall_role", "wall").forGetter(SdfBuilding::wallRole),
            Codec.STRING.optionalFieldOf("floor_role", "floor").forGetter(SdfBuilding::floorRole),
            Codec.STRING.optionalFieldOf("partition_role", "partition").forGetter(SdfBuilding::partitionRole),
            Codec.STRING.optionalFieldOf("roof_role", "roof").forGetter(SdfBuilding::roofRole),
            NumberValue.CODEC.optionalFieldOf("wall_thickness", NumberValue.ONE).forGetter(SdfBuilding::wallThickness),
            LevelSpec.CODEC.listOf()
                    .optionalFieldOf("levels",
                            List.of(new LevelSpec(0, NumberValue.constant(5.0), Optional.empty())))
                    .forGetter(SdfBuilding::levels),
            MassSpec.CODEC.listOf().fieldOf("masses").forGetter(SdfBuilding::masses),
            FloorplanSpec.CODEC.optionalFieldOf("floorplan").forGetter(SdfBuilding::floorplan),
            PortalsSpec.CODEC.optionalFieldOf("portals").forGetter(SdfBuilding::portals),
            ExteriorSpec.CODEC.optionalFieldOf("exterior").forGetter(SdfBuilding::exterior)
    ).apply(i, SdfBuilding::new)).validate(b -> {
        // An explicit "masses": [] parses as a list but is turned into an error here, with a
        // message that names the field.
        if (b.masses().isEmpty())
            return DataResult.error(() -> "building: 'masses' must not be empty");
        return DataResult.success(b);
    });

    /**
     * The compact constructor also runs for records built in code, not only through the codec, so
     * the list rules below hold for every instance.
     */
    public SdfBuilding {
        // List.copyOf gives an unmodifiable snapshot and throws on a null list or null element, so
        // callers cannot change levels after construction.
        levels = List.copyOf(levels);
        masses = List.copyOf(masses);
    }

    /// Register a structure-NBT template for resolution by [#loadTemplate].
    /// Last write wins.
    public static void registerTemplate(Identifier id, SpaceMarkerTemplate template) {
        // Because registration is consulted before CLASSPATH_TEMPLATE_CACHE, this overrides a
        // classpath template even if that template was already loaded and cached.
        REGISTERED_TEMPLATES.put(id, template);
    }

    /// Register a pool as an ordered list of template ids. Last write wins.
    public static void registerPool(Identifier poolId, List<Identifier> templateIds) {
        // The id list is copied, so later changes to the caller's list do not affect the pool; the
        // ids are only resolved into templates when loadPool is called.
        REGISTERED_POOLS.put(poolId, List.copyOf(templateIds));
    }

    /// Drop all registered templates and pools. The classpath caches are
    /// kept.
    public static void clearRegisteredTemplates() {
        // Entries memoized in CLASSPATH_TEMPLATE_CACHE and CLASSPATH_POOL_CACHE stay in place,
        // including cached misses and fallback pools, so a classpath change is not picked up after
        // this call.
        REGISTERED_TEMPLATES.clear();
        REGISTERED_POOLS.clear();
    }

    /// Resolve `id` to a template: registration wins, then classpath NBT.
    public static Optional<SpaceMarkerTemplate> loadTemplate(Identifier id) {
        // A registered template is returned on every call without touching the classpath cache, so
        // it never gets memoized there.
        SpaceMarkerTemplate reg = REGISTERED_TEMPLATES.get(id);
        if (reg != null) return Optional.of(reg);
        // computeIfAbsent stores the Optional even when it is empty, so an id with no NBT file is
        // looked up on the classpath at most once per process; if the loader throws an unchecked
        // exception, nothing is stored and the next call tries again.
        return CLASSPATH_TEMPLATE_CACHE.computeIfAbsent(id, SdfBuilding::loadClasspathTemplate);
    }

    /**
     * Builds two candidate resource paths from the id; for example, ns:houses/hut gives
     * data/ns/structure/houses/hut.nbt and then data/ns/structures/houses/hut.nbt, and the first
     * that opens and parses wins.
     */
    private static Optional<SpaceMarkerTemplate> loadClasspathTemplate(Identifier id) {
        // Try both modern ("structure") and legacy ("structures") layouts.
        String[] paths = new String[]{
                "data/" + id.getNamespace() + "/structure/" + id.getPath() + ".nbt",
                "data/" + id.getNamespace() + "/structures/" + id.getPath() + ".nbt"
        };
        // An IOException from one path, whether on open, on read or on close, moves on to the next
        // path; exceptions that are not IOExceptions from fromNbt are not caught and reach the
        // caller.
        for (String p : paths) {
            // try-with-resources accepts a null resource and skips closing it, which is why the
            // null check can come inside the block.
            try (InputStream in = openResource(p)) {
                if (in == null) continue;
                // readCompressed expects gzip-compressed NBT, and unlimitedHeap places no size
                // limit on the decoded tag.
                CompoundTag tag = NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());
                return Optional.of(SpaceMarkerTemplate.fromNbt(tag));
            } catch (IOException ignored) { /* try next path */ }
        }
        // An empty result here is what loadTemplate memoizes as a miss.
        return Optional.empty();
    }

    /// Resolve pool `poolId` to its ordered list of templates, each with
    /// weight 1.0. Precedence:
    ///   1. [#registerPool] ids, each resolved via [#loadTemplate].
    ///   2. A single registered template at `poolId` itself.
    ///   3. A classpath `.nbt` at `poolId` itself.
    ///   4. Classpath directory `data/{ns}/structure(s)/{path}/` listing.
    ///   5. A builtin fallback chosen by keywords in the pool path.
    public static List<NamedTemplate> loadPool(Identifier poolId) {
        // A registered pool takes precedence over everything else, including a registered template
        // with the same id.
        List<Identifier> regPool = REGISTERED_POOLS.get(poolId);
        if (regPool != null) {
            List<NamedTemplate> list = new ArrayList<>();
            for (Identifier tid : regPool) {
                // Each id goes through loadTemplate, so it may come from a registration or from
                // the classpath; ids that resolve to nothing are silently dropped, so the result
                // can be shorter than the registered list or even empty, and registration order is
                // kept.
                loadTemplate(tid).ifPresent(t -> list.add(new NamedTemplate(tid.toString(), t, 1.0)));
            }
            // This list is built fresh on each call and is not cached, so changes to
            // REGISTERED_TEMPLATES show up on the next lookup.
            return list;
        }

        SpaceMarkerTemplate singleReg = REGISTERED_TEMPLATES.get(poolId);
        // A template registered under the pool id itself forms a one-entry pool named after that
        // id.
        if (singleReg != null) return List.of(new NamedTemplate(poolId.toString(), singleReg, 1.0));

        // Only the classpath result is cached; the two registration checks above run on every
        // call, so registering a pool later overrides a cached classpath or fallback pool.
        return CLASSPATH_POOL_CACHE.computeIfAbsent(poolId, SdfBuilding::loadClasspathPool);
    }

    /**
     * The four classpath steps are tried in order and the first non-empty result wins; the
     * returned list is never empty, because the final fallback always yields exactly one entry.
     * This method calls loadClasspathTemplate directly, so the lookup does not fill
     * CLASSPATH_TEMPLATE_CACHE.
     */
    private static List<NamedTemplate> loadClasspathPool(Identifier poolId) {
        // Single .nbt at poolId itself?
        Optional<SpaceMarkerTemplate> direct = loadClasspathTemplate(poolId);
        // An NBT file at the pool id itself is preferred over a directory with the same path.
        if (direct.isPresent()) return List.of(new NamedTemplate(poolId.toString(), direct.get(), 1.0));

        // Directory walk: look up the dir in both modern ("structure") and
        // legacy ("structures") layouts.
        List<NamedTemplate> result = new ArrayList<>();
        // The same modern-then-legacy order as loadClasspathTemplate is used, but without a
        // trailing slash, so getResource can find a directory entry.
        String[] dirs = new String[]{
                "data/" + poolId.getNamespace() + "/structure/" + poolId.getPath(),
                "data/" + poolId.getNamespace() + "/structures/" + poolId.getPath()
        };
        // If the first directory yields no templates, result is still empty when the second is
        // scanned; once either directory yields a template, the loop returns before trying the
        // other.
        for (String dir : dirs) {
            URL url = getResourceUrl(dir);
            // Only "file" and "jar" URLs are listed; a URL with any other protocol is skipped,
            // which leads to the fallback unless the other directory lists something.
            if (url != null && "file".equalsIgnoreCase(url.getProtocol())) {
                try {
                    // Converting through the URI decodes escaped characters such as %20 in the
                    // folder path, which a raw URL path string would keep.
                    Path folder = new File(url.toURI()).toPath();
                    if (Files.isDirectory(folder)) {
                        try (Stream<Path> stream = Files.list(folder)) {
                            // Only direct children ending in .nbt are taken, since Files.list does
                            // not descend into subfolders; sorting by file name makes the pool
                            // order the same on every machine.
                            List<Path> files = stream
                                    .filter(candidate -> candidate.getFileName().toString().endsWith(".nbt"))
                                    .sorted(Comparator.comparing(candidate -> candidate.getFileName().toString()))
                                    .toList();
                            for (Path f : files) {
                                String fname = f.getFileName().toString();
                                // Strips the four-character ".nbt" suffix; for example, pool
                                // ns:furniture with file chair.nbt gives template id
                                // ns:furniture/chair.
                                String base = fname.substring(0, fname.length() - 4);
                                Identifier tid = Identifier.fromNamespaceAndPath(
                                        poolId.getNamespace(), poolId.getPath() + "/" + base);
                                try {
                                    // A file that fails to read is skipped so that the other
                                    // templates in the folder still load.
                                    SpaceMarkerTemplate tmpl = SpaceMarkerTemplate.fromNbt(f);
                                    result.add(new NamedTemplate(tid.toString(), tmpl, 1.0));
                                } catch (IOException ignored) { /* skip */ }
                            }
                        }
                    }
                } catch (URISyntaxException | IOException ignored) {
                    // fall through to next dir
                }
            } else if (url != null && "jar".equalsIgnoreCase(url.getProtocol())) {
                // The prefix ends in a slash so that a sibling such as pool_extra/ does not match
                // when the directory is pool/.
                String prefix = dir.endsWith("/") ? dir : dir + "/";
                try {
                    // The cast holds because the protocol was checked to be "jar" just above.
                    JarURLConnection conn = (JarURLConnection) url.openConnection();
                    // A private, uncached jar file is requested so closing it leaves the shared
                    // cached instance open for other resource reads.
                    conn.setUseCaches(false);
                    // Closing this JarFile in try-with-resources is only harmless because caching
                    // was turned off above.
                    try (JarFile jar = conn.getJarFile()) {
                        List<String> entryNames = new ArrayList<>();
                        Enumeration<JarEntry> entries = jar.entries();
                        // Entries are first collected by name and then sorted, so templates load
                        // in name order no matter how the jar stores its entries.
                        while (entries.hasMoreElements()) {
                            JarEntry je = entries.nextElement();
                            String name = je.getName();
                            // For the directory data/ns/structure/pool, an entry such as
                            // data/ns/structure/pool/sub/a.nbt is rejected by the next check,
                            // while data/ns/structure/pool/a.nbt is kept.
                            if (je.isDirectory() || !name.startsWith(prefix) || !name.endsWith(".nbt")) continue;
                            // Only files directly in the dir (no subdirs)
                            if (name.indexOf('/', prefix.length()) >= 0) continue;
                            entryNames.add(name);
                        }
                        Collections.sort(entryNames);
                        for (String entryName : entryNames) {
                            // Cuts off the directory prefix and then the ".nbt" suffix to build
                            // the same child id form as the file branch.
                            String fname = entryName.substring(prefix.length());
                            String base = fname.substring(0, fname.length() - 4);
                            Identifier tid = Identifier.fromNamespaceAndPath(
                                    poolId.getNamespace(), poolId.getPath() + "/" + base);
                            try (InputStream in = jar.getInputStream(jar.getJarEntry(entryName))) {
                                // A null stream skips the entry; try-with-resources does not close
                                // a null resource.
                                if (in == null) continue;
                                CompoundTag tag = NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());
                                // Unlike the file branch, this reads the bytes itself and hands
                                // the compound tag to fromNbt.
                                result.add(new NamedTemplate(tid.toString(), SpaceMarkerTemplate.fromNbt(tag), 1.0));
                            } catch (IOException ignored) { /* skip */ }
                        }
                    }
                } catch (IOException ignored) { /* fall through */ }
            }
            // The copy makes the cached list unmodifiable.
            if (!result.isEmpty()) return List.copyOf(result);
        }

        // Builtin fallback: a small fixture template chosen by keywords in
        // the pool id path.
        return fallbackPoolFor(poolId);
    }

    /**
     * Keywords are checked against the lowercased pool path in a fixed order, and the first match
     * wins: "exterior_wall" before "garden", then for the default fixture "bedroom" before
     * "workshop" before "vault". For example, ns:rooms/Vault_Bedroom lowercases to
     * rooms/vault_bedroom and gets a crafting table. The entry name is the pool id's string form
     * plus a suffix, such as ns:rooms/vault_bedroom/default_fixture.
     */
    private static List<NamedTemplate> fallbackPoolFor(Identifier poolId) {
        // Locale.ROOT keeps lowercasing the same under every default locale, so keyword matching
        // does not depend on the system language.
        String path = poolId.getPath().toLowerCase(Locale.ROOT);
        if (path.contains("exterior_wall")) {
            return List.of(new NamedTemplate(
                    poolId + "/lantern_bracket",
                    SpaceMarkerTemplate.fromCells(1, 2, 2, List.of(
                            new SpaceMarkerTemplate.Cell(0, 1, 0, SpaceMarkerBlock.WALL),
                            new SpaceMarkerTemplate.Cell(0, 0, 1, SpaceMarkerBlock.CLEAR),
                            new SpaceMarkerTemplate.Cell(0, 1, 1, Blocks.LANTERN.defaultBlockState())
                    )),
                    1.0
            ));
        }
        // Reached only when the path does not contain "exterior_wall", so a path with both
        // keywords gets the lantern bracket.
        if (path.contains("garden")) {
            return List.of(new NamedTemplate(
                    poolId + "/campfire_seat",
                    SpaceMarkerTemplate.fromCells(1, 2, 1, List.of(
                            new SpaceMarkerTemplate.Cell(0, 0, 0, SpaceMarkerBlock.FLOOR),
                            new SpaceMarkerTemplate.Cell(0, 1, 0, Blocks.CAMPFIRE.defaultBlockState())
                    )),
                    1.0
            ));
        }
        // Any path that matches none of the keywords, including an empty one, gets a barrel.
        BlockState block = path.contains("bedroom") ? Blocks.CRAFTING_TABLE.defaultBlockState()
                : path.contains("workshop") ? Blocks.BLAST_FURNACE.defaultBlockState()
                : path.contains("vault") ? Blocks.CHEST.defaultBlockState()
                : Blocks.BARREL.defaultBlockState();
        // Every non-exterior, non-garden pool gets this one-entry fixture, and only the block
        // placed in the cell at (0, 1, 1) differs between keywords.
        return List.of(new NamedTemplate(
                poolId + "/default_fixture",
                SpaceMarkerTemplate.fromCells(1, 2, 3, List.of(
                        new SpaceMarkerTemplate.Cell(0, 1, 0, SpaceMarkerBlock.WALL),
                        new SpaceMarkerTemplate.Cell(0, 0, 1, SpaceMarkerBlock.FLOOR),
                        new SpaceMarkerTemplate.Cell(0, 1, 1, block),
                        new SpaceMarkerTemplate.Cell(0, 1, 2, SpaceMarkerBlock.WALKABLE)
                )),
                1.0
        ));
    }

    /**
     * The thread's context class loader is tried first, and this class's own loader is used only
     * when the context loader is absent or cannot find the resource; the caller must close the
     * returned stream.
     */
    private static InputStream openResource(String path) {
        ClassLoader ctx = Thread.currentThread().getContextClassLoader();
        if (ctx != null) {
            InputStream in = ctx.getResourceAsStream(path);
            if (in != null) return in;
        }
        // If neither loader finds the path, this returns null, which callers treat as "not
        // present".
        return SdfBuilding.class.getClassLoader().getResourceAsStream(path);
    }

    /**
     * Uses the same loader order as openResource, so a directory listing and a single-file read
     * look in the same place first.
     */
    private static URL getResourceUrl(String path) {
        ClassLoader ctx = Thread.currentThread().getContextClassLoader();
        if (ctx != null) {
            URL url = ctx.getResource(path);
            if (url != null) return url;
        }
        return SdfBuilding.class.getClassLoader().getResource(path);
    }

    @Override
    public String type() {
        return "building";
    }

    @Override
    public BNode resolve(ResolveContext c) {
        // A new generator is created on every call with this record and the context, so no
        // generation state is kept on the record between resolutions.
        return new SdfBuildingGenerator(c, this).generate();
    }

    /// Template paired with a label and a selection weight.
    public record NamedTemplate(String name, SpaceMarkerTemplate template, double weight) {
    }

    /**
     * Stair settings for a level; style defaults to straight, role to stair and width to a
     * constant 2.0.
     */
    public record StairSpec(
            String style,
            String role,
            NumberValue width,
            Optional<String> railingRole
    ) {
        /**
         * A shorthand for code that builds stairs without a railing; it leaves railingRole empty.
         */
        public StairSpec(String style, String role, NumberValue width) {
            this(style, role, width, Optional.empty());
        }

        /**
         * If railing_role is omitted, railingRole stays empty rather than taking a default role.
         */
        public static final Codec<StairSpec> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.optionalFieldOf("style", "straight").forGetter(StairSpec::style),
                Codec.STRING.optionalFieldOf("role", "stair").forGetter(StairSpec::role),
                NumberValue.CODEC.optionalFieldOf("width", NumberValue.constant(2.0))
                        .forGetter(StairSpec::width),
                Codec.STRING.optionalFieldOf("railing_role").forGetter(StairSpec::railingRole)
        ).apply(i, StairSpec::new));
    }

    /// One floor tier: its level index, its height and optional stairs.
    public record LevelSpec(
            int level,
            NumberValue height,
            Optional<StairSpec> stairs
    ) {
        /**
         * 'level' is required for each entry; height defaults to a constant 5.0, the same as the
         * building-level default for 'levels'.
         */
        public static final Codec<LevelSpec> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("level").forGetter(LevelSpec::level),
                NumberValue.CODEC.optionalFieldOf("height", NumberValue.constant(5.0))
                        .forGetter(LevelSpec::height),
                StairSpec.CODEC.optionalFieldOf("stairs").forGetter(LevelSpec::stairs)
        ).apply(i, LevelSpec::new));
    }

    /// A footprint needs {@code type} plus either {@code size}
    /// ([width, depth]) or {@code radius} — enforced at parse time so
    /// errors say what is missing.
    public record FootprintSpec(
            BRoof.Footprint type,
            Optional<List<NumberValue>> size,
            Optional<NumberValue> radius
    ) {
        /**
         * Rejects any size list whose length is not two, so the code that reads width and depth
         * can take elements 0 and 1 without a length check.
         */
        private static final Codec<List<NumberValue>> SIZE2_CODEC = NumberValue.CODEC.listOf()
                .validate(l -> l.size() == 2
                        ? DataResult.success(l)
                        : DataResult.error(() -> "footprint size needs 2 [width, depth] values"));

        /**
         * The type defaults to RECT, and the validate step only rejects the case where both size
         * and radius are missing; having both is accepted.
         */
        public static final Codec<FootprintSpec> CODEC = RecordCodecBuilder.<FootprintSpec>create(i -> i.group(
                BRoof.Footprint.CODEC.optionalFieldOf("type", BRoof.Footprint.RECT)
                        .forGetter(FootprintSpec::type),
                SIZE2_CODEC.optionalFieldOf("size").forGetter(FootprintSpec::size),
                NumberValue.CODEC.optionalFieldOf("radius").forGetter(FootprintSpec::radius)
        ).apply(i, FootprintSpec::new)).validate(fp -> {
            // An empty Optional here means the key was absent, because a size list of the wrong
            // length already failed in SIZE2_CODEC.
            if (fp.size().isEmpty() && fp.radius().isEmpty())
                return DataResult.error(() -> "footprint requires either 'size' [w, d] or 'radius'");
            return DataResult.success(fp);
        });
    }

    /// Wall treatment: {@code solid} or {@code colonnade} (pillars every
    /// {@code spacing} with {@code pillar_radius} and the given role). A
    /// bare string is accepted as the type.
    public record WallStyleSpec(String type, NumberValue spacing, NumberValue pillarRadius, String role) {
        /**
         * Holds the same values the codec uses for absent fields, so it matches an omitted
         * wall_style exactly.
         */
        public static final WallStyleSpec SOLID = new WallStyleSpec(
                "solid", NumberValue.constant(4.0), NumberValue.constant(0.6), "pillar");

        private static final Codec<WallStyleSpec> OBJECT_CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.optionalFieldOf("type", "solid").forGetter(WallStyleSpec::type),
                NumberValue.CODEC.optionalFieldOf("spacing", NumberValue.constant(4.0))
                        .forGetter(WallStyleSpec::spacing),
                NumberValue.CODEC.optionalFieldOf("pillar_radius", NumberValue.constant(0.6))
                        .forGetter(WallStyleSpec::pillarRadius),
                Codec.STRING.optionalFieldOf("role", "pillar").forGetter(WallStyleSpec::role)
        ).apply(i, WallStyleSpec::new));

        /**
         * A bare string gives a style of that type with default spacing 4.0, pillar radius 0.6 and
         * role pillar. Encoding writes any style whose type is "solid", compared without case, as
         * the string "solid", so its spacing, radius and role are not written; every other style
         * is written as a full object.
         */
        public static final Codec<WallStyleSpec> CODEC = Codec.either(Codec.STRING, OBJECT_CODEC).xmap(
                e -> e.map(s -> new WallStyleSpec(s, NumberValue.constant(4.0), NumberValue.constant(0.6), "pillar"), w -> w),
                w -> "solid".equalsIgnoreCase(w.type) ? Either.left("solid") : Either.right(w));

        /**
         * The comparison ignores case, so "Colonnade" also counts; every other type, including
         * unknown strings, is treated as not a colonnade.
         */
        public boolean isColonnade() {
            return "colonnade".equalsIgnoreCase(type);
        }
    }

    /// What fills the space below a mass: a type with an optional height
    /// and role.
    public record UndersideSpec(String type, Optional<NumberValue> height, Optional<String> role) {
        /**
         * Used as the default when underside is absent; its type is "none" and it has no height or
         * role.
         */
        public static final UndersideSpec NONE = new UndersideSpec("none", Optional.empty(), Optional.empty());

        /**
         * Without the string shorthand below, type defaults to "none" when the object omits it.
         */
        private static final Codec<UndersideSpec> OBJECT_CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.optionalFieldOf("type", "none").forGetter(UndersideSpec::type),
                NumberValue.CODEC.optionalFieldOf("height").forGetter(UndersideSpec::height),
                Codec.STRING.optionalFieldOf("role").forGetter(UndersideSpec::role)
        ).apply(i, UndersideSpec::new));

        /// Bare string shorthand for the type; encoded that way whenever
        /// neither height nor role is set.
        public static final Codec<UndersideSpec> CODEC = Codec.either(Codec.STRING, OBJECT_CODEC).xmap(
                e -> e.map(s -> new UndersideSpec(s, Optional.empty(), Optional.empty()), u -> u),
                u -> u.height.isEmpty() && u.role.isEmpty() ? Either.left(u.type) : Either.right(u));
    }

    /// A part attached to a mass, placed by side/anchor/offset with its
    /// own optional footprint, levels, wall style, underside, roof or
    /// shape, and gated by a probability and conditions.
    public record AttachmentSpec(
            String name,
            NumberValue probability,
            List<SdfPool.Condition> when,
            Optional<String> side,
            Optional<String> anchor,
            Optional<NumberValue> offset,
            Optional<NumberValue> depth,
            Optional<FootprintSpec> footprint,
            List<Integer> levels,
            WallStyleSpec wallStyle,
            UndersideSpec underside,
            Optional<SdfRoof> roof,
            Optional<Identifier> shape,
            Map<String, NumberValue> params,
            Map<String, String> roles) {
        /**
         * Only the fields with a fallback get one: name becomes "attachment", probability becomes
         * ONE, when becomes empty, levels becomes [0], wall_style becomes SOLID, underside becomes
         * NONE, and params and roles become empty maps. Side, anchor, offset, depth, footprint,
         * roof and shape stay empty when absent, so the generator has to decide what to use in
         * their place.
         */
        public static final Codec<AttachmentSpec> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.optionalFieldOf("name", "attachment").forGetter(AttachmentSpec::name),
                NumberValue.CODEC.optionalFieldOf("probability", NumberValue.ONE)
                        .forGetter(AttachmentSpec::probability),
                SdfPool.Condition.CODEC.listOf().optionalFieldOf("when", List.of())
                        .forGetter(AttachmentSpec::when),
                Codec.STRING.optionalFieldOf("side").forGetter(AttachmentSpec::side),
                Codec.STRING.optionalFieldOf("anchor").forGetter(AttachmentSpec::anchor),
                NumberValue.CODEC.optionalFieldOf("offset").forGetter(AttachmentSpec::offset),
                NumberValue.CODEC.optionalFieldOf("depth").forGetter(AttachmentSpec::depth),
                FootprintSpec.CODEC.optionalFieldOf("footprint").forGetter(AttachmentSpec::footprint),
                Codec.INT.listOf().optionalFieldOf("levels", List.of(0))
                        .forGetter(AttachmentSpec::levels),
                WallStyleSpec.CODEC.optionalFieldOf("wall_style", WallStyleSpec.SOLID)
                        .forGetter(AttachmentSpec::wallStyle),
                UndersideSpec.CODEC.optionalFieldOf("underside", UndersideSpec.NONE)
                        .forGetter(AttachmentSpec::underside),
                SdfRoof.CODEC.optionalFieldOf("roof").forGetter(AttachmentSpec::roof),
                Identifier.CODEC.optionalFieldOf("shape").forGetter(AttachmentSpec::shape),
                Codec.unboundedMap(Codec.STRING, NumberValue.CODEC).optionalFieldOf("params", Map.of())
                        .forGetter(AttachmentSpec::params),
                Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("roles", Map.of())
                        .forGetter(AttachmentSpec::roles)
        ).apply(i, AttachmentSpec::new));
    }

    /// A volume: floor levels over a footprint, with a wall style,
    /// underside, optional roof and any number of attachments (see
    /// {@link AttachmentSpec}).
    public record MassSpec(
            String name,
            List<Integer> levels,
            Optional<Vec3> offset,
            FootprintSpec footprint,
            WallStyleSpec wallStyle,
            UndersideSpec underside,
            Optional<SdfRoof> roof,
            List<AttachmentSpec> attachments
    ) {
        /**
         * Only footprint is required; a mass without it fails to decode. An omitted name becomes
         * "main", so two unnamed masses share that name.
         */
        public static final Codec<MassSpec> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.optionalFieldOf("name", "main").forGetter(MassSpec::name),
                Codec.INT.listOf().optionalFieldOf("levels", List.of(0))
                        .forGetter(MassSpec::levels),
                Vec3.CODEC.optionalFieldOf("offset").forGetter(MassSpec::offset),
                FootprintSpec.CODEC.fieldOf("footprint").forGetter(MassSpec::footprint),
                WallStyleSpec.CODEC.optionalFieldOf("wall_style", WallStyleSpec.SOLID)
                        .forGetter(MassSpec::wallStyle),
                UndersideSpec.CODEC.optionalFieldOf("underside", UndersideSpec.NONE)
                        .forGetter(MassSpec::underside),
                SdfRoof.CODEC.optionalFieldOf("roof").forGetter(MassSpec::roof),
                AttachmentSpec.CODEC.listOf().optionalFieldOf("attachments", List.of())
                        .forGetter(MassSpec::attachments)
        ).apply(i, MassSpec::new));
    }

    /// Room floor treatment: a carpet pattern kept {@code inset} away
    /// from the walls, using the given role.
    public record CarpetSpec(String pattern, NumberValue inset, String role) {
        /**
         * Defaults are the center_rug pattern, an inset of 2.0 and the carpet role.
         */
        public static final Codec<CarpetSpec> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.optionalFieldOf("pattern", "center_rug").forGetter(CarpetSpec::pattern),
                NumberValue.CODEC.optionalFieldOf("inset", NumberValue.constant(2.0))
                        .forGetter(CarpetSpec::inset),
                Codec.STRING.optionalFieldOf("role", "carpet").forGetter(CarpetSpec::role)
        ).apply(i, CarpetSpec::new));
    }

    /// Room pillars: used when the span is at least
    /// {@code when_span_at_least}, repeating every {@code spacing},
    /// kept {@code inset} from the walls.
    public record PillarSpec(
            NumberValue whenSpanAtLeast,
            NumberValue spacing,
            NumberValue inset,
            NumberValue radius,
            String role
    ) {
        /**
         * Defaults: pillars apply when the span is at least 9.0, with spacing 4.0, inset 2.0,
         * radius 0.5 and the pillar role.
         */
        public static final Codec<PillarSpec> CODEC = RecordCodecBuilder.create(i -> i.group(
                NumberValue.CODEC.optionalFieldOf("when_span_at_least", NumberValue.constant(9.0))
                        .forGetter(PillarSpec::whenSpanAtLeast),
                NumberValue.CODEC.optionalFieldOf("spacing", NumberValue.constant(4.0))
                        .forGetter(PillarSpec::spacing),
                NumberValue.CODEC.optionalFieldOf("inset", NumberValue.constant(2.0))
                        .forGetter(PillarSpec::inset),
                NumberValue.CODEC.optionalFieldOf("radius", NumberValue.constant(0.5))
                        .forGetter(PillarSpec::radius),
                Codec.STRING.optionalFieldOf("role", "pillar").forGetter(PillarSpec::role)
        ).apply(i, PillarSpec::new));
    }

    /// One furnish candidate: a template {@code nbt} and/or explicit
    /// blocks, picked by weight.
    public record FurnishEntrySpec(NumberValue weight, Optional<Identifier> nbt, List<SdfShape.Block> blocks) {
        /**
         * Nbt and blocks are independent; an entry with neither still decodes, with weight ONE and
         * no blocks.
         */
        public static final Codec<FurnishEntrySpec> CODEC = RecordCodecBuilder.create(i -> i.group(
                NumberValue.CODEC.optionalFieldOf("weight", NumberValue.ONE)
                        .forGetter(FurnishEntrySpec::weight),
                Identifier.CODEC.optionalFieldOf("nbt").forGetter(FurnishEntrySpec::nbt),
                SdfShape.Block.CODEC.listOf().optionalFieldOf("blocks", List.of())
                        .forGetter(FurnishEntrySpec::blocks)
        ).apply(i, FurnishEntrySpec::new));
    }

    /// A furnish pool: either a pool id (resolved via [#loadPool]) or an
    /// inline list of candidate entries.
    public record FurnishPoolSpec(
            Optional<Identifier> poolId,
            List<FurnishEntrySpec> entries
    ) {
        /**
         * A bare identifier decodes to a pool id with no entries, and a list decodes to inline
         * entries with no id. When encoding, a present poolId wins and any entries are not
         * written, so a spec that has both loses its entries on a round trip.
         */
        public static final Codec<FurnishPoolSpec> CODEC = Codec.either(
                Identifier.CODEC,
                FurnishEntrySpec.CODEC.listOf()
        ).xmap(
                e -> e.map(id -> new FurnishPoolSpec(Optional.of(id), List.of()), list -> new FurnishPoolSpec(Optional.empty(), list)),
                p -> p.poolId.isPresent() ? Either.left(p.poolId.get()) : Either.right(p.entries)
        );
    }

    /// A room type of the floorplan: where it may appear ({@code levels},
    /// {@code masses}), its size and aspect limits, weight or exact
    /// {@code count}, lighting, and optional carpet, pillars and furnish
    /// pool.
    public record RoomTypeSpec(
            Optional<String> name,
            List<Integer> levels,
            List<String> masses,
            boolean entrance,
            NumberValue weight,
            Optional<List<NumberValue>> minSize,
            Optional<List<NumberValue>> maxSize,
            NumberValue aspectMax,
            NumberValue aspectMin,
            NumberValue lighting,
            Optional<CarpetSpec> carpet,
            Optional<PillarSpec> pillars,
            Optional<FurnishPoolSpec> furnishPool,
            Optional<NumberValue> count
    ) {
        /**
         * Same two-element rule as the footprint size, with a message that names min_size and
         * max_size.
         */
        private static final Codec<List<NumberValue>> SIZE2_CODEC = NumberValue.CODEC.listOf()
                .validate(l -> l.size() == 2
                        ? DataResult.success(l)
                        : DataResult.error(() -> "room min_size/max_size needs 2 [w, d] values"));

        /**
         * Levels and masses default to empty lists. The defaults are aspect_max 4.0, aspect_min
         * ONE, lighting ZERO, weight ONE and entrance false; count has no default and stays empty
         * when absent.
         */
        public static final Codec<RoomTypeSpec> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.optionalFieldOf("name").forGetter(RoomTypeSpec::name),
                Codec.INT.listOf().optionalFieldOf("levels", List.of())
                        .forGetter(RoomTypeSpec::levels),
                Codec.STRING.listOf().optionalFieldOf("masses", List.of())
                        .forGetter(RoomTypeSpec::masses),
                Codec.BOOL.optionalFieldOf("entrance", false).forGetter(RoomTypeSpec::entrance),
                NumberValue.CODEC.optionalFieldOf("weight", NumberValue.ONE)
                        .forGetter(RoomTypeSpec::weight),
                SIZE2_CODEC.optionalFieldOf("min_size").forGetter(RoomTypeSpec::minSize),
                SIZE2_CODEC.optionalFieldOf("max_size").forGetter(RoomTypeSpec::maxSize),
                NumberValue.CODEC.optionalFieldOf("aspect_max", NumberValue.constant(4.0))
                        .forGetter(RoomTypeSpec::aspectMax),
                NumberValue.CODEC.optionalFieldOf("aspect_min", NumberValue.ONE)
                        .forGetter(RoomTypeSpec::aspectMin),
                NumberValue.CODEC.optionalFieldOf("lighting", NumberValue.ZERO)
                        .forGetter(RoomTypeSpec::lighting),
                CarpetSpec.CODEC.optionalFieldOf("carpet").forGetter(RoomTypeSpec::carpet),
                PillarSpec.CODEC.optionalFieldOf("pillars").forGetter(RoomTypeSpec::pillars),
                FurnishPoolSpec.CODEC.optionalFieldOf("furnish_pool").forGetter(RoomTypeSpec::furnishPool),
                NumberValue.CODEC.optionalFieldOf("count").forGetter(RoomTypeSpec::count)
        ).apply(i, RoomTypeSpec::new));
    }

    /// Floorplan: the room types and an optional interior wall-decor pool.
    public record FloorplanSpec(
            Map<String, RoomTypeSpec> roomTypes,
            Optional<FurnishPoolSpec> wallDecorPool
    ) {
        /**
         * Shorthand for a floorplan with no wall-decor pool.
         */
        public FloorplanSpec(Map<String, RoomTypeSpec> roomTypes) {
            this(roomTypes, Optional.empty());
        }

        /// Accepts both an object map ({@code "hall": {...}}) and a list of
        /// entries ({@code [{"name": "hall", ...}]}); unnamed list entries
        /// are keyed {@code room_<index>}.
        private static final Codec<Map<String, RoomTypeSpec>> ROOM_TYPES_CODEC =
                Codec.either(
                        Codec.unboundedMap(Codec.STRING, RoomTypeSpec.CODEC),
                        RoomTypeSpec.CODEC.listOf()
                ).xmap(
                        e -> e.map(
                                map -> {
                                    // Keep the decoded order.
                                    Map<String, RoomTypeSpec> out = new LinkedHashMap<>(map);
                                    // The result cannot be changed, so callers cannot edit the
                                    // room types after decoding.
                                    return Collections.unmodifiableMap(out);
                                },
                                list -> {
                                    // The LinkedHashMap keeps the list order for iteration; a
                                    // repeated name replaces the earlier room's value but keeps
                                    // that earlier room's position.
                                    Map<String, RoomTypeSpec> out = new LinkedHashMap<>();
                                    // The index counts every entry, named or not; for example,
                                    // [{name: hall}, {}, {}] gives the keys hall, room_1 and
                                    // room_2.
                                    int idx = 0;
                                    for (RoomTypeSpec r : list) {
                                        // A room whose name is room_2 can collide with the
                                        // generated key for an unnamed room at index 2, and
                                        // whichever is put later wins.
                                        String key = r.name().orElse("room_" + idx);
                                        out.put(key, r);
                                        idx++;
                                    }
                                    return Collections.unmodifiableMap(out);
                                }
                        ),
                        map -> {
                            // Encode as a list when every room is named;
                            // otherwise fall back to the map form.
                            if (!map.isEmpty() && map.values().stream().allMatch(r -> r.name().isPresent())) {
                                // In list form the keys are rebuilt from each room's name, so a
                                // map key that differs from its room's name is not kept on a round
                                // trip.
                                return Either.right(List.copyOf(map.values()));
                            }
                            // An empty map or one with any unnamed room is encoded in map form,
                            // which keeps the generated keys such as room_0.
                            return Either.<Map<String, RoomTypeSpec>, List<RoomTypeSpec>>left(map);
                        }
                );

        /**
         * Room_types may be either a map or a list and defaults to an empty map, so a floorplan
         * with no rooms still decodes.
         */
        public static final Codec<FloorplanSpec> CODEC = RecordCodecBuilder.create(i -> i.group(
                ROOM_TYPES_CODEC.optionalFieldOf("room_types", Map.of())
                        .forGetter(FloorplanSpec::roomTypes),
                FurnishPoolSpec.CODEC.optionalFieldOf("wall_decor_pool").forGetter(FloorplanSpec::wallDecorPool)
        ).apply(i, FloorplanSpec::new));
    }

    /// A door or window candidate: a template {@code nbt} and/or explicit
    /// blocks, picked by weight. {@code min_wall} is the smallest wall it
    /// may be offered on; {@code levels} empty means every level;
    /// {@code width}/{@code height} override the derived spans and
    /// {@code role} tags the placed part.
    public record PortalEntrySpec(
            NumberValue weight,
            Optional<Identifier> nbt,
            int minWall,
            List<Integer> levels,
            Optional<Integer> width,
            Optional<Integer> height,
            Optional<String> role,
            List<SdfShape.Block> blocks
    ) {
        /**
         * Min_wall defaults to 1 and levels to empty, which the record comment defines as every
         * level; width, height and role stay empty when absent.
         */
        public static final Codec<PortalEntrySpec> CODEC = RecordCodecBuilder.create(i -> i.group(
                NumberValue.CODEC.optionalFieldOf("weight", NumberValue.ONE)
                        .forGetter(PortalEntrySpec::weight),
                Identifier.CODEC.optionalFieldOf("nbt").forGetter(PortalEntrySpec::nbt),
                Codec.INT.optionalFieldOf("min_wall", 1).forGetter(PortalEntrySpec::minWall),
                Codec.INT.listOf().optionalFieldOf("levels", List.of())
                        .forGetter(PortalEntrySpec::levels),
                Codec.INT.optionalFieldOf("width").forGetter(PortalEntrySpec::width),
                Codec.INT.optionalFieldOf("height").forGetter(PortalEntrySpec::height),
                Codec.STRING.optionalFieldOf("role").forGetter(PortalEntrySpec::role),
                SdfShape.Block.CODEC.listOf().optionalFieldOf("blocks", List.of())
                        .forGetter(PortalEntrySpec::blocks)
        ).apply(i, PortalEntrySpec::new));

        /**
         * Rules are checked in order: an explicit width wins and is clamped to at least 1, so 0 or
         * -3 gives 1; otherwise an nbt path containing "double" gives 2; otherwise a min_wall of 5
         * or more gives 2; otherwise 1. For example, nbt ns:doors/double_oak with no width gives
         * 2.
         */
        public int effectiveWidth() {
            if (width.isPresent()) return Math.max(1, width.get());
            if (nbt.isPresent() && nbt.get().getPath().contains("double")) return 2;
            if (minWall >= 5) return 2;
            return 1;
        }

        /**
         * An explicit height is clamped to at least 1; without one, both doors and windows get 2.
         */
        public int effectiveHeight(boolean isWindow) {
            if (height.isPresent()) return Math.max(1, height.get());
            return isWindow ? 2 : 2;
        }
    }

    /// Access steps at an entrance doorway.
    public record StepsSpec(String role, Optional<String> railingRole) {
        /**
         * The role defaults to step and the railing role stays empty when absent.
         */
        public static final Codec<StepsSpec> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.optionalFieldOf("role", "step").forGetter(StepsSpec::role),
                Codec.STRING.optionalFieldOf("railing_role").forGetter(StepsSpec::railingRole)
        ).apply(i, StepsSpec::new));
    }

    /**
     * Door candidates for exterior walls; an empty pool is the default, plus optional steps.
     */
    public record ExternalDoorsSpec(List<PortalEntrySpec> pool, Optional<StepsSpec> steps) {
        public static final Codec<ExternalDoorsSpec> CODEC = RecordCodecBuilder.create(i -> i.group(
                PortalEntrySpec.CODEC.listOf().optionalFieldOf("pool", List.of())
                        .forGetter(ExternalDoorsSpec::pool),
                StepsSpec.CODEC.optionalFieldOf("steps").forGetter(ExternalDoorsSpec::steps)
        ).apply(i, ExternalDoorsSpec::new));
    }

    /**
     * Door candidates between rooms; the pool defaults to an empty list.
     */
    public record InternalDoorsSpec(List<PortalEntrySpec> pool) {
        public static final Codec<InternalDoorsSpec> CODEC = RecordCodecBuilder.create(i -> i.group(
                PortalEntrySpec.CODEC.listOf().optionalFieldOf("pool", List.of())
                        .forGetter(InternalDoorsSpec::pool)
        ).apply(i, InternalDoorsSpec::new));
    }

    /// Exterior dressing: an optional wall-decor pool and an optional garden.
    public record ExteriorSpec(
            Optional<FurnishPoolSpec> wallDecorPool,
            Optional<GardenSpec> garden) {
        /**
         * Both parts stay empty when absent, so an empty object decodes to an exterior with
         * nothing in it.
         */
        public static final Codec<ExteriorSpec> CODEC = RecordCodecBuilder.create(i -> i.group(
                FurnishPoolSpec.CODEC.optionalFieldOf("wall_decor_pool").forGetter(ExteriorSpec::wallDecorPool),
                GardenSpec.CODEC.optionalFieldOf("garden").forGetter(ExteriorSpec::garden)
        ).apply(i, ExteriorSpec::new));
    }

    /**
     * Window candidates; the pool defaults to an empty list and uses the same entry format as
     * doors.
     */
    public record WindowsSpec(List<PortalEntrySpec> pool) {
        public static final Codec<WindowsSpec> CODEC = RecordCodecBuilder.create(i -> i.group(
                PortalEntrySpec.CODEC.listOf().optionalFieldOf("pool", List.of())
                        .forGetter(WindowsSpec::pool)
        ).apply(i, WindowsSpec::new));
    }

    /// Portal pools: external doors (with optional steps), internal doors
    /// and windows.
    public record PortalsSpec(
            Optional<ExternalDoorsSpec> externalDoors,
            Optional<InternalDoorsSpec> internalDoors,
            Optional<WindowsSpec> windows
    ) {
        /**
         * Each pool group is optional on its own, so a building can have windows without any door
         * spec.
         */
        public static final Codec<PortalsSpec> CODEC = RecordCodecBuilder.create(i -> i.group(
                ExternalDoorsSpec.CODEC.optionalFieldOf("external_doors").forGetter(PortalsSpec::externalDoors),
                InternalDoorsSpec.CODEC.optionalFieldOf("internal_doors").forGetter(PortalsSpec::internalDoors),
                WindowsSpec.CODEC.optionalFieldOf("windows").forGetter(PortalsSpec::windows)
        ).apply(i, PortalsSpec::new));
    }

    /// A weighted garden shape with an instance count: a single value, a
    /// list of one or two [min, max] values, or a {min, max} object.
    public record GardenShapeSpec(
            NumberValue weight,
            Identifier shape,
            List<NumberValue> count
    ) {
        /**
         * Reads a {min, max} object into a two-element list. Encoding never reaches this codec,
         * because COUNT_CODEC writes lists of any length other than one in list form.
         */
        private static final Codec<List<NumberValue>> MIN_MAX_OBJECT_CODEC = RecordCodecBuilder.create(i -> i.group(
                NumberValue.CODEC.fieldOf("min").forGetter(l -> l.get(0)),
                NumberValue.CODEC.fieldOf("max").forGetter(l -> l.get(1))
        ).apply(i, List::of));

        /**
         * Decoding tries a single number, then a list of one or two values, then a {min, max}
         * object, and each result becomes an unmodifiable list. For example, 3 gives [3], [2, 5]
         * gives [2, 5] and {min: 2, max: 5} gives [2, 5]. Encoding writes a one-element list as a
         * bare number and every other list in list form.
         */
        private static final Codec<List<NumberValue>> COUNT_CODEC = Codec.either(
                NumberValue.CODEC,
                Codec.either(
                        NumberValue.CODEC.listOf().validate(l -> l.size() == 1 || l.size() == 2
                                ? DataResult.success(l)
                                : DataResult.error(() -> "garden shape count list needs 1 or 2 [min, max] values")),
                        MIN_MAX_OBJECT_CODEC
                )
        ).xmap(
                e -> e.map(List::of, r -> r.map(List::copyOf, List::copyOf)),
                l -> l.size() == 1
                        ? Either.left(l.get(0))
                        : Either.right(Either.left(l))
        );

        /**
         * Shape is required; count defaults to [ONE], so an omitted count means one instance.
         */
        public static final Codec<GardenShapeSpec> CODEC = RecordCodecBuilder.create(i -> i.group(
                NumberValue.CODEC.optionalFieldOf("weight", NumberValue.ONE).forGetter(GardenShapeSpec::weight),
                Identifier.CODEC.fieldOf("shape").forGetter(GardenShapeSpec::shape),
                COUNT_CODEC.optionalFieldOf("count", List.of(NumberValue.ONE)).forGetter(GardenShapeSpec::count)
        ).apply(i, GardenShapeSpec::new));

        /// Resolve the instance count: a single value (at least 0), or a
        /// uniform draw in [min, max].
        public int resolveCount(ResolveContext c) {
            // An empty list cannot come from the decoder, but a record built in code may have one,
            // and it counts as one instance.
            if (count.isEmpty()) return 1;
            if (count.size() == 1) {
                // A single value is rounded and clamped at 0, so -2 gives 0 and 2.6 gives 3.
                return Math.max(0, (int) Math.round(count.get(0).resolveConstant(c.sub("count"))));
            }
            // Min and max are resolved under separate sub-context keys, so each draws its own
            // values where NumberValue uses the context.
            int lo = (int) Math.round(count.get(0).resolveConstant(c.sub("count_min")));
            int hi = (int) Math.round(count.get(1).resolveConstant(c.sub("count_max")));
            // When max is not above min the draw is skipped; for example, [4, 4] gives 4 and [5,
            // 2] gives 5, and a negative min gives 0.
            if (hi <= lo) return Math.max(0, lo);
            double u = c.random("count_draw");
            // Scales the draw across hi - lo + 1 slots so both ends are reachable when the draw
            // lies in [0, 1); for example, with [2, 5] and u = 0.5 this gives 2 + floor(0.5 * 4) =
            // 4. A negative lo is not clamped here.
            return lo + (int) Math.floor(u * (hi - lo + 1));
        }
    }

    /// Garden around the building: a radius, an optional furnish pool and
    /// a list of garden shapes.
    public record GardenSpec(
            NumberValue radius,
            Optional<FurnishPoolSpec> pool,
            List<GardenShapeSpec> shapes
    ) {
        /**
         * Radius defaults to a constant 4.0, the pool stays empty and shapes default to an empty
         * list.
         */
        public static final Codec<GardenSpec> CODEC = RecordCodecBuilder.create(i -> i.group(
                NumberValue.CODEC.optionalFieldOf("radius", NumberValue.constant(4.0)).forGetter(GardenSpec::radius),
                FurnishPoolSpec.CODEC.optionalFieldOf("pool").forGetter(GardenSpec::pool),
                GardenShapeSpec.CODEC.listOf().optionalFieldOf("shapes", List.of()).forGetter(GardenSpec::shapes)
        ).apply(i, GardenSpec::new));
    }
}
