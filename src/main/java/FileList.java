/*
 * Holds the image stacks chosen for measuring, shows them in a two-column Swing table, and builds
 * one merged RGB stack from them. addFile requires each new stack to match the first one's width,
 * height and slice count, and the dimension getters read that first stack. getMergedImage caches
 * its result, and adding or removing a file closes and drops the cache so the next call rebuilds
 * it. Merging sums each file's contribution per pixel, then clamps each channel at 255.
 */
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.NewImage;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class FileList {
    /**
     * Kept in insertion order; the first file sets the dimensions every later file must match.
     */
    private Vector<StackMeasureFile> files = new Vector<StackMeasureFile>();
    private FileTableModel model = new FileTableModel(this);
    /**
     * Cached merged image. It is null until getMergedImage builds it, and again after each change
     * to the list.
     */
    private ImagePlus ip = null;

    public TableModel getTableModel() {
        return model;
    }

    /**
     * A stack whose width, height or slice count differs from the first file's throws
     * IllegalArgumentException and is not added. A file already in the list is ignored.
     */
    public void addFile(StackMeasureFile file) {
        if (files.size() > 0) {
            StackMeasureFile ref = files.elementAt(0);
            if (file.getImagePlus().getHeight() != ref.getImagePlus().getHeight() ||
                    file.getImagePlus().getWidth() != ref.getImagePlus().getWidth() ||
                    file.getImagePlus().getStackSize() != ref.getImagePlus().getStackSize()) {
                throw new IllegalArgumentException("File "+file+" doesn't match the dimensions of the previously entered file "+ref);
            }
        }

        if (file != null && !files.contains(file)) {
            if (ip != null) {
                ip.close();
            } ip = null;  // Get dimensions correct

            files.add(file);
            model.fireTableDataChanged();
        }
    }

    public void removeFile(StackMeasureFile file) {
        if (file != null && files.contains(file)) {
            if (ip != null) {
                ip.close();
            } ip = null;  // Get dimensions correct
            files.remove(file);
            // Closes the removed file's own image as well as the merged one.
            file.getImagePlus().close();
            model.fireTableDataChanged();
        }
    }

    /**
     * Dimensions come from the first file, which addFile makes match every other file. With no
     * files, each of these getters returns 0.
     */
    public int getHeight() {
        if (files.size() > 0) {
            return files.elementAt(0).getImagePlus().getHeight();
        } else {
            return 0;
        }
    }

    public int getWidth() {
        if (files.size() > 0) {
            return files.elementAt(0).getImagePlus().getWidth();
        } else {
            return 0;
        }
    }

    public int getSlices() {
        if (files.size() > 0) {
            return files.elementAt(0).getImagePlus().getStackSize();
        } else {
            return 0;
        }
    }

    private static class FileTableModel extends AbstractTableModel {
        final FileList fileList;

        private FileTableModel(FileList list) {
            fileList = list;
        }

        public int getColumnCount() {
            return 2;
        }

        public int getRowCount() {
            return fileList.files.size();
        }

        public String getColumnName(int col) {
            if (col == 0) {
                return "File";
            } else if (col == 1) {
                return "Colour";
            }
            return null;
        }

        /**
         * Column 0 returns the file object itself, which the panel's delete action reads back.
         * Column 1 returns the text RGB or the file's assigned colour.
         */
        public Object getValueAt(int row, int col) {
            if (col == 0) {
                return fileList.files.elementAt(row);
            } else if (col == 1) {
                if (fileList.files.elementAt(row).isRGB()) {
                    return "RGB";
                } else {
                    return fileList.files.elementAt(row).getColour();
                }
            }
            return null;
        }
    }

    /**
     * Allocates one zeroed accumulator per pixel per slice, adds each file in list order, then
     * packs the clamped sums into the new stack. Sums are clamped only at the end, so the order of
     * files does not change the result.
     */
    public ImagePlus getMergedImage() {
        if (ip != null) {
            return ip;
        }
        ip = NewImage.createRGBImage("Merged Image", getWidth(), getHeight(), getSlices(), 1);
        RGB[][][] rgb = new RGB[getWidth()][getHeight()][getSlices()];
        for (int s=0; s<getSlices(); s++) {
            for (int w=0; w<getWidth(); w++) {
                for (int h=0; h<getHeight(); h++) {
                    rgb[w][h][s] = new RGB();
                }
            }
        }

        Enumeration<StackMeasureFile> e = files.elements();
        while (e.hasMoreElements()) {
            StackMeasureFile file = e.nextElement();
            if (file.isRGB()) {
                mergeRGB(rgb, file);
            } else {
                mergeBW(rgb, file);
            }
        }

        for (int s=0; s<getSlices(); s++) {
            // Written into the stack's own array, which slice 1's processor shares, so every slice
            // holds the merge. Stack slice numbers are 1-based, hence s+1.
            int[] pixels = (int[]) ip.getImageStack().getPixels(s+1);
            for (int w=0; w<getWidth(); w++) {
                for (int h=0; h<getHeight(); h++) {
                    // Pixels are stored row by row, so (w,h) sits at w + h*width. For width 512,
                    // pixel (3,2) is index 1027.
                    pixels[w+h*getWidth()] = rgb[w][h][s].getInt();
                }
            }
        }

        return ip;
    }
    
    private void mergeRGB(RGB[][][] rgb, StackMeasureFile file) {
        ImageStack stack = file.getImagePlus().getImageStack();
        for (int s=0; s<getSlices(); s++) {
            int[] pixelData = (int[]) stack.getPixels(s+1);
            for (int w=0; w<rgb.length; w++) {
                for (int h=0; h<rgb[w].length; h++) {
                    // The first three bytes returned by Pixel.intToByteArray are added as red,
                    // green and blue. Masking with 0xff reads them as 0 to 255 rather than as
                    // signed bytes.
                    byte[] b = Pixel.intToByteArray(pixelData[w+h*getWidth()]);
                    RGB r = rgb[w][h][s];
                    r.r += b[0] & 0xff;
                    r.g += b[1] & 0xff;
                    r.b += b[2] & 0xff;
                }
            }
        }
    }
            
    /**
     * Adds the file's colour scaled by each pixel's brightness. 8-bit values are divided by 255,
     * so a value of 128 with colour (255,0,0) adds 128 to red. 16-bit values are divided by 65536,
     * so even 65535 gives 255 * 0.99998, which truncates to 254.
     */
    private void mergeBW(RGB[][][] rgb, StackMeasureFile file) {
        ImageStack stack = file.getImagePlus().getImageStack();
        int baseR = file.getColour().getRed();
        int baseG = file.getColour().getGreen();
        int baseB = file.getColour().getBlue();
        // Uses the file's own stack size, which addFile has made equal to getSlices().
        for (int s=0; s<stack.getSize(); s++) {
            Object o = stack.getPixels(s+1);
            if (o instanceof byte[]) {
                byte[] a = (byte[]) o;
                for (int w=0; w<rgb.length; w++) {
                    for (int h=0; h<rgb[w].length; h++) {
                        byte b = a[w+h*getWidth()];
                        float correction = (b & 0xff) / (float) 0xff;
                        RGB r = rgb[w][h][s];
                        r.r += (int) (baseR * correction);
                        r.g += (int) (baseG * correction);
                        r.b += (int) (baseB * correction);
                    }
                }
            } else if (o instanceof short[]) {
                short[] a = (short[]) o;
                for (int w=0; w<rgb.length; w++) {
                    for (int h=0; h<rgb[w].length; h++) {
                        short b = a[w+h*getWidth()];
                        float correction = (b & 0xffff) / (float) 0x10000;
                        RGB r = rgb[w][h][s];
                        r.r += (int) (baseR * correction);
                        r.g += (int) (baseG * correction);
                        r.b += (int) (baseB * correction);
                    }
                }
            } else {
                // An unsupported pixel array ends this file's merge. Earlier slices of the file
                // are already added, and later slices get nothing from it.
                System.err.println("Unknown greyscale file type which produces "+o.getClass());
                return;
            }
        }
    }

    /**
     * Per-pixel channel sums. getInt clamps the fields themselves to 255 and packs them as
     * 0xRRGGBB, so (300, 16, 1) becomes 0xFF1001.
     */
    private class RGB {
        public int r=0, g=0, b=0;
        public int getInt() {
            int i=0;
            if (r > 255) {
                r = 255;
            }
            if (g > 255) {
                g = 255;
            }
            if (b > 255) {
                b = 255;
            }
            i = b;
            i += (g<<8);
            i += (r<<16);
            return i;
        }
    }
    
    public int getFileCount() {
        return files.size();
    }

    /**
     * Returns a new array, so callers can iterate over it even if the list changes.
     */
    public StackMeasureFile[] getFiles() {
        return files.toArray(new StackMeasureFile[0]);
    }

}
