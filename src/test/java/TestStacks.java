import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.gui.NewImage;
import ij.process.ImageProcessor;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Builds small black stacks in memory and searches them the way StackMeasure_ starts a search.
 */
public class TestStacks {
    static final int WIDTH = 30, HEIGHT = 20, SLICES = 5;

    /** A black stack of the given ImageJ bit depth: 8, 16 or 24 (RGB). */
    static ImagePlus stack(int bitDepth) {
        return NewImage.createImage("test", WIDTH, HEIGHT, SLICES, bitDepth, NewImage.FILL_BLACK);
    }

    /** Fills a w by h block at x, y on slices first to last with a grey level or a packed RGB value. */
    static void block(ImagePlus ip, int x, int y, int w, int h, int first, int last, double value) {
        for (int s = first; s <= last; s++) {
            ImageProcessor p = ip.getStack().getProcessor(s);
            p.setValue(value);
            p.setRoi(x, y, w, h);
            p.fill();
        }
    }

    /** A file list of the stacks, named stack0.tif, stack1.tif..., the first greyscale one red. */
    static FileList list(ImagePlus... stacks) {
        StackMeasureFile.resetColourIndexes();
        FileList list = new FileList();
        for (int i = 0; i < stacks.length; i++) {
            list.addFile(new StackMeasureFile(new File("stack" + i + ".tif"), stacks[i]));
        }
        return list;
    }

    /** Runs a search as StackMeasure_.actionPerformed("search") does and waits until it completes. */
    static GroupCollection search(StackMeasurePreferences prefs, FileList list) throws Exception {
        GroupCollection collection = new GroupCollection(prefs, list);
        final CountDownLatch done = new CountDownLatch(1);
        final Exception[] failure = new Exception[1];
        StackMeasureProcessor processor = new StackMeasureProcessor(collection);
        processor.addSparkMeasureProcessorListener(new StackMeasureProcessorListener() {
            public void progressUpdate(int current, int total, String message) {
            }

            public void exceptionReceived(Exception e) {
                failure[0] = e;
                done.countDown();
            }

            public void processingComplete() {
                done.countDown();
            }
        });
        processor.startProcessing(list);
        assertTrue("search did not finish", done.await(60, TimeUnit.SECONDS));
        if (failure[0] != null) throw failure[0];
        return collection;
    }

    /** Each reported group as "file pixels first-last hue", sorted. */
    static String describe(SpatialGroup[] groups) {
        String[] s = new String[groups.length];
        for (int i = 0; i < groups.length; i++) {
            SpatialGroup g = groups[i];
            s[i] = g.getFile().name() + " " + g.getPixelCount() + " " + g.firstSlice() + "-" + g.lastSlice() + " " + g.getAverageHue();
        }
        Arrays.sort(s);
        return Arrays.toString(s);
    }
}
