package de.seltavel.wover.structure.impl.sdf;

import de.seltavel.wover.structure.api.structures.sdf.SdfPoolElement;
import de.seltavel.wover.structure.api.structures.sdf.SdfTerrain;
import de.seltavel.wover.structure.api.structures.sdf.SdfTerrains;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.IntBinaryOperator;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.jetbrains.annotations.Nullable;

/**
 * Generation state shared by the SDF elements of one structure start: the
 * world access, seed, placement and cached terrain and resolution lookups.
 */
public final class SdfElementContext {
    /** The contexts entered on the current thread, innermost first. */
    private static final ThreadLocal<Deque<SdfElementContext>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    private final RegistryAccess access;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final LevelHeightAccessor heightAccessor;
    private final long seed;
    private final long start;
    /** The structure template manager, if one is available. */
    @Nullable
    private final StructureTemplateManager templates;
    /**
     * Cached resolutions, keyed by element, position, rotation and the
     * current placement.
     */
    private final Map<Key, SdfPoolElement.Resolution> resolutions = new HashMap<>();
    /**
     * The connector the current element is placed against, and the cell in
     * front of it.
     */
    private BlockPos placement;
    private BlockPos placementCell;

    public void placement(BlockPos connector, Direction front) {
        // Immutable copies, so positions passed in and changed later do not move the stored
        // placement.
        placement = connector.immutable();
        placementCell = connector.relative(front).immutable();
    }

    @Nullable public BlockPos placement() { return placement; }

    @Nullable public BlockPos placementCell() { return placementCell; }

    public SdfElementContext(RegistryAccess access, ChunkGenerator generator, RandomState randomState, LevelHeightAccessor heightAccessor, long seed, long start) {
        this(access, generator, randomState, heightAccessor, seed, start, null);
    }

    public SdfElementContext(RegistryAccess access, ChunkGenerator generator, RandomState randomState, LevelHeightAccessor heightAccessor, long seed, long start, @Nullable StructureTemplateManager templates) {
        this.templates = templates;
        this.start = start;
        this.access = access;
        this.generator = generator;
        this.randomState = randomState;
        this.heightAccessor = heightAccessor;
        this.seed = seed;
    }

    public static SdfElementContext of(Structure.GenerationContext context) {
        // The start is the packed chunk position of the structure start.
        return new SdfElementContext(context.registryAccess(), context.chunkGenerator(), context.randomState(), context.heightAccessor(), context.seed(), context.chunkPos().pack(), context.structureTemplateManager());
    }

    /** The structure template manager, or {@code null} if none was given. */
    @Nullable
    public StructureTemplateManager templates() { return templates; }

    /**
     * Makes the context the current one on this thread until the returned
     * scope is closed.
     */
    public static Scope enter(SdfElementContext context) {
        STACK.get().push(context);
        // Closing pops whatever is innermost. Scopes must be closed on the same thread, in the
        // reverse order they were entered.
        return () -> STACK.get().pop();
    }

    /** The current context, or {@code null} outside one. */
    @Nullable
    public static SdfElementContext current() {
        // Returns null when no context is entered on this thread.
        return STACK.get().peek();
    }

    /**
     * Wraps the stub's piece generator so that it runs with the given
     * context entered. Stubs without a generator are returned unchanged.
     */
    public static Structure.GenerationStub wrap(Structure.GenerationStub stub, SdfElementContext context) {
        // Only a generator on the left side is wrapped. A stub carrying the other side is returned
        // as it is.
        Optional<Consumer<StructurePiecesBuilder>> generator = stub.generator().left();
        if (generator.isEmpty()) return stub;
        return new Structure.GenerationStub(stub.position(), builder -> {
            // Try-with-resources leaves the context even when the generator throws.
            try (Scope ignored = enter(context)) {
                generator.get().accept(builder);
            }
        });
    }

    /**
     * Binds an SDF element to its position and rotation; other elements are
     * returned unchanged.
     */
    public static StructurePoolElement bind(StructurePoolElement element, BlockPos position, Rotation rotation) {
        return element instanceof SdfPoolElement sdf ? sdf.bound(position, rotation) : element;
    }

    /**
     * The stored centre: x and z, optionally followed by a floor height.
     */
    private int[] centre;
    /**
     * A scope entered by {@link #enter(SdfElementContext)}; closing it
     * leaves the context.
     */
    public interface Scope extends AutoCloseable {
        void close();
    }

    /**
     * Stores a two-element array. The three-argument form adds the floor as a third element.
     */
    public void centre(int x, int z) { centre = new int[] {x, z}; }

    /**
     * Stores the centre together with a floor height.
     */
    public void centre(int x, int z, int floor) { centre = new int[] {x, z, floor}; }

    /**
     * Set once the centre is known to be missing.
     */
    private boolean centreMissing;

    /**
     * Only ever set here; this class never resets it.
     */
    public void centreMissing() { centreMissing = true; }

    public boolean isCentreMissing() { return centreMissing; }

    /** Returns the stored centre and clears it. */
    public int @Nullable [] takeCentre() {
        int[] c = centre;
        centre = null;
        // A second call returns null until a centre is stored again.
        return c;
    }

    public RegistryAccess access() { return access; }

    public long start() { return start; }

    public long seed() { return seed; }

    private record Columns(SdfTerrain terrain, int x, int z, int origin) {}

    private final Map<Columns, IntBinaryOperator> columns = new HashMap<>();
    private SdfTerrain.Level level;

    /**
     * The terrain level view, created on first use.
     */
    public SdfTerrain.Level level() {
        // Created once and reused for every later terrain lookup of this context.
        if (level == null) level = new SdfTerrain.Level(generator, heightAccessor, randomState);
        return level;
    }

    /** The height of the current placement, or {@link Integer#MIN_VALUE}
     *  when there is none. */
    private int near() { return placement != null ? placement.getY() : Integer.MIN_VALUE; }

    /**
     * The origin height of the terrain at the given position, near the
     * current placement.
     */
    public int origin(SdfTerrain terrain, int x, int z, long salt) { return terrain.origin(level(), x, z, near(), salt); }

    /**
     * Places the terrains at the given position, near the current
     * placement.
     */
    public List<SdfTerrains.Placed> place(SdfTerrains terrains, int x, int z, long salt) { return terrains.place(level(), x, z, near(), salt); }

    /**
     * The cached column lookup for the terrain. Terrains that do not follow
     * their origin share one entry regardless of position and origin.
     */
    public IntBinaryOperator columns(SdfTerrain terrain, int x, int z, int origin) {
        boolean follows = terrain.followsOrigin();
        // Terrains that do not follow their origin share one key. The lookup is built from the x,
        // z and origin of the first call, then reused at every position.
        Columns key = follows ? new Columns(terrain, x, z, origin) : new Columns(terrain, 0, 0, Integer.MIN_VALUE);
        return columns.computeIfAbsent(key, k -> new SdfTerrains.Placed("", terrain, origin).columns(level(), x, z));
    }

    private record Key(SdfPoolElement element, int x, int z, int turns, long placement) {}

    public SdfPoolElement.@Nullable Resolution resolution(SdfPoolElement element, int x, int z, int turns, Supplier<SdfPoolElement.@Nullable Resolution> make) {
        // The placement is folded into one long: 0 without a placement, otherwise asLong * 31 + 1.
        Key key = new Key(element, x, z, turns, placement == null ? 0 : placement.asLong() * 31 + 1);
        // containsKey is checked so that a null resolution is cached too, and make is not called
        // again for that key.
        if (resolutions.containsKey(key)) return resolutions.get(key);
        SdfPoolElement.Resolution r = make.get();
        resolutions.put(key, r);
        return r;
    }
}
