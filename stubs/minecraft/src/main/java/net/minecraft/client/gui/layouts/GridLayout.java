// Stand-in for Minecraft (not served from Maven Central): elements in rows and columns. Each column is as wide as its widest
// element and each row as high as its highest, with the given spacing between them; an element sits in its cell by the grid's
// default cell setting.
package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;

/**
 * Minecraft's grid copies the default cell setting into each cell when the cell is added. This
 * stub instead reads the one shared setting each time it arranges, so changing the alignment after
 * adding moves every element. Its cells also have no span or padding.
 */
public class GridLayout implements Layout {
    private final List<Cell> cells = new ArrayList<>();
    private final LayoutSettings defaultCellSetting = new LayoutSettings();
    private int x;
    private int y;
    private int width;
    private int height;
    private int rowSpacing;
    private int columnSpacing;

    private record Cell(LayoutElement element, int row, int column) {
    }

    public GridLayout rowSpacing(int spacing) {
        this.rowSpacing = spacing;
        return this;
    }

    public GridLayout columnSpacing(int spacing) {
        this.columnSpacing = spacing;
        return this;
    }

    public LayoutSettings defaultCellSetting() {
        return defaultCellSetting;
    }

    public <T extends LayoutElement> T addChild(T element, int row, int column) {
        cells.add(new Cell(element, row, column));
        return element;
    }

    /** Adds elements cell after cell, {@code columns} to a row. */
    public RowHelper createRowHelper(int columns) {
        return new RowHelper(columns);
    }

    @Override
    public void arrangeElements() {
        int rows = 0;
        int columns = 0;
        for (Cell cell : cells) {
            if (cell.element() instanceof Layout layout) layout.arrangeElements();
            rows = Math.max(rows, cell.row() + 1);
            columns = Math.max(columns, cell.column() + 1);
        }
        int[] columnWidths = new int[columns];
        int[] rowHeights = new int[rows];
        for (Cell cell : cells) {
            columnWidths[cell.column()] = Math.max(columnWidths[cell.column()], cell.element().getWidth());
            rowHeights[cell.row()] = Math.max(rowHeights[cell.row()], cell.element().getHeight());
        }
        int[] columnX = new int[columns];
        int[] rowY = new int[rows];
        for (int c = 1; c < columns; c++) columnX[c] = columnX[c - 1] + columnWidths[c - 1] + columnSpacing;
        for (int r = 1; r < rows; r++) rowY[r] = rowY[r - 1] + rowHeights[r - 1] + rowSpacing;
        width = columns == 0 ? 0 : columnX[columns - 1] + columnWidths[columns - 1];
        height = rows == 0 ? 0 : rowY[rows - 1] + rowHeights[rows - 1];
        for (Cell cell : cells) {
            LayoutElement e = cell.element();
            e.setX(x + columnX[cell.column()] + Math.round((columnWidths[cell.column()] - e.getWidth()) * defaultCellSetting.xAlignment));
            e.setY(y + rowY[cell.row()] + Math.round((rowHeights[cell.row()] - e.getHeight()) * defaultCellSetting.yAlignment));
        }
    }

    @Override
    public void visitWidgets(Consumer<AbstractWidget> visitor) {
        for (Cell cell : cells) cell.element().visitWidgets(visitor);
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    /** Moving the grid moves its elements with it. */
    @Override
    public void setX(int x) {
        for (Cell cell : cells) cell.element().setX(cell.element().getX() + x - this.x);
        this.x = x;
    }

    @Override
    public void setY(int y) {
        for (Cell cell : cells) cell.element().setY(cell.element().getY() + y - this.y);
        this.y = y;
    }

    public final class RowHelper {
        private final int columns;
        private int index;

        RowHelper(int columns) {
            this.columns = columns;
        }

        public <T extends LayoutElement> T addChild(T element) {
            T added = GridLayout.this.addChild(element, index / columns, index % columns);
            index++;
            return added;
        }
    }
}
