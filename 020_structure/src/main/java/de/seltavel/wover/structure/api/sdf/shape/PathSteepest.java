package de.seltavel.wover.structure.api.sdf.shape;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * A grounded path generator that searches the steepest drop off a plateau around the start point and walks it
 * downhill. The walk stands at the rim for <code>lead_in</code> blocks, follows the lowest ground and stops on a flat
 * run, at water or where the ground rises again. When no drop is found, the shape fails with {@link SdfNoRoom}.
 */
public record PathSteepest(
    SdfPoint from,
    Optional<String> on,
    Optional<String> water,
    Search search,
    NumberValue leadIn,
    NumberValue turn,
    NumberValue wander,
    NumberValue minDrop,
    Stop stop
) implements SdfPathGenerator {
    /**
     * The default <code>lead_in</code>: the line stands at the rim for a few blocks before it drops.
     */
    static final NumberValue DEFAULT_LEAD_IN = new NumberValue.Uniform(
        new NumberValue.Constant(2), new NumberValue.Constant(6), true);

    /**
     * How far to look for the drop from the start point and how deep it must be to count.
     */
    public record Search(NumberValue distance, NumberValue minDrop) {
        /**
         * These values must match the defaults in CODEC below, so a missing "search" and an empty
         * "search" object resolve the same.
         */
        static final Search DEFAULT = new Search(new NumberValue.Constant(32), new NumberValue.Constant(12));

        static final Codec<Search> CODEC = RecordCodecBuilder.create(i -> i.group(
            NumberValue.CODEC.optionalFieldOf("distance", new NumberValue.Constant(32)).forGetter(Search::distance),
            NumberValue.CODEC.optionalFieldOf("min_drop", new NumberValue.Constant(12)).forGetter(Search::minDrop)
        ).apply(i, Search::new));
    }

    /**
     * The end of the walk: <code>flat_for</code> points in a row without a new lowest point end it,
     * <code>at_water</code> ends it on wet ground, and <code>rise</code> is how far the line may climb above its
     * lowest point so far before it is cut.
     */
    public record Stop(int flatFor, boolean atWater, int rise) {
        /**
         * These values must match the defaults in CODEC below, so a missing "stop" and an empty
         * "stop" object resolve the same.
         */
        static final Stop DEFAULT = new Stop(5, true, 3);

        static final Codec<Stop> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.intRange(1, 32).optionalFieldOf("flat_for", 5).forGetter(Stop::flatFor),
            Codec.BOOL.optionalFieldOf("at_water", true).forGetter(Stop::atWater),
            Codec.intRange(0, 16).optionalFieldOf("rise", 3).forGetter(Stop::rise)
        ).apply(i, Stop::new));
    }

    static final MapCodec<PathSteepest> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
        SdfPoint.CODEC.optionalFieldOf("from", SdfPoint.ORIGIN).forGetter(PathSteepest::from),
        Codec.STRING.optionalFieldOf("on").forGetter(PathSteepest::on),
        Codec.STRING.optionalFieldOf("water").forGetter(PathSteepest::water),
        Search.CODEC.optionalFieldOf("search", Search.DEFAULT).forGetter(PathSteepest::search),
        NumberValue.CODEC.optionalFieldOf("lead_in", DEFAULT_LEAD_IN).forGetter(PathSteepest::leadIn),
        NumberValue.CODEC.optionalFieldOf("turn", new NumberValue.Constant(40)).forGetter(PathSteepest::turn),
        NumberValue.CODEC.optionalFieldOf("wander", new NumberValue.Constant(2.5)).forGetter(PathSteepest::wander),
        NumberValue.CODEC.optionalFieldOf("min_drop", new NumberValue.Constant(12)).forGetter(PathSteepest::minDrop),
        Stop.CODEC.optionalFieldOf("stop", Stop.DEFAULT).forGetter(PathSteepest::stop)
    ).apply(i, PathSteepest::new));

    /**
     * The top of a column without ground.
     */
    static final int NONE = Integer.MIN_VALUE;

    @Override
    public String type() {
        return "steepest";
    }

    @Override
    public boolean grounded() {
        return true;
    }

    /**
     * The values with the horizontal scale applied, in blocks where the walk needs integers.
     */
    record Settings(
        int searchDistance,
        int searchMinDrop,
        int leadIn,
        double turnRadians,
        double wander,
        int minDrop,
        int flatFor,
        boolean atWater,
        int rise
    ) {}

    /**
     * The walked route in block coordinates with the ground top of every point.
     */
    record Route(int[] x, int[] z, int[] top) {
        int size() {
            return x.length;
        }
    }

    @Override
    public List<PathGraph> candidates(PathContext pc) {
        ResolveContext c = pc.ctx();
        String terrain = on.orElse("terrain");
        //the walk needs the ground heights of the terrain
        TerrainSampler ground = pc.node().terrain(terrain);
        if (ground == null) {
            throw new IllegalArgumentException("path: steepest: the shape is resolved without terrain (it needs a wover:sdf structure)");
        }
        //the optional terrain that marks water
        TerrainSampler under = null;
        if (water.isPresent()) {
            // The entry is checked first, so an unknown name and a known terrain that has no
            // ground here give different errors.
            if (pc.node().terrains().entry(water.get()) == null) {
                throw new IllegalArgumentException("path: steepest: there is no terrain '" + water.get() + "' (water)");
            }
            under = pc.node().terrain(water.get());
            if (under == null) {
                throw new IllegalArgumentException("path: steepest: the terrain '" + water.get() + "' (water) has no ground here");
            }
        }
        double sh = pc.horizontalScale();

        ResolveContext sc = c.sub("search");
        double dist = search.distance().resolveConstant(sc.sub("distance"));
        double sDrop = search.minDrop().resolveConstant(sc.sub("min_drop"));
        double lead = leadIn.resolveConstant(c.sub("lead_in"));
        double tn = turn.resolveConstant(c.sub("turn"));
        double wd = wander.resolveConstant(c.sub("wander"));
        double drop = minDrop.resolveConstant(c.sub("min_drop"));
        // The negated form also rejects NaN, which would pass a plain range test. The same holds
        // for the checks below.
        if (!(dist >= 8 && dist <= 64)) {
            throw new IllegalArgumentException("path: steepest: search.distance must be between 8 and 64");
        }
        // The scaled distance is the walk's search reach in blocks. For example, 32 at scale 2
        // gives 64 and passes, but 32 at scale 2.5 gives 80 and is rejected.
        if (!(dist * sh <= 64)) {
            throw new IllegalArgumentException("path: steepest: search.distance scaled by the transforms above the path (" +
                (dist * sh) + ") must not be more than 64");
        }
        if (!(sDrop >= 1 && drop >= 1)) {
            throw new IllegalArgumentException("path: steepest: min_drop and search.min_drop must be at least 1");
        }
        if (!(lead >= 0 && lead <= 32)) {
            throw new IllegalArgumentException("path: steepest: lead_in must be between 0 and 32");
        }
        if (!(tn >= 1 && tn <= 90)) {
            throw new IllegalArgumentException("path: steepest: turn must be between 1 and 90 degrees");
        }
        if (!(wd >= 0 && wd <= 8)) {
            throw new IllegalArgumentException("path: steepest: wander must be between 0 and 8");
        }

        // This is marked before any salted value is read, because the route below depends on them.
        c.markRandom(); //the walk depends on the seed
        double[] origin = pc.point(from, "from", pc.toWork(new double[] {0, 0, 0}));

        // ceil(x - 1e-9) keeps a value a hair above a whole number from rounding up: 12.0000000001
        // gives 12, while 12.5 gives 13. Lengths are scaled here and whole blocks are taken once.
        Settings s = new Settings(blocks(dist * sh), (int) Math.ceil(sDrop - 1e-9), blocks(lead * sh),
            StrictMath.toRadians(tn), wd * sh, (int) Math.ceil(drop - 1e-9),
            stop.flatFor(), stop.atWater(), stop.rise());
        TerrainSampler wet = under;
        Ground g = new Ground() {
            // The cache lives for one candidates call. Each column is read from the sampler once,
            // even though the search, the walk and the scoring revisit it.
            private final Long2IntOpenHashMap cache = new Long2IntOpenHashMap();

            {
                //a miss must differ from NONE, which is cached for columns without ground
                cache.defaultReturnValue(NONE + 1);
            }

            @Override
            public int top(int x, int z) {
                long k = key(x, z);
                int v = cache.get(k);
                if (v == NONE + 1) {
                    double h = ground.height(x, z);
                    // The top is the block below the sampled height: 64.3 gives 63. NaN is stored
                    // as NONE, so a column without ground is also cached.
                    v = Double.isNaN(h) ? Integer.MIN_VALUE : (int) Math.floor(h) - 1;
                    cache.put(k, v);
                }
                return v;
            }

            @Override
            public boolean wet(int x, int z) {
                //wet is where the land's height is above the water terrain's height
                if (wet == null) {
                    return false;
                }
                double h = ground.height(x, z);
                double f = wet.height(x, z);
                return !Double.isNaN(h) && !Double.isNaN(f) && Math.floor(h) > Math.floor(f);
            }
        };

        int ox = round(origin[0]);
        int oz = round(origin[2]);
        // floorMod keeps the start direction in 0..7 even for a negative salt.
        Route r = route(g, ox, oz, (int) Math.floorMod(c.salted("search"), 8), s, c.salted("meander"), c.salted("wander"));

        //ground height and running arc length at every route point
        int n = r.size();
        double[] x = new double[n];
        double[] z = new double[n];
        double[] h = new double[n];
        double[] arc = new double[n];
        for (int k = 0; k < n; k++) {
            x[k] = r.x()[k];
            z[k] = r.z()[k];
            // h holds the raw sampler height, not the floored top kept in the route.
            h[k] = ground.height(x[k], z[k]);
            if (k > 0) {
                // Arc length is Euclidean, so a diagonal step adds about 1.414 and a straight step
                // adds 1.
                arc[k] = arc[k - 1] +
                    Math.sqrt((x[k] - x[k - 1]) * (x[k] - x[k - 1]) + (z[k] - z[k - 1]) * (z[k] - z[k - 1]));
            }
        }
        return List.of(PathDownhill.grounded(x, z, h, arc, terrain, sh));
    }

    /**
     * Nearest block for a coordinate: half-way cases round up, floor(x + 0.5).
     */
    static int round(double v) {
        // Half-way cases go toward positive infinity: 2.5 gives 3 and -2.5 gives -2.
        return (int) Math.floor(v + 0.5);
    }

    /**
     * A scaled length as whole blocks - the same half-up rule as a block coordinate: 0.5 becomes 1, never 0.
     */
    private static int blocks(double v) {
        return (int) Math.floor(v + 0.5);
    }

    /**
     * An (x, z) column as one long number - the cache key.
     */
    private static long key(int x, int z) {
        // x fills the high 32 bits. z is masked so a negative z does not sign-extend over them: z
        // = -1 adds 0xFFFFFFFF, not -1.
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    /**
     * With -z as north, the entries go clockwise: N, NE, E, SE, S, SW, W, NW. All are unit
     * vectors.
     */
    private static final double S = StrictMath.sqrt(0.5);
    //the eight compass directions, starting north
    private static final double[][] DIRECTIONS =
        new double[][] {{0, -1}, {S, -S}, {1, 0}, {S, S}, {0, 1}, {-S, S}, {-1, 0}, {-S, -S}};

    /**
     * A column read: the top of the ground ({@link #NONE} without ground) and whether the column is under water.
     */
    interface Ground {
        int top(int x, int z);

        boolean wet(int x, int z);
    }

    /**
     * The score of a step into a column without ground.
     */
    private static final double WALL = 1e6;

    /**
     * cos/sin with exact values for the right angles and <code>StrictMath</code> for the rest, so every JVM gives the
     * same bits.
     */
    static double[] cosSin(double a) {
        // Without these cases, StrictMath.cos(PI / 2) gives about 6e-17 instead of 0, and the step
        // would carry a tiny sideways part.
        if (a == 0) {
            return new double[] {1, 0};
        }
        if (a == Math.PI / 2) {
            return new double[] {0, 1};
        }
        if (a == -Math.PI / 2) {
            return new double[] {0, -1};
        }
        if (a == Math.PI || a == -Math.PI) {
            return new double[] {-1, 0};
        }
        return new double[] {StrictMath.cos(a), StrictMath.sin(a)};
    }

    /**
     * The walk: finds the direction with the deepest drop, steps back from the rim by the lead-in, follows the lowest
     * ground downhill and adds a sideways wander to the line.
     */
    static Route route(Ground ground, int x, int z, int first, Settings s, long meanderSeed, long wanderSeed) {
        if (ground.wet(x, z)) {
            throw new SdfNoRoom("path: steepest: the start is under water");
        }
        int plateau = ground.top(x, z);
        if (plateau == NONE) {
            throw new SdfNoRoom("path: steepest: no ground at the start");
        }

        //every direction is sampled every fourth block; the deepest drop wins, starting at a random direction
        double[] dir = null;
        // Starting at 0 means a direction that never goes below the plateau is never chosen. On a
        // tie the earlier direction in the rotated order wins, so the random start decides ties.
        int bestDrop = 0;
        for (int i = 0; i < DIRECTIONS.length; i++) {
            double[] d = DIRECTIONS[Math.floorMod(first + i, 8)];
            int lowest = plateau;
            // Columns without ground are ignored here. A distance of 32 gives 8 samples per
            // direction, at 4, 8, ... 32.
            for (int k = 4; k <= s.searchDistance(); k += 4) {
                int y = ground.top(round(x + d[0] * k), round(z + d[1] * k));
                if (y != NONE) {
                    lowest = Math.min(lowest, y);
                }
            }
            if (plateau - lowest > bestDrop) {
                bestDrop = plateau - lowest;
                dir = d;
            }
        }
        if (dir == null || bestDrop < s.searchMinDrop()) {
            throw new SdfNoRoom("path: steepest: no cliff within reach");
        }

        //the edge is the last step in that direction that is still on the plateau
        int edgeT = 0;
        // Ground up to one block below the plateau still counts as the plateau, and higher ground
        // never ends it. edgeT stays 0 when the first block already drops.
        for (int t = 1; t <= s.searchDistance(); t++) {
            int y = ground.top(round(x + dir[0] * t), round(z + dir[1] * t));
            if (y == NONE || y < plateau - 1) {
                break;
            }
            edgeT = t;
        }
        //step back from the edge by up to `leadIn` blocks while the ground stays level with the plateau
        int back = 0;
        // edgeT - k can go below 0, so the lead-in may reach behind the start, away from the drop.
        // Each block must be within one of the plateau height.
        for (int k = 1; k <= s.leadIn(); k++) {
            int y = ground.top(round(x + dir[0] * (edgeT - k)), round(z + dir[1] * (edgeT - k)));
            if (y == NONE || y < plateau - 1 || y > plateau + 1) {
                break;
            }
            back = k;
        }
        double px = x + dir[0] * (edgeT - back);
        double pz = z + dir[1] * (edgeT - back);
        double angle = StrictMath.atan2(dir[1], dir[0]);

        //the fall: each step looks 1.5 blocks ahead in five turns and takes the lowest, least turning one
        List<int[]> path = new ArrayList<>(); //x, z, top
        LongOpenHashSet visited = new LongOpenHashSet();
        int lowestIndex = 0;
        int lowest = Integer.MAX_VALUE;
        int edgeIndex = 0;
        // The loop runs maxSteps + 1 times: the lead-in plus twice the search reach.
        int maxSteps = back + s.searchDistance() * 2;
        double tt = s.turnRadians();
        double[] turns = new double[] {-tt, -tt / 2, 0, tt / 2, tt};
        for (int step = 0; step <= maxSteps; step++) {
            int cx = round(px);
            int cz = round(pz);
            int cy = ground.top(cx, cz);
            if (cy == NONE) {
                break;
            }
            // A unit step can round to the same column, and such a step adds no point. Only the
            // last point is compared.
            if (path.isEmpty() || path.getLast()[0] != cx || path.getLast()[1] != cz) {
                path.add(new int[] {cx, cz, cy});
                visited.add(key(cx, cz));
                // edgeIndex ends as the last point added during the lead-in.
                if (step <= back) {
                    edgeIndex = path.size() - 1;
                }
                // The strict comparison keeps the first of several equally low points.
                if (cy < lowest) {
                    lowest = cy;
                    lowestIndex = path.size() - 1;
                }
            }
            //the stop rules only apply past the lead-in
            if (step > back) {
                //too many points without a new lowest point
                if (path.size() - 1 - lowestIndex > s.flatFor()) {
                    break;
                }
                //water ends the fall at this point
                if (s.atWater() && ground.wet(cx, cz)) {
                    // Setting lowestIndex makes the wet point the end, even when it is not the
                    // lowest.
                    lowestIndex = path.size() - 1;
                    break;
                }
            }
            //the meander noise biases the turn to one side; turning and revisiting columns are penalized
            double meander = RibbonNoise.noise1(meanderSeed, step * 0.11);
            double best = Double.MAX_VALUE;
            double bestTurn = 0;
            for (double turn : turns) {
                double[] cs = cosSin(angle + turn);
                int qx = round(px + 1.5 * cs[0]);
                int qz = round(pz + 1.5 * cs[1]);
                int qy = ground.top(qx, qz);
                // The score is the ground height plus 0.8 per radian turned. A positive meander
                // lowers the score of positive turns and a negative one that of negative turns.
                // WALL puts a column without ground behind any column with ground.
                double score = (qy == NONE ? WALL : qy) + StrictMath.abs(turn) * 0.8 - meander * turn * 2;
                // The current column is not counted as a revisit, so a step that rounds back onto
                // it is not penalized.
                if (visited.contains(key(qx, qz)) && (qx != cx || qz != cz)) {
                    score += 4;
                }
                if (step < back) { //the lead-in keeps straight
                    score += StrictMath.abs(turn) * 2;
                }
                if (score < best) {
                    best = score;
                    bestTurn = turn;
                }
            }
            // Only 60% of the chosen turn is applied. With turn = 40 degrees, the heading changes
            // by at most 24 degrees per step.
            angle += bestTurn * 0.6;
            double[] cs = cosSin(angle);
            // The step is one block long along the heading, so it moves at most one column on each
            // axis.
            px += cs[0];
            pz += cs[1];
        }

        // An index of 0 means the start column stayed the lowest, so the walk never went down.
        if (lowestIndex < 1) {
            throw new SdfNoRoom("path: steepest: the walk does not go down");
        }

        //the line runs up to three points past the lowest point; each point is shifted sideways by the wander noise,
        //across the local direction of the line
        int end = Math.min(path.size() - 1, lowestIndex + 3);
        List<int[]> deck = new ArrayList<>();
        for (int i = 0; i <= end; i++) {
            // Both ends are clamped to 0..end. When they meet, fl is 0 and fx and fz stay 0, so
            // the point gets no offset.
            int[] a = path.get(Math.max(0, i - 2)); //the direction over five points
            int[] b = path.get(Math.min(end, i + 2));
            double fx = b[0] - a[0];
            double fz = b[1] - a[1];
            double fl = Math.sqrt(fx * fx + fz * fz);
            if (fl > 0) {
                fx /= fl;
                fz /= fl;
            }
            // The factor is 0 at i = 0, so the first point stays on the walk. It is 0.5 at i = 2
            // and 1 from i = 4 on.
            double amp = s.wander() * Math.min(1.0, i / 4.0); //the wander fades in over the first four points
            double off = RibbonNoise.noise1(wanderSeed, i * 0.09) * amp;
            // The offset runs along (-fz, fx), at a right angle to the local direction.
            int qx = round(path.get(i)[0] - fz * off);
            int qz = round(path.get(i)[1] + fx * off);
            //a point on the same column as the one before is skipped
            if (!deck.isEmpty() && deck.getLast()[0] == qx && deck.getLast()[1] == qz) {
                continue;
            }
            int qy = ground.top(qx, qz);
            if (qy == NONE) {
                break;
            }
            // The fourth value is 1 for lead-in points. The rise cut below never ends the line on
            // them.
            deck.add(new int[] {qx, qz, qy, i <= edgeIndex ? 1 : 0});
        }

        //keep points until one past the edge rises more than `rise` above the lowest point so far
        List<int[]> kept = new ArrayList<>();
        int m = Integer.MAX_VALUE;
        int low = Integer.MAX_VALUE;
        int lowAt = 0;
        for (int[] p : deck) {
            // m is the lowest top so far. The first point is always kept.
            if (!kept.isEmpty() && p[3] == 0 && p[2] > m + s.rise()) {
                break;
            }
            m = Math.min(m, p[2]);
            kept.add(p);
            if (m < low) {
                low = m;
                lowAt = kept.size() - 1;
            }
        }
        // Because m never grows, lowAt is the first point at the overall lowest top.
        int n = lowAt + 1; //the line ends at its lowest point

        if (n < 2) {
            throw new SdfNoRoom("path: steepest: the line is too short");
        }
        int[] xs = new int[n];
        int[] zs = new int[n];
        int[] ts = new int[n];
        for (int i = 0; i < n; i++) {
            xs[i] = kept.get(i)[0];
            zs[i] = kept.get(i)[1];
            ts[i] = kept.get(i)[2];
        }
        // The drop is measured from the first kept point, not from the plateau. For example, a top
        // of 80 and a low of 66 give 14, which passes a min_drop of 12.
        if (ts[0] - low < s.minDrop()) {
            throw new SdfNoRoom("path: steepest: the fall is lower than min_drop");
        }
        return new Route(xs, zs, ts);
    }
}
