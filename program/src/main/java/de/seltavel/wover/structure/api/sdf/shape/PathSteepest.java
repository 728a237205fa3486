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
 * A path that goes down the steepest drop it finds near its start. It
 * searches the eight compass directions for a cliff, steps back from the rim
 * by the lead-in, walks down the face, wanders sideways and ends at its
 * lowest column.
 */
public record PathSteepest(
        SdfPoint from,
        Optional<String> on,
        Optional<String> water,
        PathSteepest.Search search,
        NumberValue leadIn,
        NumberValue turn,
        NumberValue wander,
        NumberValue minDrop,
        PathSteepest.Stop stop
) implements SdfPathGenerator {
    /**
     * How many columns the walk steps back from the rim before it goes down.
     */
    static final NumberValue DEFAULT_LEAD_IN = new NumberValue.Uniform(
            new NumberValue.Constant(2), new NumberValue.Constant(6), true
    );
    static final MapCodec<PathSteepest> MAP = RecordCodecBuilder.mapCodec(i -> i
            .group(
                    SdfPoint.CODEC.optionalFieldOf("from", SdfPoint.ORIGIN)
                            .forGetter(PathSteepest::from),
                    Codec.STRING.optionalFieldOf("on").forGetter(PathSteepest::on),
                    Codec.STRING.optionalFieldOf("water").forGetter(PathSteepest::water),
                    PathSteepest.Search.CODEC.optionalFieldOf("search", PathSteepest.Search.DEFAULT)
                            .forGetter(PathSteepest::search),
                    NumberValue.CODEC.optionalFieldOf("lead_in", PathSteepest.DEFAULT_LEAD_IN)
                            .forGetter(PathSteepest::leadIn),
                    NumberValue.CODEC.optionalFieldOf("turn", new NumberValue.Constant(40))
                            .forGetter(PathSteepest::turn),
                    NumberValue.CODEC.optionalFieldOf("wander", new NumberValue.Constant(2.5))
                            .forGetter(PathSteepest::wander),
                    NumberValue.CODEC.optionalFieldOf("min_drop", new NumberValue.Constant(12))
                            .forGetter(PathSteepest::minDrop),
                    PathSteepest.Stop.CODEC.optionalFieldOf("stop", PathSteepest.Stop.DEFAULT)
                            .forGetter(PathSteepest::stop)
            )
            .apply(i, PathSteepest::new)
    );
    /**
     * Marks a column without ground.
     */
    static final int NONE = Integer.MIN_VALUE;

    public record Search(
            NumberValue distance,
            NumberValue minDrop
    ) {
        static final PathSteepest.Search DEFAULT = new PathSteepest.Search(
                new NumberValue.Constant(32),
                new NumberValue.Constant(12)
        );
        static final Codec<PathSteepest.Search> CODEC = RecordCodecBuilder.create(i -> i
                .group(
                        NumberValue.CODEC.optionalFieldOf("distance", new NumberValue.Constant(32))
                                .forGetter(PathSteepest.Search::distance),
                        NumberValue.CODEC.optionalFieldOf("min_drop", new NumberValue.Constant(12))
                                .forGetter(PathSteepest.Search::minDrop)
                )
                .apply(i, PathSteepest.Search::new)
        );
    }

    /**
     * Where the walk ends.
     *
     * @param flatFor how many columns the walk may go past its lowest column
     *            before it stops, from 1 to 32
     * @param atWater whether the walk stops on the first wet column
     * @param rise how far a column may rise above the lowest one before it
     *            before the line is cut there, from 0 to 16
     */
    public record Stop(int flatFor, boolean atWater, int rise) {
        static final PathSteepest.Stop DEFAULT = new PathSteepest.Stop(5, true, 3);
        static final Codec<PathSteepest.Stop> CODEC = RecordCodecBuilder.create(i -> i
                .group(
                        Codec.intRange(1, 32).optionalFieldOf("flat_for", 5)
                                .forGetter(PathSteepest.Stop::flatFor),
                        Codec.BOOL.optionalFieldOf("at_water", true).forGetter(PathSteepest.Stop::atWater),
                        Codec.intRange(0, 16).optionalFieldOf("rise", 3)
                                .forGetter(PathSteepest.Stop::rise)
                )
                .apply(i, PathSteepest.Stop::new)
        );
    }

    /**
     * The little that the walk asks of the world: what stands how high, and
     * what lies under water.
     */
    interface Ground {
        /**
         * The top of what stands at this column, NONE where there is no ground.
         */
        int top(int x, int z);

        boolean wet(int x, int z);
    }

    @Override
    public String type() {
        return "steepest";
    }

    @Override
    public boolean grounded() {
        return true;
    }

    /**
     * The resolved settings of the search and the walk, in blocks.
     */
    record Settings(int searchDistance, int searchMinDrop, int leadIn, double turnRadians,
                    double wander, int minDrop, int flatFor, boolean atWater, int rise) {
    }

    /**
     * The line the walk ran: the columns it stood on, in walk order, each one
     * with the top of what stands on it.
     *
     * @param x the column x of each element
     * @param z the column z of each element
     * @param top the top of what stands on the column of each element
     */
    record Route(int[] x, int[] z, int[] top) {
        int size() {
            return x.length;
        }
    }

    @Override
    public List<PathGraph> candidates(final PathContext pc) {
        final ResolveContext c = pc.ctx();
        String terrain = on.orElse("terrain"); //if no terrain is set, the path walks down the terrain called terrain.

        TerrainSampler ground = pc.node().terrain(terrain);
        if (ground == null) {
            throw new IllegalArgumentException(
                    "path: steepest: the shape is resolved without terrain " +
                            "(it needs a wover:sdf structure)"
            );
        }

        TerrainSampler under = null;
        if (water.isPresent()) {
            // Checked before sampling so a missing name and a terrain without ground here give
            // different messages.
            if (pc.node().terrains().entry(water.get()) == null) {
                throw new IllegalArgumentException(
                        "path: steepest: there is no terrain '" + water.get() + "' (water)"
                );
            }
            under = pc.node().terrain(water.get());
            if (under == null) {
                throw new IllegalArgumentException(
                        "path: steepest: the terrain '" + water.get() + "' (water) has no ground here"
                );
            }
        }

        //resolved settings
        final double sh = pc.horizontalScale();
        final ResolveContext sc = c.sub("search");
        final double dist = search.distance().resolveConstant(sc.sub("distance"));
        final double sDrop = search.minDrop().resolveConstant(sc.sub("min_drop"));
        final double lead = leadIn.resolveConstant(c.sub("lead_in"));
        final double tn = turn.resolveConstant(c.sub("turn"));
        final double wd = wander.resolveConstant(c.sub("wander"));
        final double drop = minDrop.resolveConstant(c.sub("min_drop"));

        // Written as a negation so that a NaN setting fails the check too.
        if (!(dist >= 8 && dist <= 64)) throw new IllegalArgumentException(
                "path: steepest: search.distance must be between 8 and 64"
        );
        // The search runs in scaled blocks, so the scaled distance is bounded as well.
        if (!(dist * sh <= 64)) throw new IllegalArgumentException(
                "path: steepest: search.distance scaled by the transforms above the path (" +
                        (dist * sh) + ") must not be more than 64"
        );
        if (!(sDrop >= 1 && drop >= 1)) throw new IllegalArgumentException(
                "path: steepest: min_drop and search.min_drop must be at least 1"
        );
        if (!(lead >= 0 && lead <= 32)) throw new IllegalArgumentException(
                "path: steepest: lead_in must be between 0 and 32"
        );
        if (!(tn >= 1 && tn <= 90)) throw new IllegalArgumentException(
                "path: steepest: turn must be between 1 and 90 degrees"
        );
        if (!(wd >= 0 && wd <= 8)) throw new IllegalArgumentException(
                "path: steepest: wander must be between 0 and 8"
        );

        c.markRandom();

        double[] origin = pc.point(from, "from", pc.toWork(new double[]{0,0,0}));
        Settings s = new PathSteepest.Settings(
                blocks(dist*sh),
                (int) Math.ceil(sDrop - 1.0e-9), //rounded up, ignoring floating point noise
                blocks(lead*sh),
                StrictMath.toRadians(tn),
                wd*sh,
                (int) Math.ceil(drop - 1.0e-9),
                stop.flatFor(),
                stop.atWater(),
                stop.rise()
        );

        final TerrainSampler wet = under;
        Ground g = new PathSteepest.Ground() {
            //the walk asks the same columns many times
            private final Long2IntOpenHashMap cache = new Long2IntOpenHashMap();

            {
                // Sentinel for a column not looked up yet. It must differ from MIN_VALUE, which
                // top caches for a column without ground, and from any real top such as 0.
                cache.defaultReturnValue(Integer.MIN_VALUE+1);
            }

            @Override
            public int top(int x, int z) {
                long k = key(x, z);
                int v = cache.get(k);
                if (v == Integer.MIN_VALUE+1) {
                    double h = ground.height(x, z);
                    // The top is the block below the sampled height, so 64.3 gives 63. A NaN
                    // height is cached as MIN_VALUE, meaning no ground.
                    v = Double.isNaN(h) ? Integer.MIN_VALUE : (int) Math.floor(h) - 1;
                    cache.put(k, v);
                }
                return v;
            }

            @Override
            public boolean wet(int x, int z) {
                if (wet == null) return false;
                double h = ground.height(x, z);
                double f = wet.height(x, z);
                // Not cached, so both terrains are sampled on every call. A column where either
                // height is NaN is never wet.
                return !Double.isNaN(h) && !Double.isNaN(f) && Math.floor(h) > Math.floor(f);
            }
        };

        int ox = round(origin[0]);
        int oz = round(origin[2]);
        // floorMod keeps the start index in 0..7 even for a negative seed. Ties between directions
        // go to the one scanned first, so the seed decides them.
        Route r = route(g, ox, oz, Math.floorMod(c.salted("search"), 8), s,
                c.salted("meander"), c.salted("wander")
        );
        int n = r.size();
        double[] x = new double[n];
        double[] z = new double[n];
        double[] h = new double[n];
        double[] arc = new double[n];
        for (int k = 0; k < n; k++) {
            x[k] = r.x()[k];
            z[k] = r.z()[k];
            // Each point keeps the raw sampled height, not the top, which is one below its floor.
            h[k] = ground.height(x[k], z[k]);
            if (k > 0) {
                // arc is the running length along the line, so a diagonal step adds sqrt(2).
                arc[k] = arc[k-1] + Math.sqrt((x[k] - x[k-1])*(x[k] - x[k-1])
                        + (z[k] - z[k-1])*(z[k] - z[k-1]));
            }
        }
        return List.of(PathDownhill.grounded(x, z, h, arc, terrain, sh));

    }


    private static int blocks(double v) {
        // Rounds half up, so 2.5 gives 3 and -2.5 gives -2.
        return (int) Math.floor(v + 0.5);
    }

    static int round(double v) {
        return (int) Math.floor(v + 0.5);
    }

    private static long key(int x, int z) {
        // x fills the high 32 bits and z the low 32. The mask stops a negative z from
        // sign-extending over x, so x=1, z=-1 gives 0x00000001FFFFFFFF.
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    private static final double S = Math.sqrt(0.5);

    /**
     * The eight compass directions, north first.
     */
    private static final double[][] DIRECTIONS = {
            {0, -1}, {S, -S}, {1, 0}, {S, S},
            {0, 1}, {-S, S}, {-1, 0}, {-S, -S}
    };
    /**
     * The score of a column without ground: a wall the walk does not walk
     * into.
     */
    private static final double WALL = 1.0e6;

    /**
     * Cosine and sine of an angle, exact for the axis angles.
     */
    static double[] cosSin(double angle) {
        // Exact values keep axis headings on whole columns, since StrictMath.cos(PI/2) is about
        // 6e-17, not 0. Only angles exactly equal to these constants take this path.
        if (angle == 0.0) {
            return new double[]{1.0, 0.0};
        } else if (angle == StrictMath.PI / 2) {
            return new double[]{0.0, 1.0};
        } else if (angle == -StrictMath.PI / 2) {
            return new double[]{0.0, -1.0};
        } else if (angle == StrictMath.PI || angle == -StrictMath.PI) {
            return new double[]{-1.0, 0.0};
        }

        return new double[]{StrictMath.cos(angle), StrictMath.sin(angle)};
    }

    /**
     * The walk.
     */
    static Route route(PathSteepest.Ground h, int x, int z, int first, PathSteepest.Settings s, long meanderSeed, long wanderSeed) {
        if (h.wet(x, z)) throw new SdfNoRoom("path: steepest: the start is under water");

        int plateau = h.top(x, z);
        if (plateau == Integer.MIN_VALUE) throw new SdfNoRoom("path: steepest: no ground at the start");

        //1. the direction that lowers the most
        double[] dir = null;
        int bestDrop = 0;
        for (int i = 0; i < DIRECTIONS.length; i++) {
            double[] d = DIRECTIONS[Math.floorMod(first + i, DIRECTIONS.length)];
            int lowest = plateau;
            // Samples every fourth column, so a distance of 32 gives 8 samples. Columns without
            // ground are skipped. lowest starts at the plateau, so a direction never scores a
            // negative drop.
            for (int k = 4; k <= s.searchDistance(); k += 4) {
                int y = h.top(round(x + d[0] * k), round(z + d[1] * k));
                if (y != Integer.MIN_VALUE) lowest = Math.min(lowest, y);
            }
            // Strict comparison: if no direction drops at all, dir stays null. On a tie the
            // earlier direction keeps its place.
            if (plateau - lowest > bestDrop) {
                bestDrop = plateau - lowest;
                dir = d;
            }
        }
        if (dir == null || bestDrop < s.searchMinDrop()) {
            throw new SdfNoRoom("path: steepest: no cliff within reach");
        }

        //2. find the rim along that direction, and step back from it by up to
        //  lead_in columns of level ground
        int edgeT = 0;
        for (int t = 1; t <= s.searchDistance(); t++) {
            int y = h.top(round(x + dir[0] * t), round(z + dir[1] * t));
            // The rim is the last column at most one block below the plateau. A rise does not end
            // the scan, only a drop or missing ground. edgeT stays 0 if the very first column
            // drops.
            if (y == Integer.MIN_VALUE || y < plateau - 1) break;
            edgeT = t;
        }
        int back = 0;
        // Steps back from the rim toward the start while the ground stays within one block of the
        // plateau. edgeT - k may go behind the start.
        for (int k = 1; k <= s.leadIn(); k++) {
            int y = h.top(round(x + dir[0] * (edgeT - k)), round(z + dir[1] * (edgeT - k)));
            if (y == Integer.MIN_VALUE || y < plateau - 1 || y > plateau + 1) break;
            back = k;
        }

        //3. walk the drop
        double px = x + dir[0] * (edgeT - back);
        double pz = z + dir[1] * (edgeT - back);
        double angle = StrictMath.atan2(dir[1], dir[0]);

        List<int[]> path = new ArrayList<>(); //x, z, top
        LongOpenHashSet visited = new LongOpenHashSet();
        int lowestIndex = 0;
        int lowest = Integer.MAX_VALUE;
        //the last column of the lead-in; lead-in columns are exempt from the
        //rise check below
        int edgeIndex = 0;
        // The walk may take the lead-in plus twice the search distance in steps.
        int maxSteps = back + s.searchDistance() * 2;
        double tt = s.turnRadians();
        double[] turns = {-tt, -tt / 2, 0.0, tt / 2, tt};

        for (int step = 0; step <= maxSteps; step++) {
            int cx = round(px), cz = round(pz);
            int cy = h.top(cx, cz);
            if (cy == Integer.MIN_VALUE) break;

            // A unit step, diagonal in particular, can round to the same column, so consecutive
            // duplicates are not recorded.
            if (path.isEmpty() || (path.getLast()[0] != cx || path.getLast()[1] != cz)) {
                path.add(new int[]{cx, cz, cy});
                visited.add(key(cx, cz));
                // edgeIndex ends at the last column recorded during the lead-in steps.
                if (step <= back) edgeIndex = path.size() - 1;
                if (cy < lowest) {
                    lowest = cy;
                    lowestIndex = path.size() - 1;
                }
            }

            // The stop rules do not apply during the lead-in.
            if (step > back) {
                // Ends the walk once it has gone more than flatFor columns past the lowest column.
                if (path.size() - 1 - lowestIndex > s.flatFor()) break;
                //the walk ends on the first wet column
                if (s.atWater() && h.wet(cx, cz)) {
                    // The wet column becomes the end of the line even if it is not the lowest.
                    lowestIndex = path.size() - 1;
                    break;
                }
            }

            //pick the turn whose look-ahead column is lowest, nudged by the
            //meander noise and against sharp turns
            double meander = RibbonNoise.noise1(meanderSeed, step * 0.11);
            double best = Double.MAX_VALUE;
            double bestTurn = 0.0;
            for (double turn : turns) {
                double[] cs = cosSin(angle + turn);
                int qx = round(px + cs[0] * 1.5);
                int qz = round(pz + cs[1] * 1.5);
                int qy = h.top(qx, qz);
                // A column without ground scores as a wall. Turning costs 0.8 per radian, and the
                // meander noise favours turns of its own sign.
                double score = (qy == Integer.MIN_VALUE ? WALL : qy)
                        + Math.abs(turn) * 0.8
                        - meander * turn * 2.0;
                // The current column itself is not penalised.
                if (visited.contains(key(qx, qz)) && (qx != cx || qz != cz)) {
                    score += 4.0; //avoid columns already walked
                }
                // Uses step < back while the checks above use step <= back. The extra turn cost
                // keeps the lead-in straight.
                if (step < back) {
                    score += (2.0) * Math.abs(turn);
                }
                if (score < best) {
                    best = score;
                    bestTurn = turn;
                }
            }

            // Only 60 percent of the chosen turn is applied. With turn 40, a half turn of 20
            // degrees becomes 12.
            angle += bestTurn * 0.6;
            double[] cs = cosSin(angle);
            px += cs[0];
            pz += cs[1];
        }

        // If the first recorded column is the lowest, the walk never went below its start.
        if (lowestIndex < 1) throw new SdfNoRoom("path: steepest: the walk does not go down");

        //4. keep a few columns past the lowest one
        int end = Math.min(path.size() - 1, lowestIndex + 3);

        //5. offset the line sideways by the wander noise
        List<int[]> wandering = new ArrayList<>();
        for (int i = 0; i <= end; i++) {
            // The direction at each column runs from two columns back to two ahead, clamped to
            // 0..end. A zero length leaves it zero, and then there is no offset.
            int[] a = path.get(Math.max(0, i - 2));
            int[] b = path.get(Math.min(end, i + 2));
            double fx = b[0] - a[0], fz = b[1] - a[1];
            double fl = Math.sqrt(fx * fx + fz * fz);
            if (fl > 0) {
                fx /= fl;
                fz /= fl;
            }
            // The offset ramps in from 0 at the first column to full strength at the fifth, so i=2
            // gets half.
            double amp = s.wander() * Math.min(1.0, i / 4.0);
            double off = RibbonNoise.noise1(wanderSeed, i * 0.09) * amp;
            // (-fz, fx) is perpendicular to the direction, so the offset moves the column
            // sideways.
            int qx = round(path.get(i)[0] - fz * off);
            int qz = round(path.get(i)[1] + fx * off);
            if (wandering.isEmpty() || (wandering.getLast()[0] != qx || wandering.getLast()[1] != qz)) {
                int qy = h.top(qx, qz);
                // A column without ground truncates the line there.
                if (qy == Integer.MIN_VALUE) break;
                // The fourth value flags lead-in columns, which are exempt from the rise cut.
                wandering.add(new int[]{qx, qz, qy, (i <= edgeIndex ? 1 : 0)});
            }
        }

        //cut the line where a column past the lead-in rises more than rise over
        //the lowest one before it, and end it at its lowest column
        List<int[]> kept = new ArrayList<>();
        int m = Integer.MAX_VALUE;
        int low = Integer.MAX_VALUE;
        int lowAt = 0;
        for (int[] p : wandering) {
            // m is the running minimum, so the rise is measured from the lowest column so far, not
            // the previous one. The first column is always kept.
            if (!kept.isEmpty() && p[3] == 0 && p[2] > m + s.rise()) break;
            m = Math.min(m, p[2]);
            kept.add(p);
            // Strict comparison keeps the first column at the lowest level as the end.
            if (m < low) {
                low = m;
                lowAt = kept.size() - 1;
            }
        }
        int n = lowAt + 1;
        if (n < 2) throw new SdfNoRoom("path: steepest: the line is too short");

        int[] xs = new int[n];
        int[] zs = new int[n];
        int[] ts = new int[n];
        for (int i = 0; i < n; i++) {
            xs[i] = kept.get(i)[0];
            zs[i] = kept.get(i)[1];
            ts[i] = kept.get(i)[2];
        }

        // The fall is measured from the first kept column to the lowest one.
        if (ts[0] - low < s.minDrop()) throw new SdfNoRoom("path: steepest: the fall is lower than min_drop");

        return new Route(xs, zs, ts);
    }


}
