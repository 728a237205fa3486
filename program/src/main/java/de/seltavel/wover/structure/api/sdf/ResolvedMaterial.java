/*
 * Compiles an SdfMaterial once, when constructed, into arrays that the per-block path only reads:
 * palette weights and pickers, rule evaluators and decorations. Every piece resolves through
 * contexts that share one accumulator, so reach, role distances and leaf woods are read back only
 * after all building is done. At pick time the palette entry is chosen first and written into the
 * sample, then rules are tried in order; pickDecoration makes the same selection before asking one
 * decoration. CARVE mode skips both.
 */
package de.seltavel.wover.structure.api.sdf;

import de.seltavel.wunderlib.math.sdf.NoiseSource;
import de.seltavel.wunderlib.math.sdf.SdfHash;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The material resolved once for the per-block hot path: rules, palette and
 * decorations are prepared up front and read by every block.
 */
public final class ResolvedMaterial {
    private final PlacementMode mode;
    private final double iso, reach;

    private final double roleReach;
    private final BlockState carve;
    private final SdfRule.Evaluator[] rules;
    private final Set<String> roleDistances = new LinkedHashSet<>();
    private final Set<String> leafWoods = new LinkedHashSet<>();

    private final SdfPalette.Pick pick;
    private final double[] paletteWeights;
    private final double paletteTotal;
    private final long paletteSalt;
    private final NoiseSource paletteCells;

    private final SdfDecoration.Resolved[] decorations;
    private final @Nullable SdfSeal seal;
    private final boolean fluidCarve;
    /** Any decoration asks for the top of standing fluid. */
    private final boolean fluidTop;

    ResolvedMaterial(SdfMaterial m, long seed) {
        this.mode = m.mode();
        this.iso = m.iso();
        this.carve = m.carveState();

        MaterialResolveContext root = MaterialResolveContext.root(seed);
        MaterialResolveContext ctx = root;
        if (m.palette().isPresent()) {
            SdfPalette p = m.palette().get();
            // The first entry's block names set the columns: each name gets the next index, 0, 1,
            // 2 and so on. This needs at least one palette entry.
            Map<String, SdfBlocks> first = p.entries().get(0).blocks();
            Map<String, Integer> names = new HashMap<>();
            for (String n : first.keySet()) {
                names.put(n, names.size());
            }
            SdfBlocks.PaletteRuntime runtime = new SdfBlocks.PaletteRuntime();

            /*
             * Palette entries resolve without palette names: an entry names its
             * blocks itself.
             */
            MaterialResolveContext paletteCtx = root.withPalette(Map.of(), null);

            // One picker per entry and name. A cell stays null when an entry lacks a name that the
            // first entry has.
            runtime.entries = new SdfBlocks.Picker[p.entries().size()][names.size()];
            this.paletteWeights = new double[p.entries().size()];
            double total = 0;
            // Weights are summed for selectEntry. The path palette/e/name gives each picker its
            // own salt.
            for (int e = 0; e < paletteWeights.length; e++) {
                paletteWeights[e] = p.entries().get(e).weight();
                total += paletteWeights[e];
                for (var named : p.entries().get(e).blocks().entrySet()) {
                    runtime.entries[e][names.get(named.getKey())] =
                            named.getValue().resolve(paletteCtx.sub("palette").sub(e).sub(named.getKey()));
                }
            }
            this.paletteTotal = total;
            this.pick = p.pick();
            // Cell picking uses Voronoi cells of the palette's scale, seeded from the design seed
            // mixed with a fixed constant, so they differ from other noise on the same seed.
            this.paletteCells = pick == SdfPalette.Pick.CELL
                    ? new NoiseSource(
                    NoiseSource.Kind.VORONOI,
                    NoiseSource.Return.CELL, p.scale(),
                    SdfHash.combine(seed, 18935017440759873L)) : null;

            // Rules and decorations resolve with the palette's names and pickers.
            ctx = root.withPalette(names, runtime);
        } else {
            this.paletteWeights = null;
            this.paletteTotal = 0;
            this.pick = null;
            this.paletteCells = null;
        }
        // Set even without a palette, because it is also the salt for the HASH key and for the
        // final hash in selectEntry.
        this.paletteSalt = SdfHash.combine(seed, 22589793973326917L);

        // Each rule resolves under rule/i and each decoration under decorate/i. Moving one in the
        // list changes its salt, and with it its noise.
        this.rules = new SdfRule.Evaluator[m.rules().size()];
        for (int i = 0; i < rules.length; i++) {
            rules[i] = m.rules().get(i).resolve(ctx.sub("rule").sub(i));
        }
        this.decorations = new SdfDecoration.Resolved[m.decorate().size()];
        for (int i = 0; i < decorations.length; i++) {
            decorations[i] = m.decorate().get(i).resolve(ctx.sub("decorate").sub(i));
        }
        boolean top = false;
        for (SdfDecoration d : m.decorate()) {
            top |= d.on() == SdfDecoration.On.FLUID_TOP;
        }
        this.fluidTop = top;
        this.seal = m.seal().orElse(null);
        this.fluidCarve = m.mode() == PlacementMode.CARVE && !carve.getFluidState().isEmpty();
        // Read only now, because the palette pickers, rules and decorations all recorded into the
        // shared state while resolving. Reading earlier would miss their distances.
        this.reach = ctx.reach();
        this.roleReach = ctx.roleReach();
        this.roleDistances.addAll(ctx.roles());
        this.leafWoods.addAll(ctx.leafWoods());
    }

    public PlacementMode mode() {
        return mode;
    }

    public double iso() {
        return iso;
    }

    public double reach() {
        return reach;
    }

    /** How far any part-distance is measured. */
    public double roleReach() {
        return roleReach;
    }

    /** Woods whose leaves this material places. */
    public Set<String> leafWoods() {
        // Returns the internal set itself.
        return leafWoods;
    }

    /** The parts any distance field is measured to. */
    public Set<String> roleDistances() {
        return roleDistances;
    }

    /** The compiled decorations. */
    public SdfDecoration.Resolved[] decorations() {
        return decorations;
    }

    /** Whether anything decorates the top of standing fluid. */
    public boolean hasFluidTop() {
        return fluidTop;
    }

    /** The material's seal, or {@code null} when it has none. */
    public @Nullable SdfSeal seal() {
        return seal;
    }

    public boolean isFluid() {
        return fluidCarve;
    }

    /** The state a carve leaves. */
    public BlockState carveState() {
        return carve;
    }

    /**
     * A decoration's block, with the palette entry selected first.
     * {@code null} means no block.
     */
    public @Nullable BlockState pickDecoration(int index, MaterialSample s) {
        if (paletteWeights != null) {
            s.paletteEntry = selectEntry(s);
        }
        return decorations[index].pick(s);
    }

    /**
     * Carve returns the carve state. Otherwise the first rule with an answer
     * wins; {@code null} when no rule answers.
     */
    public @Nullable BlockState pick(MaterialSample s) {
        // Carving ignores palette and rules; every block inside gets the carve state.
        if (mode == PlacementMode.CARVE) {
            return carve;
        }
        if (paletteWeights != null) {
            s.paletteEntry = selectEntry(s);
        }
        // The order matters: an earlier rule that answers hides every later one.
        for (SdfRule.Evaluator r : rules) {
            BlockState state = r.pick(s);
            if (state != null) {
                return state;
            }
        }
        return null;
    }

    /**
     * The picked position t runs through the weights. With weights 1 and 3 (total 4) and a unit
     * hash of 0.6, t is 2.4; after 1 it is 1.4, and after 3 it is -1.6, so entry 1 is chosen. A
     * single entry or a total that is zero or NaN gives entry 0.
     */
    private int selectEntry(MaterialSample s) {
        if (paletteWeights.length == 1 || !(paletteTotal > 0)) {
            return 0;
        }
        // INSTANCE keeps one entry across a whole instance, INDEX follows the index, HASH changes
        // per block position, and CELL holds steady within a Voronoi cell.
        long key = switch (pick) {
            case INSTANCE -> s.instance;
            case INDEX -> s.index;
            case HASH -> s.positionHash(paletteSalt);
            case CELL -> paletteCells.cellId(s.x + 0.5, s.y + 0.5, s.z + 0.5);
        };
        // The key is hashed with the palette salt so that consecutive instance or index numbers
        // scatter instead of stepping through the weights in order.
        double t = de.seltavel.wunderlib.math.sdf.SdfHash.unit(
                de.seltavel.wunderlib.math.sdf.SdfHash.combine(paletteSalt, key))
                * paletteTotal;
        for (int i = 0; i < paletteWeights.length; i++) {
            t -= paletteWeights[i];
            if (t < 0) {
                return i;
            }
        }
        // Reached when t never drops below zero, as when the unit value is 1 or rounding leaves t
        // at the total.
        return paletteWeights.length - 1;
    }
}
