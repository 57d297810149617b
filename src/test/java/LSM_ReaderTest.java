/*
 * Builds a small LSM-style TIFF in memory, with full slices and thumbnails, writes it to a
 * temporary file, and reads it with LSM_Reader the way a file is added to the list: one
 * StackMeasureFile per returned channel. It checks the size, bit depth and pixel values of each
 * channel stack and the colour given to the second channel, and that a file that is not a
 * little-endian TIFF is refused.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ij.ImagePlus;

import java.awt.Color;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LSM_ReaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A little-endian TIFF laid out as an LSM file: each slice is a full IFD holding one 8-bit
     * plane per channel (PlanarConfiguration 2), followed by a 2 by 2 thumbnail IFD of 99s.
     * Pixel i of channel c on slice s holds 100 * c + 10 * s + i.
     */
    static byte[] lsm(int width, int height, int slices, int channels) {
        // Everything written must fit in 65536 bytes, or the puts throw BufferOverflowException.
        ByteBuffer b = ByteBuffer.allocate(65536).order(ByteOrder.LITTLE_ENDIAN);
        // Header: "II" for little-endian, the TIFF number 42, then the first IFD at offset 8,
        // right after the header.
        b.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8);
        for (int s = 1; s <= slices; s++) {
            for (int thumbnail = 0; thumbnail <= 1; thumbnail++) {
                int w = thumbnail == 0 ? width : 2, h = thumbnail == 0 ? height : 2;
                // The IFD takes 2 bytes of entry count, 10 entries of 12 bytes and a 4-byte next
                // offset. The offset and length arrays follow it, 8 bytes per channel, and the
                // planes follow those. For the first IFD with two channels, arrays = 8 + 2 + 120 +
                // 4 = 134 and planes = 150.
                int arrays = b.position() + 2 + 10 * 12 + 4, planes = arrays + 8 * channels;
                b.putShort((short) 10);
                entry(b, 254, 4, 1, thumbnail);
                entry(b, 256, 3, 1, w);
                entry(b, 257, 3, 1, h);
                // Two 8-bit SHORT values packed into the four value bytes, which the reader reads
                // in place only while the count is at most 2.
                entry(b, 258, 3, channels, 8 | 8 << 16);
                entry(b, 259, 3, 1, 1);
                entry(b, 262, 3, 1, 1);
                entry(b, 273, 4, channels, arrays);
                entry(b, 277, 3, 1, channels);
                entry(b, 279, 4, channels, arrays + 4 * channels);
                entry(b, 284, 3, 1, 2);
                // The next IFD begins right after this one's planes. The last slice's thumbnail
                // writes 0, which ends the reader's loop.
                b.putInt(s == slices && thumbnail == 1 ? 0 : planes + w * h * channels);
                for (int c = 0; c < channels; c++) b.putInt(planes + c * w * h);
                for (int c = 0; c < channels; c++) b.putInt(w * h);
                for (int c = 0; c < channels; c++) {
                    // The largest value used by the test, 100 + 30 + 7 = 137, still fits an
                    // unsigned byte. Thumbnail pixels are all 99, so reading a thumbnail as a
                    // slice would show up in the checks.
                    for (int i = 0; i < w * h; i++) b.put((byte) (thumbnail == 0 ? 100 * c + 10 * s + i : 99));
                }
            }
        }
        // flip and get copy out only the bytes written, dropping the unused rest of the buffer.
        byte[] out = new byte[b.position()];
        b.flip();
        b.get(out);
        return out;
    }

    private static void entry(ByteBuffer b, int tag, int type, int count, int value) {
        // One 12-byte IFD entry: tag, type, count, then the value or an offset to it.
        b.putShort((short) tag).putShort((short) type).putInt(count).putInt(value);
    }

    @Test
    public void eachChannelBecomesAStackOfTheFileList() throws Exception {
        File file = folder.newFile("cells.lsm");
        // 4 × 2 pixels, 3 slices and 2 channels.
        Files.write(file.toPath(), lsm(4, 2, 3, 2));

        // As FileListPanel adds an LSM file.
        ImagePlus[] channels = new LSM_Reader().open(file.getParent(), file.getName(), false, false);
        // Starting from TestStacks.list() resets the colour indexes, so the colour checked for the
        // second channel does not depend on earlier tests.
        FileList list = TestStacks.list();
        for (ImagePlus channel : channels) list.addFile(new StackMeasureFile(file, channel));

        assertEquals(2, list.getFileCount());
        StackMeasureFile[] files = list.getFiles();
        for (int c = 0; c < 2; c++) {
            ImagePlus ip = files[c].getImagePlus();
            assertEquals(8, ip.getBitDepth());
            assertEquals("4x2x3", ip.getWidth() + "x" + ip.getHeight() + "x" + ip.getStackSize());
            // Pixel (0, 0) is index 0 on slice 1, so it holds 100c + 10.
            assertEquals(100 * c + 10 + 0, ip.getStack().getProcessor(1).get(0, 0));
            // Pixel (3, 1) is index 1 × 4 + 3 = 7 on slice 3, so it holds 100c + 37. This and a
            // stack size of 3 show that the thumbnails were skipped.
            assertEquals(100 * c + 30 + 7, ip.getStack().getProcessor(3).get(3, 1));
        }
        assertEquals(Color.GREEN, files[1].getColour());
    }

    @Test
    public void aFileThatIsNotLsmIsRefused() throws Exception {
        File file = folder.newFile("notes.lsm");
        // The text's first bytes are not "II" followed by 42, so the header check refuses it.
        Files.write(file.toPath(), "not an image".getBytes("UTF-8"));
        try {
            new LSM_Reader().open(file.getParent(), file.getName(), false, false);
            fail("read a text file as LSM");
        } catch (IllegalArgumentException expected) {
        }
    }
}
