/*
 * Searches an 8-bit, a 16-bit and an RGB stack, each holding one bright block, and expects one
 * group per stack. The groups are 10 × 10 × 3 = 300 pixels, 6 × 5 × 2 = 60 pixels and 4 × 4 × 3 =
 * 48 pixels, with hues 0 and 120 for the greyscale files and 240 for blue.
 */
import static org.junit.Assert.assertEquals;

import ij.ImagePlus;

import org.junit.Test;

public class SearchTest {

    @Test
    public void searchFindsTheBrightGroupsOfEachStack() throws Exception {
        ImagePlus grey8 = TestStacks.stack(8);
        TestStacks.block(grey8, 2, 2, 10, 10, 2, 4, 200);
        ImagePlus grey16 = TestStacks.stack(16);
        TestStacks.block(grey16, 20, 5, 6, 5, 1, 2, 40000);
        ImagePlus rgb = TestStacks.stack(24);
        TestStacks.block(rgb, 15, 14, 4, 4, 3, 5, 0x0000ff);

        GroupCollection collection = TestStacks.search(new StackMeasurePreferences(), TestStacks.list(grey8, grey16, rgb));

        assertEquals("[stack0.tif 300 2-4 0, stack1.tif 60 1-2 120, stack2.tif 48 3-5 240]",
                TestStacks.describe(collection.getSpatialGroups()));
    }
}
