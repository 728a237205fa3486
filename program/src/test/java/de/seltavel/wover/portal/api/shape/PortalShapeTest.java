/*
 * Checks PortalShape on three fronts: parsing cell rows, refusing shapes that cannot hold a
 * portal, and expanding a shape into its placed variants. Rows are written top first; the digits,
 * K and X are the cells, spaces are skipped and a lower-case x is read as X. variants() turns one
 * drawn shape into every distinct placement for an orientation, and find() picks the variants that
 * fit a detected interior.
 */
package de.seltavel.wover.portal.api.shape;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.util.List;

import net.minecraft.core.Direction;

import org.junit.jupiter.api.Test;

class PortalShapeTest {
    static String error(String... rows) {
        return PortalShape.parse(rows).error().orElseThrow().message();
    }

    @Test
    void parsesCellsAndWritesThemBack() {
        // Row "1 0 0 1" loses its spaces and "x111" is normalised to "X111". cell(1, 0) is the K
        // because cell takes a column and a row counted from the top as drawn.
        PortalShape shape = PortalShape.parse("1K11", "1 0 0 1", "1001", "x111").getOrThrow();
        assertEquals(4, shape.width());
        assertEquals(4, shape.height());
        assertEquals(PortalCell.KEYSTONE, shape.cell(1, 0));
        assertEquals(PortalCell.IGNORED, shape.cell(0, 3));
        assertEquals(List.of("1K11", "1001", "1001", "X111"), shape.rows());
        assertTrue(shape.hasKeystone());
        // number rows read like digit rows
        PortalShape numbers = PortalShape.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString("[[1,1,1],[1,0,1],\"111\"]")).getOrThrow();
        assertEquals(List.of("111", "101", "111"), numbers.rows());
    }

    @Test
    void refusesShapesThatDoNotHoldAPortal() {
        // Row and column in the message count from 0, so the 'a' in the middle row is at row 1,
        // column 1.
        assertTrue(error("111", "1a1", "111").startsWith("Unknown cell 'a' in row 1, column 1"));
        assertTrue(error("111", "10", "111").startsWith("Row 1 of the shape has 2 cells"));
        assertEquals("The shape has no interior (0) cell", error("111", "111"));
        // The 0 lies in the top row, so nothing closes it on that side.
        assertTrue(error("101", "111").contains("is at the edge of the shape and would leak"));
        assertTrue(error("111", "10X", "111").contains("touches an X cell"));
        // The two 0 cells are split by a 1, so a fill from one reaches only 1 of the 2.
        assertTrue(error("11111", "10101", "11111").startsWith("The interior (0) cells are not connected: 1 of 2"));
        // A 2 in a number row is not a cell value, and the row is refused.
        assertTrue(PortalShape.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString("[[1,2,1]]")).error().isPresent());
    }

    @Test
    void variantsStandOnBothUprightAxesAndLieInEveryTurn() {
        // This L has X cells in the bottom right corner, so mirroring it gives a different shape.
        PortalShape l = PortalShape.parse("11111", "10001", "10111", "111XX").getOrThrow();
        PortalVariants upright = l.variants(PortalOrientation.VERTICAL);
        // as drawn and mirrored, on X and on Z
        assertEquals(4, upright.all().size());
        PortalVariant x = upright.all().getFirst();
        assertEquals(Direction.Axis.X, x.axis());
        // the last row drawn is the bottom
        assertEquals(PortalCell.IGNORED, x.cell(4, 0));
        assertEquals(1, upright.find(Direction.Axis.X, x.interior()).size());
        // the flat L has eight distinct turns and mirrors; a square frame only one
        assertEquals(8, l.variants(PortalOrientation.HORIZONTAL).all().size());
        assertEquals(1, PortalShape.parse("111", "101", "111").getOrThrow().variants(PortalOrientation.HORIZONTAL).all().size());
    }
}
