/*
 * Static table of rect lists. createGrid turns its group and layout positions into Cells, and
 * getCellBounds maps a Cell back to the same rects, so both must keep one rule: pack 10 for group
 * 0 and pack g - 1 for group g.
 */
package com.valrivex.loveframes.pattern;

import com.valrivex.loveframes.model.Cell;

import java.util.ArrayList;

/**
 * The collage layouts. Group 0 is the magazine group (pack 10); group n is the n-pic group (pack
 * n - 1). Each cell is a rect {left, top, width, height} in fractions of the square canvas.
 */
public class PatternTable {
    /**
     * A third, so three columns of width T end exactly at 1.
     */
    private static final float T = 1f / 3;
    private static final float[][][][] GROUPS = {
            {{{0.1f, 0.25f, 0.8f, 0.65f}}, {{0.3f, 0.1f, 0.6f, 0.6f}}},
            {{{0.05f, 0.05f, 0.9f, 0.9f}}, {{0.15f, 0.15f, 0.7f, 0.7f}}},
            {{{0, 0, 0.5f, 1}, {0.5f, 0, 0.5f, 1}}, {{0, 0, 1, 0.5f}, {0, 0.5f, 1, 0.5f}}},
            {{{0, 0, 0.5f, 1}, {0.5f, 0, 0.5f, 0.5f}, {0.5f, 0.5f, 0.5f, 0.5f}},
                    {{0, 0, T, 1}, {T, 0, T, 1}, {2 * T, 0, T, 1}}},
    };

    /** The number of layouts in each group. */
    public static final int[] cellCounts = new int[GROUPS.length];

    static {
        for (int g = 0; g < GROUPS.length; g++) {
            cellCounts[g] = GROUPS[g].length;
        }
    }

    /** Every layout as a Cell, one list per group. */
    public static ArrayList<ArrayList<Cell>> createGrid() {
        ArrayList<ArrayList<Cell>> grid = new ArrayList<>();
        for (int g = 0; g < GROUPS.length; g++) {
            ArrayList<Cell> group = new ArrayList<>();
            for (int i = 0; i < cellCounts[g]; i++) {
                group.add(new Cell(g == 0 ? 10 : g - 1, i));
            }
            grid.add(group);
        }
        return grid;
    }

    /** The cell rects of a layout. */
    public static float[][] getCellBounds(Cell cell) {
        // Example: Cell(2, 1) reads GROUPS[3][1], three columns of one third each. The mapping
        // stays one-to-one only while no group number reaches 11, whose pack would also be 10.
        return GROUPS[cell.pack == 10 ? 0 : cell.pack + 1][cell.index];
    }
}
