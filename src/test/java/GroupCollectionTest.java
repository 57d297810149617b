/*
 * Checks how GroupCollection turns bright pixels into spatial groups. It covers intensity and size
 * cut-offs across 8-bit, 16-bit and RGB files, keeping different hues and different files apart,
 * and merging groups across slices. It also checks the saved text and HTML tables. Groups are
 * compared through TestStacks.describe as sorted "file pixels first-last hue" strings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GroupCollectionTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pixelsUnderMinIntensityAndGroupsUnderMinPixelsAreLeftOut() throws Exception {
        StackMeasurePreferences prefs = new StackMeasurePreferences();
        // Both limits are inclusive in the expected result: the 128 block and the 2 × 5 block of
        // exactly 10 pixels are kept. The 127 and 32767 blocks fall under the cut-off, and the 3 ×
        // 3 block of 9 pixels falls under the minimum size.
        prefs.setMinIntensity(50);
        prefs.setMinPixels(10);
        // At 50 %, the cut-off is 128 for 8 bits, 32768 for 16 bits and HSB brightness 50 for RGB.
        ImagePlus grey8 = TestStacks.stack(8);
        TestStacks.block(grey8, 0, 0, 5, 5, 1, 1, 128);
        TestStacks.block(grey8, 10, 0, 4, 4, 1, 1, 127);
        TestStacks.block(grey8, 20, 0, 3, 3, 1, 1, 255);
        TestStacks.block(grey8, 20, 10, 2, 5, 1, 1, 255);
        ImagePlus grey16 = TestStacks.stack(16);
        TestStacks.block(grey16, 0, 0, 5, 5, 1, 1, 32768);
        TestStacks.block(grey16, 10, 0, 4, 4, 1, 1, 32767);
        ImagePlus rgb = TestStacks.stack(24);
        // 0x80 is 128 of 255, a brightness of 50.2 %, which is kept; 0x7f is 127 of 255, 49.8 %,
        // which is dropped.
        TestStacks.block(rgb, 0, 0, 5, 5, 1, 1, 0x800000);
        TestStacks.block(rgb, 10, 0, 4, 4, 1, 1, 0x7f0000);

        GroupCollection collection = TestStacks.search(prefs, TestStacks.list(grey8, grey16, rgb));

        assertEquals("[stack0.tif 10 1-1 0, stack0.tif 25 1-1 0, stack1.tif 25 1-1 120, stack2.tif 25 1-1 0]",
                TestStacks.describe(collection.getSpatialGroups()));
    }

    @Test
    public void differentHuesAndDifferentFilesStayInSeparateGroups() throws Exception {
        ImagePlus rgb = TestStacks.stack(24);
        // The red block and the orange block touch at columns 4 and 5 but have hues 0 and 30, so
        // they stay two groups. The two identical greyscale blocks stay apart because they are in
        // different files, which carry hues 0 and 120.
        TestStacks.block(rgb, 0, 0, 5, 5, 1, 1, 0xff0000);
        TestStacks.block(rgb, 5, 0, 5, 5, 1, 1, 0xff8000);
        ImagePlus first = TestStacks.stack(8);
        TestStacks.block(first, 0, 0, 5, 5, 1, 1, 255);
        ImagePlus second = TestStacks.stack(8);
        TestStacks.block(second, 0, 0, 5, 5, 1, 1, 255);

        GroupCollection collection = TestStacks.search(new StackMeasurePreferences(), TestStacks.list(rgb, first, second));

        assertEquals("[stack0.tif 25 1-1 0, stack0.tif 25 1-1 30, stack1.tif 25 1-1 0, stack2.tif 25 1-1 120]",
                TestStacks.describe(collection.getSpatialGroups()));
    }

    @Test
    public void mergeJoinsGroupsOnlyWhereTheNextSliceOverlaps() {
        // A ends at (5, 5) on slice 2, and B's row on slice 3 covers column 5, so the 2 pixels of
        // A and the 17 of B join to 19 pixels over slices 1–3.
        assertEquals("[stack0.tif 19 1-3 0]", groupsAfterMerge(5, 5, 2, 0));
        // A at row 15 never meets B's row 5 on slice 3, so the two groups stay as they were.
        assertEquals("[stack0.tif 17 2-3 0, stack0.tif 2 1-2 0]", groupsAfterMerge(5, 15, 2, 0));
        // The merged hue is the mean over all 19 pixels: 17 at hue 8 and 2 at hue 0.
        assertEquals("[stack0.tif 19 1-3 7]", groupsAfterMerge(5, 5, 2, 35));
        // A, on slice 1 only, ends just before B starts and touches it in column 20.
        assertEquals("[stack0.tif 18 1-3 0]", groupsAfterMerge(20, 5, 1, 0));
    }

    /**
     * Group B, added first, runs along row 5 of slice 3 from column 20 to 5 and holds column 20
     * on slice 2, in red with the given green. Group A, in red, holds column aX of slices 1 to
     * aLast at row aY.
     */
    private String groupsAfterMerge(int aX, int aY, int aLast, int bGreen) {
        StackMeasurePreferences prefs = new StackMeasurePreferences();
        // With a minimum of one pixel, groups as small as A's two pixels appear in the expected
        // results.
        prefs.setMinPixels(1);
        FileList list = TestStacks.list(TestStacks.stack(24));
        StackMeasureFile file = list.getFiles()[0];
        GroupCollection collection = new GroupCollection(prefs, list);
        byte red = (byte) 255, green = (byte) bGreen;
        // Pixels go straight to addPixel as file, red, green, blue, slice, x, y, so the test
        // decides exactly which pixels exist and in what order they arrive, without a search.
        collection.addPixel(new Pixel(file, red, green, (byte) 0, 2, 20, 5));
        for (int x = 20; x >= 5; x--) collection.addPixel(new Pixel(file, red, green, (byte) 0, 3, x, 5));
        for (int s = 1; s <= aLast; s++) {
            collection.addPixel(new Pixel(file, red, (byte) 0, (byte) 0, s, aX, aY));
        }
        // Merging runs here with no progress listeners.
        collection.mergeSpatialGroups(new StackMeasureProcessorListener[0]);
        return TestStacks.describe(collection.getSpatialGroups());
    }

    @Test
    public void savedSpatialTablesListEveryGroup() throws Exception {
        ImagePlus grey8 = TestStacks.stack(8);
        TestStacks.block(grey8, 0, 0, 5, 5, 1, 2, 255);
        GroupCollection collection = TestStacks.search(new StackMeasurePreferences(), TestStacks.list(grey8));
        File text = folder.newFile("groups.txt");
        File html = folder.newFile("groups.html");

        collection.saveSpatialTextTable(text);
        collection.saveSpatialHTMLTable(html);

        // The volume is taken from the group itself, so only the table layout and the other fields
        // are checked against fixed values.
        String volume = String.valueOf(collection.getSpatialGroups()[0].getVolume());
        // A 5 × 5 block on slices 1 and 2 gives 50 pixels. Every field, the last one included, is
        // followed by a tab.
        assertEquals("Colour\tPixel Count\tVolume\tStart Slice\tEnd Slice\tHue\t\n"
                + "stack0.tif\t50\t" + volume + "\t1\t2\t0\t\n", read(text));
        String page = read(html);
        assertTrue(page.contains("<th>Pixel Count</th>"));
        assertTrue(page.contains("<td style=\"background:#ff0000\"><pre>stack0.tif</pre></td>\n<td>50</td>\n<td>"
                + volume + "</td>\n<td>1</td>\n<td>2</td>\n<td>0</td>"));
    }

    /**
     * Reads the whole file as UTF-8; DistanceMeasureSetTest uses it as well.
     */
    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
