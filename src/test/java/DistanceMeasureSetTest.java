/*
 * Runs DistanceMeasureSet over groups found in a small greyscale stack. It checks how the table
 * model fills in while the calculation runs, how re-running it with other grouping and measuring
 * options changes the results, how invalid options are refused, and what the saved text and HTML
 * tables hold. Each test waits for the calculation to finish before it reads the model.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ij.ImagePlus;

import java.awt.Color;
import java.io.File;

import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DistanceMeasureSetTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Two 5 by 5 blocks of one greyscale file: columns 0-4 on slice 1 and columns 10-14 on slice
     * 3. With 0.5 µm between pixels and 2 µm between slices, the closest pixels lie 6 columns and
     * 2 slices apart (5 µm), and the centres 10 columns and 2 slices apart (6.403 µm).
     */
    private GroupCollection twoBlocks() throws Exception {
        StackMeasurePreferences prefs = new StackMeasurePreferences();
        prefs.setPixelDistance(0.5);
        prefs.setStackDistance(2);
        ImagePlus grey8 = TestStacks.stack(8);
        TestStacks.block(grey8, 0, 0, 5, 5, 1, 1, 255);
        TestStacks.block(grey8, 10, 0, 5, 5, 3, 3, 255);
        return TestStacks.search(prefs, TestStacks.list(grey8));
    }

    /**
     * Polls every 10 ms with no limit, so a calculation that never ends hangs the calling test
     * unless the test sets its own timeout.
     */
    private static void waitFor(DistanceMeasureSet set) throws InterruptedException {
        while (set.isCalculating()) Thread.sleep(10);
    }

    /**
     * Any cell read here must hold a DistanceMeasure; a Color or empty cell fails the cast or the
     * distance() call.
     */
    private static double distance(TableModel model, int row, int col) {
        return ((DistanceMeasure) model.getValueAt(row, col)).distance();
    }

    @Test
    public void spatialGroupsMeasureFromTheClosestPixelsOrTheCentres() throws Exception {
        DistanceMeasureSet set = new DistanceMeasureSet(twoBlocks(), DistanceMeasureSet.GROUP_BY_SPATIAL,
                DistanceMeasureSet.MEASURE_BY_PIXEL);
        TableModel model = set.getTableModel();
        // The worker pauses before its first measure, so this listener is in place for every change.
        final int[] changes = new int[2];
        model.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                // Index 0 counts events delivered on the Swing event thread and index 1 counts all
                // others, so the assertions below can require every model change to arrive on the
                // event thread.
                changes[SwingUtilities.isEventDispatchThread() ? 0 : 1]++;
            }
        });
        waitFor(set);
        // The empty task runs only after everything already queued on the event thread, so any
        // model changes the worker posted there have been delivered before the counts are checked.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
        assertTrue("changes on the event thread", changes[0] > 0);
        assertEquals("changes off the event thread", 0, changes[1]);
        // One header row plus one row per group. Row 0 holds the group colours, here red. Only the
        // upper triangle holds distances, with 0 on the diagonal, so cell (2, 1) stays empty.
        assertEquals(3, model.getRowCount());
        assertEquals(Color.RED, model.getValueAt(0, 1));
        assertEquals(5, distance(model, 1, 2), 1e-9);
        assertEquals(0, distance(model, 1, 1), 0);
        assertEquals(0, distance(model, 2, 2), 0);
        assertNull(model.getValueAt(2, 1));

        // The same two groups are now measured between centres: 10 columns × 0.5 = 5 µm and 2
        // slices × 2 = 4 µm, giving √41.
        set.ChangeMeasureOptions(DistanceMeasureSet.GROUP_BY_SPATIAL, DistanceMeasureSet.MEASURE_FROM_CENTRE);
        waitFor(set);
        assertEquals(Math.sqrt(41), distance(model, 1, 2), 1e-9);
    }

    /**
     * The timeout bounds waitFor, which would otherwise hang if changing the options blocked while
     * the calculation was already finishing.
     */
    @Test(timeout = 10000)
    public void changingOptionsAsTheCalculationEndsReturns() throws Exception {
        // With no groups, run() ends without ever looking at the stop flag.
        GroupCollection empty = new GroupCollection(new StackMeasurePreferences(), TestStacks.list(TestStacks.stack(8)));
        DistanceMeasureSet set = new DistanceMeasureSet(empty, DistanceMeasureSet.GROUP_BY_SPATIAL,
                DistanceMeasureSet.MEASURE_BY_PIXEL);
        set.ChangeMeasureOptions(DistanceMeasureSet.GROUP_BY_COLOUR, DistanceMeasureSet.MEASURE_BY_PIXEL);
        waitFor(set);
        // With no groups, only the header row remains.
        assertEquals(1, set.getTableModel().getRowCount());
    }

    @Test
    public void colourGroupingPutsTheGroupsOfOneGreyscaleFileTogether() throws Exception {
        DistanceMeasureSet set = new DistanceMeasureSet(twoBlocks(), DistanceMeasureSet.GROUP_BY_COLOUR,
                DistanceMeasureSet.MEASURE_BY_PIXEL);
        waitFor(set);
        // Both blocks come from one greyscale file, so colour grouping makes a single group: the
        // header plus one row, whose distance to itself is 0.
        assertEquals(2, set.getTableModel().getRowCount());
        assertEquals(0, distance(set.getTableModel(), 1, 1), 0);
    }

    @Test
    public void optionsOutsideTheConstantsAreRefused() throws Exception {
        GroupCollection collection = twoBlocks();
        // Each pair has one valid constant and one value outside the constants: groupBy 0, then
        // measureFrom 5. Each must be refused in the constructor.
        int[][] options = {{0, DistanceMeasureSet.MEASURE_BY_PIXEL}, {DistanceMeasureSet.GROUP_BY_COLOUR, 5}};
        for (int[] o : options) {
            try {
                new DistanceMeasureSet(collection, o[0], o[1]);
                fail("accepted groupBy " + o[0] + ", measureFrom " + o[1]);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void savedDistanceTablesHoldTheOptionsAndDistances() throws Exception {
        DistanceMeasureSet set = new DistanceMeasureSet(twoBlocks(), DistanceMeasureSet.GROUP_BY_SPATIAL,
                DistanceMeasureSet.MEASURE_BY_PIXEL);
        waitFor(set);
        File text = folder.newFile("distances.txt");
        File html = folder.newFile("distances.html");
        set.saveTextTable(text);
        set.saveHTMLTable(html);
        // The two comment lines record the options, and the next line holds the column labels. The
        // empty field before the final 0 is the blank lower half of the table.
        assertEquals("#merged=0\n#measure=pixel\n\tstack0.tif:0\tstack0.tif:0\n"
                + "stack0.tif:0\t0\t5\nstack0.tif:0\t\t0\n", GroupCollectionTest.read(text));
        String page = GroupCollectionTest.read(html);
        assertTrue(page.contains("<h2>All Spatial Groups are shown separately</h2>\n<h2>Measures are the closest 2 pixels</h2>"));
        // The colour column is a red cell padded with five non-breaking spaces, followed by the 0
        // and 5 µm distances.
        assertTrue(page.contains("<td style=\"background:#ff0000\"><pre>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</pre></td>\n"
                + "<td>0&micro;m</td>\n<td>5&micro;m</td>"));

        set.ChangeMeasureOptions(DistanceMeasureSet.GROUP_BY_COLOUR, DistanceMeasureSet.MEASURE_FROM_CENTRE);
        waitFor(set);
        set.saveTextTable(text);
        // Merged by colour, there is one group, so the table shrinks to a single label and a 0
        // distance.
        assertEquals("#merged=1\n#measure=centre\n\tstack0.tif:0\nstack0.tif:0\t0\n", GroupCollectionTest.read(text));
    }
}
