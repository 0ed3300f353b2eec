/*
 * Checks that the layout table from PatternTable is consistent with itself and with the app's
 * assets. createGrid returns groups of Cell layouts, and getCellBounds gives each layout's photo
 * rectangles as fractions of the canvas. The tests check each group's size and pack numbering,
 * that every rectangle lies inside the unit canvas without overlapping another, and that every
 * mask, holder and layout image named from a cell can be opened.
 */
package com.valrivex.loveframes.pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;

import com.valrivex.loveframes.model.Cell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PatternTableTest {
    /**
     * Slack for float rounding when bounds meet edge to edge or reach 1.
     */
    private static final float EPS = 1e-4f;

    @Test
    public void groupZeroIsTheMagazineAndGroupNHoldsNPhotoLayouts() {
        ArrayList<ArrayList<Cell>> grid = PatternTable.createGrid();
        // One group per entry of cellCounts, holding that many layouts.
        assertEquals(PatternTable.cellCounts.length, grid.size());
        for (int g = 0; g < grid.size(); g++) {
            assertEquals(PatternTable.cellCounts[g], grid.get(g).size());
            for (Cell cell : grid.get(g)) {
                // Group 0 uses pack 10 with one rectangle per layout; group g uses pack g - 1 with
                // g rectangles, so group 3 has pack 2 and three photos.
                assertEquals(g == 0 ? 10 : g - 1, cell.pack);
                assertEquals(Math.max(1, g), PatternTable.getCellBounds(cell).length);
            }
        }
    }

    @Test
    public void cellsLieApartInsideTheCanvasAndEveryLayoutHasItsAssets() throws IOException {
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        for (ArrayList<Cell> group : PatternTable.createGrid()) {
            for (Cell cell : group) {
                float[][] cells = PatternTable.getCellBounds(cell);
                for (int i = 0; i < cells.length; i++) {
                    float[] a = cells[i];
                    // Each rectangle is {x, y, width, height}, with a non-negative origin and
                    // positive size.
                    assertTrue(a[0] >= 0 && a[1] >= 0 && a[2] > 0 && a[3] > 0);
                    assertTrue(a[0] + a[2] <= 1 + EPS && a[1] + a[3] <= 1 + EPS);
                    for (int j = 0; j < i; j++) {
                        float[] b = cells[j];
                        // The overlap width and height of two rectangles; they may share an edge
                        // but must not overlap on both axes.
                        float w = Math.min(a[0] + a[2], b[0] + b[2]) - Math.max(a[0], b[0]);
                        float h = Math.min(a[1] + a[3], b[1] + b[3]) - Math.max(a[1], b[1]);
                        assertTrue(w <= EPS || h <= EPS);
                    }
                    // Masks are named by pack, layout and photo index, and holders use the same
                    // names except that pack 10 reads as 0; open throws IOException when a file is
                    // absent, which fails the test.
                    assets.open("images/mask/" + cell.pack + "_" + cell.index + "_" + i + ".png").close();
                    assets.open("images/grid_holder/" + (cell.pack == 10 ? 0 : cell.pack) + "_" + cell.index + "_" + i + ".png").close();
                }
                // The layout's own images must exist too; opening and closing each is enough to
                // check this.
                assets.open(cell.getPath()).close();
                assets.open(cell.getAssetPath()).close();
            }
        }
    }
}
