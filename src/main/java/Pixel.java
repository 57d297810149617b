/*
 * Holds one pixel's colour, position and slice, with hue, saturation and brightness derived from
 * the colour when it is constructed.
 */
import java.awt.Color;

public class Pixel {
	private StackMeasureFile file;
	private int r;
	private int g;
	private int b;
	private int h;
	private int s;
	private int l;
	private int x;
	private int y;
	private int slice;
	
	public Pixel(StackMeasureFile file, byte r, byte g, byte b, int slice, int x, int y) {
		this.file = file;
		// Masks each channel to unsigned 0 to 255, so byte -1 is stored as 255; r(), g() and b()
		// cast the values back to signed bytes.
		this.r = r & 0xff;
		this.g = g & 0xff;
		this.b = b & 0xff;
		this.x = x;
		this.y = y;
		this.slice = slice;
		rgbToHsl();
	}
	/**
	 * Position-only pixel: the colour and HSB fields stay 0.
	 */
	public Pixel(StackMeasureFile file, int slice, int x, int y) {
		this.x = x;
		this.y = y;
		this.slice = slice;
		this.file = file;
	}
	public StackMeasureFile file() {
		return file;
	}
	public byte r() {
		return (byte)r;
	}
	public byte g() {
		return (byte)g;
	}
	public byte b() {
		return (byte)b;
	}
	/**
	 * For files that are not RGB, the hue comes from the file's own colour instead of from this
	 * pixel.
	 */
	public int h() {
		if (file.isRGB())
			return h;
		else {
			int r = file.getColour().getRed();
			int g = file.getColour().getGreen();
			int b = file.getColour().getBlue();
			float[] hsb = java.awt.Color.RGBtoHSB(r, g, b, null);
			return (int)(hsb[0]*360f);
		}
	}
	public int s() {
		return s;
	}
	public int l() {
		return l;
	}
	public int x() {
		return x;
	}
	public int y() {
		return y;
	}
	public int slice() {
		return slice;
	}
	/**
	 * Uses HSB, so l holds brightness; hue falls in 0 to 359, and saturation and brightness fall
	 * in 0 to 100.
	 */
	private void rgbToHsl() {
		float[] hsbvals = java.awt.Color.RGBtoHSB(r, g, b, null);
		h = (int)(hsbvals[0]*360f);
		s = (int)(hsbvals[1]*100f);
		l = (int)(hsbvals[2]*100f);
	}
	/**
	 * Writes the low three bytes big-endian and drops the top byte, e.g. 0x123456 gives {0x12,
	 * 0x34, 0x56}.
	 */
	public static byte[] intToByteArray(int i) {
		byte[] b = new byte[3];
		for (int x=0; x<b.length; x++)
			b[2-x] = (byte)(i >>> (x*8));
		return b;
	}
}
