/*
 * Checks blueprint signed-distance trees decoded from JSON through BNode.CODEC. Each test builds
 * nodes with node(), samples them with eval() into an SdfHit, and compares the distance d, the
 * role and other hit fields at chosen points. Re-encoding, culling to an Aabb, restricting to role
 * sets, refused input and the Affine helpers are covered as well. The helpers share no state: eval
 * without a hit uses a fresh SdfHit, while the terrain and project cases pass one built on a
 * ground context.
 */
package de.seltavel.wunderlib.math.sdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class BNodeTest {
    static final String SPHERE = "{\"type\":\"primitive\",\"kind\":\"sphere\",\"role\":1,\"params\":[5]}";

    static BNode node(String json) {
        return BNode.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(json)).getOrThrow();
    }

    /**
     * n.eval fills the hit that h.at(x, y, z) returns, and h itself is handed back so the caller
     * can read d, role and the other fields.
     */
    static SdfHit eval(BNode n, SdfHit h, double x, double y, double z) {
        n.eval(x, y, z, h.at(x, y, z));
        return h;
    }

    /**
     * A hit without a ground context, so terrain nodes have no ground to measure against here.
     */
    static SdfHit eval(BNode n, double x, double y, double z) {
        return eval(n, new SdfHit(), x, y, z);
    }

    @Test
    void decodedTreeEvaluatesAndSurvivesItsOwnEncoding() {
        // A sphere of radius 2 at the origin, plus a box with full sizes 2 (half-extent 1) moved
        // by the translation that ends the 12-number transform to x = 10.
        BNode n = node("{\"type\":\"group\",\"slots\":[{\"child\":" + SPHERE.replace("[5]", "[2]") + "},"
                + "{\"priority\":1,\"child\":{\"type\":\"transform\",\"transform\":[1,0,0,0,1,0,0,0,1,10,0,0],"
                + "\"child\":{\"type\":\"primitive\",\"kind\":\"box\",\"role\":2,\"params\":[2,2,2]}}}]}");
        assertEquals(-2, eval(n, 0, 0, 0).d, 1e-9);
        assertEquals(2, eval(n, 10, 0.5, 0).role);
        // At x = 5 the sphere is 5 - 2 = 3 away and the box is 5 - 1 = 4 away, so the union
        // answers the nearer, 3.
        assertEquals(3, eval(n, 5, 0, 0).d, 1e-9);
        // The box reaches 10 + 1 = 11 along x, and the bounds add no margin at 0.
        assertEquals(11, n.bounds(0).maxX(), 1e-9);
        BNode again = BNode.CODEC.parse(JsonOps.INSTANCE, BNode.CODEC.encodeStart(JsonOps.INSTANCE, n).getOrThrow()).getOrThrow();
        // Inside the box at y = 0.5 the nearest face is 1 - 0.5 away, so the decoded copy must
        // still give -0.5.
        assertEquals(-0.5, eval(again, 10, 0.5, 0).d, 1e-9);
        // Culling away the box keeps the sphere; restricting to an absent role leaves nothing.
        assertEquals(1, n.cull(new Aabb(-3, -3, -3, 3, 3, 3), 0).leafCount());
        // No leaf has role 9, so restriction returns null rather than an empty node.
        assertNull(n.restrict(Set.of(9)));
    }

    @Test
    void unknownTypesAndBadTransformsAreRefused() {
        var bad = BNode.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString("{\"type\":\"blob\"}"));
        assertTrue(bad.error().orElseThrow().message().contains("Unknown blueprint node type 'blob'"));
        var shortAffine = Affine.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString("[1,0,0,0,1,0,0,0,1,0,0]"));
        assertTrue(shortAffine.error().orElseThrow().message().contains("12 numbers, got 11"));
        BNode offset = node("{\"type\":\"offset\",\"amount\":1,\"child\":" + SPHERE + "}");
        // Rounding a tree that contains an offset node is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> offset.rounded(1));
    }

    @Test
    void smoothUnionDifferenceAndOffsetFollowTheirRules() {
        String unit = "{\"type\":\"primitive\",\"kind\":\"sphere\",\"role\":1,\"params\":[1]}";
        BNode blend = node("{\"type\":\"group\",\"k\":1,\"slots\":[{\"child\":" + unit + ",\"transform\":[1,0,0,0,1,0,0,0,1,-1,0,0]},"
                + "{\"child\":" + unit + ",\"transform\":[1,0,0,0,1,0,0,0,1,1,0,0]}]}");
        // Both unit spheres are at distance 0 at the origin; with k = 1 the blend lowers that hard
        // union of 0 to -0.25.
        assertEquals(-0.25, eval(blend, 0, 0, 0).d, 1e-9);
        BNode cut = node("{\"type\":\"difference\",\"base\":{\"type\":\"primitive\",\"kind\":\"box\",\"role\":1,\"params\":[4,4,4]},"
                + "\"subtract\":[{\"type\":\"primitive\",\"kind\":\"sphere\",\"role\":1,\"params\":[1.5]}]}");
        // The box has half-extent 2, so at the centre the subtracted sphere dominates: max(-2,
        // -(-1.5)) = 1.5.
        assertEquals(1.5, eval(cut, 0, 0, 0).d, 1e-9);
        // Near the corner the box face is 2 - 1.8 = 0.2 away, and the sphere is about 1.62
        // outside, so the box's -0.2 wins.
        assertEquals(-0.2, eval(cut, 1.8, 1.8, 1.8).d, 1e-9);
        // A negative k is a hard edge, and culling keeps a cut that lies within the margin.
        BNode hard = node("{\"type\":\"difference\",\"k\":-1,\"base\":{\"type\":\"primitive\",\"kind\":\"box\",\"role\":1,\"params\":[8,8,8]},"
                + "\"subtract\":[{\"type\":\"primitive\",\"kind\":\"sphere\",\"role\":1,\"params\":[1.5]}]}");
        // The cull region widened by margin 1 reaches x = 1, which overlaps the sphere reaching x
        // = 1.5, so the cut stays; at x = 2 the result is max(-2, -0.5) = -0.5, where dropping the
        // cut would give -2.
        assertEquals(-0.5, eval(hard.cull(new Aabb(2, -0.5, -0.5, 3, 0.5, 0.5), 1), 2, 0, 0).d, 1e-9);
        BNode shell = node("{\"type\":\"shell\",\"thickness\":1,\"child\":{\"type\":\"offset\",\"amount\":-1,\"child\":" + SPHERE + "}}");
        // Offset -1 shrinks the radius 5 sphere to 4, and the shell takes |d| - 1: at the origin
        // |-4| - 1 = 3, and at x = 3.5 |-0.5| - 1 = -0.5.
        assertEquals(3, eval(shell, 0, 0, 0).d, 1e-9);
        assertEquals(-0.5, eval(shell, 3.5, 0, 0).d, 1e-9);
    }

    @Test
    void noiseDisplacesWithinItsAmplitude() {
        BNode plain = node(SPHERE);
        String simplex = "{\"type\":\"displace\",\"amplitude\":2,\"noise\":{\"kind\":\"simplex\",\"scale\":4,\"seed\":42},\"child\":" + SPHERE + "}";
        BNode bumpy = node(simplex);
        BNode cells = node("{\"type\":\"displace\",\"amplitude\":1,\"noise\":{\"kind\":\"voronoi\",\"return\":\"cell\",\"scale\":4,\"seed\":7},\"child\":" + SPHERE + "}");
        boolean moved = false;
        // Samples 50 points along a line through the sphere; each displacement must stay within
        // the amplitude.
        for (int i = 0; i < 50; i++) {
            double x = i * 0.37, y = i * 0.21, z = -i * 0.13;
            double diff = eval(bumpy, x, y, z).d - eval(plain, x, y, z).d;
            assertTrue(Math.abs(diff) <= 2);
            // Requires at least one clear move, so a displacement that did nothing would fail.
            moved |= Math.abs(diff) > 0.1;
            assertTrue(Math.abs(eval(cells, x, y, z).d - eval(plain, x, y, z).d) <= 1);
        }
        assertTrue(moved);
        // The same seed gives the same field.
        assertEquals(eval(bumpy, 1, 2, 3).d, eval(node(simplex), 1, 2, 3).d);
    }

    @Test
    void layersAssignRingsByDepthAndLabelsStampTheHit() {
        BNode layers = node("{\"type\":\"layers\",\"depths\":[1,3],\"roles\":[10,11],\"core\":12,\"child\":" + SPHERE + "}");
        // With radius 5 the depth at x is 5 - |x|: 0.5 falls in the first ring (below 1), 2 in the
        // second (1 to 3), and 5 past both, into the core; x = 6 is outside and keeps the child's
        // role 1.
        assertEquals(10, eval(layers, 4.5, 0, 0).role);
        assertEquals(11, eval(layers, 3, 0, 0).role);
        assertEquals(12, eval(layers, 0, 0, 0).role);
        assertEquals(1, eval(layers, 6, 0, 0).role);
        // The child's own role is left only past the rings, and with a core nowhere.
        assertNull(layers.restrict(Set.of(1)));
        BNode open = node("{\"type\":\"layers\",\"depths\":[1,3],\"roles\":[10,11],\"child\":" + SPHERE + "}");
        // At x = 3 the depth 2 lies in a ring, so role 1 is absent there; at x = 1 the depth 4
        // lies past the rings, where role 1 remains.
        assertTrue(eval(open.restrict(Set.of(1)), 3, 0, 0).d > 0);
        assertTrue(eval(open.restrict(Set.of(1)), 1, 0, 0).d < 0);
        // Without a measure every inside voxel has depth 0: the first ring takes the whole child,
        // and the later rings, the fills and the core nothing, unless there are no rings.
        String fill = ",\"fills\":[{\"type\":\"primitive\",\"kind\":\"sphere\",\"role\":13,\"params\":[2]}],\"child\":" + SPHERE + "}";
        BNode flat = node("{\"type\":\"layers\",\"no_measure\":true,\"depths\":[1,3],\"roles\":[10,11],\"core\":12" + fill);
        for (double x : new double[] {0, 3, 4.5, 6}) {
            // For each sample, being inside the role 10 part must match the role answered by the
            // full node.
            assertEquals(eval(flat, x, 0, 0).role == 10, eval(flat.restrict(Set.of(10)), x, 0, 0).d < 0);
        }
        assertTrue(eval(flat.restrict(Set.of(11, 12, 13)), 0, 0, 0).d > 0);
        BNode bare = node("{\"type\":\"layers\",\"no_measure\":true,\"depths\":[],\"roles\":[],\"core\":12" + fill);
        // With no rings the core takes the whole inside of the child, including x = 4.5.
        assertTrue(eval(bare.restrict(Set.of(12)), 4.5, 0, 0).d < 0);
        BNode label = node("{\"type\":\"label\",\"room_id\":7,\"floor_y\":-3,\"child\":" + SPHERE + "}");
        SdfHit h = eval(label, 0, 1, 0);
        assertEquals(7, h.roomId);
        // The room height is the point's y above floor_y: 1 - (-3) = 4.
        assertEquals(4, h.roomHeight, 1e-9);
        // A point outside the sphere gets no label, which shows as room id -1.
        assertEquals(-1, eval(label, 0, 9, 0).roomId);
    }

    @Test
    void pathsStreamsTerrainAndProjectionsAnswerWithTheirRoles() {
        BNode path = node("{\"type\":\"path\",\"role\":3,\"segments\":[0,0,0,1, 10,0,0,1, 0,1]}");
        SdfHit p = eval(path, 5, 0, 0);
        assertEquals(-1, p.d, 1e-9);
        // The point lies halfway along the path, so pathT is 0.5 and the hit is 1 deep.
        assertEquals(0.5, p.pathT, 1e-9);
        assertEquals(0, p.axis);
        String piece = "0,0,10,0, 2,2, 1.5,1.5, 64,4, 0,1, ";
        String stream = "{\"type\":\"stream\",\"water\":1,\"bed\":2,\"air\":3,\"bank\":4,\"bed_thickness\":1,\"bank_width\":2,\"pieces\":[" + piece;
        BNode open = node(stream + "0, 0,0,0,0, 0,0,0,0]}");
        assertEquals(1, eval(open, 5, 63.5, 0).role);
        assertEquals(3, eval(open, 5, 65, 0).role);
        assertEquals(2, eval(open, 5, 62.2, 0).role);
        assertEquals(4, eval(open, 5, 64.5, 4).role);
        assertEquals(new BStream.Near(5, 64, 65), ((BStream) open).nearest(5, 7, 10));
        // An end plane at x = 5 closes the tread: past it the stream is 2 away.
        BNode closed = node(stream + "2, 0,0,0,0, 5,0,1,0]}");
        // Past the end plane the distance is measured to that plane: 7 - 5 = 2.
        assertEquals(2, eval(closed, 7, 63.5, 0).d, 1e-9);
        BNode terrain = node("{\"type\":\"terrain\",\"role\":5,\"offset\":1}");
        SdfHit g = new SdfHit(SdfContext.withGround(8, (x, z) -> 64));
        // With ground at 64 and offset 1 the surface is at 65, so y = 60 is 5 below it.
        assertEquals(-5, eval(terrain, g, 0, 60, 0).d, 1e-9);
        // Without a ground context the terrain node answers at least SdfHit.FAR.
        assertTrue(eval(terrain, 0, 60, 0).d >= SdfHit.FAR);
        BNode project = node("{\"type\":\"project\",\"depth\":2,\"child\":" + SPHERE + "}");
        SdfHit q = eval(project, new SdfHit(SdfContext.withGround(8, (x, z) -> 3)), 0, 2, 0);
        assertTrue(q.d < 0);
        assertEquals(-1.5, q.ly, 1e-9);
    }

    @Test
    void roofsRibbonsAndColumnsKeepTheirParts() {
        BNode roof = node("{\"type\":\"roof\",\"style\":\"gable\",\"width\":8,\"height\":4,\"depth\":6,\"role\":7,\"body_role\":8}");
        assertEquals(8, eval(roof, 0, 0.5, 0).role);
        SdfHit shell = eval(roof, 0.5, 4.5, 0);
        assertEquals(7, shell.role);
        assertEquals(5, shell.slopeDir);
        // The gable style is written back under the name "saddle".
        assertTrue(BNode.CODEC.encodeStart(JsonOps.INSTANCE, roof).getOrThrow().toString().contains("\"saddle\""));
        // Runs of one slot merge, and the open band between them stays open.
        BRibbon ribbon = new BRibbon.Builder(0, 0, 2, 1).column(0, 0, 66, 60, new int[]{0, 0, -1, 1}, new int[]{1, 1, 1, 3}, 0.5).build(new int[]{4, 5});
        assertEquals(List.of(66, 60, 4, 4, -1, 5, 5, 5), Arrays.stream(ribbon.rows(0, 0)).boxed().toList());
        assertEquals(-0.5, eval(ribbon, 0, 61, 0).d, 1e-9);
        assertEquals(5, eval(ribbon, 0, 64.5, 0).role);
        assertEquals(0.5, eval(ribbon, 0, 64.5, 0).pathT, 1e-9);
        BNode column = node("{\"type\":\"column\",\"top\":2,\"child\":" + SPHERE + "}");
        assertTrue(eval(column, 4, 10, 0).d < 0);
        // The same point is outside the plain sphere, so the column is what puts it inside.
        assertTrue(eval(node(SPHERE), 4, 10, 0).d > 0);
    }

    @Test
    void twistTurnsTheChildAboutY() {
        String bar = "{\"type\":\"primitive\",\"kind\":\"box\",\"role\":1,\"params\":[4,2,1]}";
        BNode twist = node("{\"type\":\"warp\",\"kind\":\"twist\",\"rate\":" + Math.PI + ",\"child\":" + bar + "}");
        assertTrue(eval(node(bar), 0, 0.5, 1.5).d > 0);
        // A rate of π turns the bar by π/2 at y = 0.5, so z = 1.5 maps onto x, which lies within
        // the half-extent of 2, where the untwisted bar's half-depth of 0.5 leaves it outside.
        assertTrue(eval(twist, 0, 0.5, 1.5).d < 0);
        // Twisting can swing any point of the bar's x–z footprint onto x, so the bound is the
        // footprint's half-diagonal, sqrt(2² + 0.5²).
        assertEquals(Math.sqrt(4.25), twist.bounds(0).maxX(), 1e-9);
    }

    @Test
    void affineTurnsExactlyAndInverts() {
        Affine turn = Affine.rotation(0, 90, 0);
        // The expected value is checked with a tolerance of 0, so a 90-degree turn must produce no
        // rounding residue.
        assertEquals(0, turn.applyX(1, 0, 0), 0);
        assertEquals(-1, turn.applyZ(1, 0, 0), 0);
        Affine a = turn.then(Affine.translation(3, 4, 5)).then(Affine.scale(2, 2, 2));
        // A transform followed by its own inverse must map every point back to itself.
        Affine back = a.then(a.inverse());
        assertEquals(7, back.applyX(7, -2, 1), 1e-12);
        assertEquals(2, a.transformDirection(5));
        // A zero scale on y cannot be inverted and is refused.
        assertThrows(IllegalArgumentException.class, () -> Affine.scale(1, 0, 1).inverse());
    }
}
