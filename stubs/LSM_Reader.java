import ij.ImagePlus;
import ij.ImageStack;
import ij.io.FileInfo;
import ij.io.ImageReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Vector;

/**
 * Stand-in for the LSM_Reader ImageJ plugin, which no registry serves. It reads a Zeiss LSM file
 * (a little-endian TIFF) into one 8-bit or 16-bit stack per channel. Each full-resolution IFD is
 * one z slice holding every channel as its own plane (PlanarConfiguration 2, one strip per
 * channel); thumbnail IFDs (NewSubfileType 1) are skipped. The IFDs are read here, because
 * ij.io.TiffDecoder cannot read a two-value BitsPerSample; ij.io.ImageReader reads the pixels.
 */
public class LSM_Reader {

    /**
     * Returns one stack per channel. The two flags are taken as the caller passes them; this
     * stand-in does not use them. A file that cannot be read as LSM gives IllegalArgumentException.
     */
    public ImagePlus[] open(String directory, String name, boolean flag1, boolean flag2) {
        File file = new File(directory, name);
        Vector<ImageStack> stacks = new Vector<ImageStack>();
        try {
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            try {
                ByteBuffer header = read(raf, 0, 8);
                if (header.get(0) != 'I' || header.get(1) != 'I' || header.getShort(2) != 42) {
                    throw new IllegalArgumentException(name + " is not an LSM file (not a little-endian TIFF)");
                }
                long ifd = header.getInt(4) & 0xffffffffL;
                while (ifd != 0) {
                    int entries = read(raf, ifd, 2).getShort(0) & 0xffff;
                    ByteBuffer b = read(raf, ifd + 2, entries * 12 + 4);
                    int subfileType = 0, width = 0, height = 0, channels = 1, compression = 1, predictor = 1;
                    long[] bits = {8}, offsets = null, lengths = null;
                    for (int e = 0; e < entries; e++) {
                        int tag = b.getShort(e * 12) & 0xffff;
                        if (tag == 254) subfileType = (int) values(raf, b, e)[0];
                        else if (tag == 256) width = (int) values(raf, b, e)[0];
                        else if (tag == 257) height = (int) values(raf, b, e)[0];
                        else if (tag == 258) bits = values(raf, b, e);
                        else if (tag == 259) compression = (int) values(raf, b, e)[0];
                        else if (tag == 273) offsets = values(raf, b, e);
                        else if (tag == 277) channels = (int) values(raf, b, e)[0];
                        else if (tag == 279) lengths = values(raf, b, e);
                        else if (tag == 317) predictor = (int) values(raf, b, e)[0];
                    }
                    ifd = b.getInt(entries * 12) & 0xffffffffL;
                    if (subfileType == 1) continue;
                    if (offsets == null || lengths == null || offsets.length != channels || lengths.length != channels) {
                        throw new IllegalArgumentException(name + " is not an LSM file (it needs one strip per channel)");
                    }
                    if (stacks.isEmpty()) {
                        for (int c = 0; c < channels; c++) stacks.add(new ImageStack(width, height));
                    } else if (stacks.size() != channels || stacks.get(0).getWidth() != width || stacks.get(0).getHeight() != height) {
                        throw new IllegalArgumentException(name + " has slices of different sizes or channel counts");
                    }
                    for (int c = 0; c < channels; c++) {
                        FileInfo fi = new FileInfo();
                        fi.width = width;
                        fi.height = height;
                        fi.intelByteOrder = true;
                        int depth = (int) bits[Math.min(c, bits.length - 1)];
                        if (depth == 8) fi.fileType = FileInfo.GRAY8;
                        else if (depth == 16) fi.fileType = FileInfo.GRAY16_UNSIGNED;
                        else throw new IllegalArgumentException(name + ": " + depth + "-bit channels are not supported");
                        if (compression == 1) fi.compression = FileInfo.COMPRESSION_NONE;
                        else if (compression == 5) fi.compression = predictor == 2 ? FileInfo.LZW_WITH_DIFFERENCING : FileInfo.LZW;
                        else throw new IllegalArgumentException(name + ": compression " + compression + " is not supported");
                        fi.stripOffsets = new int[]{(int) offsets[c]};
                        fi.stripLengths = new int[]{(int) lengths[c]};
                        fi.rowsPerStrip = height;
                        InputStream in = new FileInputStream(file);
                        Object pixels = new ImageReader(fi).readPixels(in, offsets[c]);
                        in.close();
                        if (pixels == null) throw new IllegalArgumentException(name + ": a channel plane could not be read");
                        stacks.get(c).addSlice(null, pixels);
                    }
                }
            } finally {
                raf.close();
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(name + " could not be read as an LSM file: " + e.getMessage());
        }
        if (stacks.isEmpty()) throw new IllegalArgumentException(name + " holds no LSM image");
        ImagePlus[] images = new ImagePlus[stacks.size()];
        for (int c = 0; c < images.length; c++) {
            images[c] = new ImagePlus(name + " channel " + (c + 1), stacks.get(c));
        }
        return images;
    }

    private static ByteBuffer read(RandomAccessFile raf, long position, int length) throws IOException {
        byte[] bytes = new byte[length];
        raf.seek(position);
        raf.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * The SHORT or LONG values of IFD entry e, read in place when they fit in its four value bytes
     * and from the offset those bytes hold otherwise.
     */
    private static long[] values(RandomAccessFile raf, ByteBuffer ifd, int e) throws IOException {
        int size = (ifd.getShort(e * 12 + 2) & 0xffff) == 3 ? 2 : 4;
        int count = ifd.getInt(e * 12 + 4);
        ByteBuffer b = count * size <= 4 ? ifd : read(raf, ifd.getInt(e * 12 + 8) & 0xffffffffL, count * size);
        int start = count * size <= 4 ? e * 12 + 8 : 0;
        long[] v = new long[count];
        for (int i = 0; i < count; i++) {
            v[i] = size == 2 ? b.getShort(start + i * 2) & 0xffff : b.getInt(start + i * 4) & 0xffffffffL;
        }
        return v;
    }
}
