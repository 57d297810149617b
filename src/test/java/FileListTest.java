/*
 * Checks that a FileList accepts only stacks whose width, height and slice count match the files
 * already in it, and that removing a file leaves the others in place. It also checks that the
 * merged image paints each bright pixel of a greyscale file in that file's colour, on every slice
 * and not only on the current one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ij.ImagePlus;
import ij.gui.NewImage;

import java.io.File;

import org.junit.Test;

public class FileListTest {

    @Test
    public void addFileRefusesStacksOfOtherSizesAndRemoveFileTakesOneOut() {
        FileList list = TestStacks.list(TestStacks.stack(8));
        StackMeasureFile first = list.getFiles()[0];
        int w = TestStacks.WIDTH, h = TestStacks.HEIGHT, n = TestStacks.SLICES;
        // Each candidate differs from the first stack in exactly one dimension, by one, so each
        // size check is tested on its own.
        ImagePlus[] others = {NewImage.createByteImage("w", w + 1, h, n, NewImage.FILL_BLACK),
                NewImage.createByteImage("h", w, h + 1, n, NewImage.FILL_BLACK),
                NewImage.createByteImage("n", w, h, n + 1, NewImage.FILL_BLACK)};
        for (ImagePlus other : others) {
            try {
                list.addFile(new StackMeasureFile(new File(other.getTitle()), other));
                fail("accepted " + other.getTitle());
            } catch (IllegalArgumentException expected) {
            }
        }
        // A refused file must leave the list and its table model unchanged.
        assertArrayEquals(new StackMeasureFile[]{first}, list.getFiles());
        assertEquals(1, list.getTableModel().getRowCount());

        // A 16-bit stack of the same size is accepted, so only the dimensions have to match, not
        // the bit depth.
        StackMeasureFile second = new StackMeasureFile(new File("second.tif"), TestStacks.stack(16));
        list.addFile(second);
        list.removeFile(first);
        assertArrayEquals(new StackMeasureFile[]{second}, list.getFiles());
    }

    @Test
    public void everySliceOfTheMergedImageHoldsTheFileColour() {
        ImagePlus grey8 = TestStacks.stack(8);
        TestStacks.block(grey8, 3, 4, 2, 2, 1, 2, 255);
        FileList list = TestStacks.list(grey8);

        ImagePlus merged = list.getMergedImage();

        // The block covers x 3–4, y 4–5 on slices 1–2. Masking off the top byte compares only the
        // RGB value, which is red, the colour of the first greyscale file.
        assertEquals(0xff0000, merged.getImageStack().getProcessor(1).get(3, 4) & 0xffffff);
        assertEquals(0xff0000, merged.getImageStack().getProcessor(2).get(4, 5) & 0xffffff);
        // getProcessor() reads the image's current slice, and the block covers slices 1 and 2, so
        // (4, 5) is red there as well.
        assertEquals(0xff0000, merged.getProcessor().get(4, 5) & 0xffffff);
        // A black source pixel stays black in the merged image.
        assertEquals(0, merged.getImageStack().getProcessor(1).get(0, 0) & 0xffffff);
    }
}
