import java.text.DecimalFormat;

/**
 * The distance between two pixels
 */
public class DistanceMeasure {

	/**
	 * The sides of the group for which this is the closest measurement
	 */
	private final Pixel p1;
	private final Pixel p2;

	/**
	 * The actual measured distance
	 */
	private final double distance;

	/**
	 * The decimal format used to display the distance as a string
	 */
	private DecimalFormat df = new DecimalFormat("#.###");

	/**
	 * Create a new distance measurement between two pixels
	 *
	 * @param p1       The first side
	 * @param p2       The second side
	 * @param distance The distance between them
	 */
	public DistanceMeasure(Pixel p1, Pixel p2, double distance) {
		this.p1 = p1;
		this.p2 = p2;
		// The distance is stored as given by the caller; it is not computed from the two pixels.
		this.distance = distance;
	}

	/**
	 * Get the first pixel of this measurement
	 */
	public Pixel firstPixel() {
		return p1;
	}

	/**
	 * Get the second pixel of this measurement
	 */
	public Pixel secondPixel() {
		return p2;
	}

	/**
	 * Return the distance between the two side
	 *
	 * @return The distance
	 */
	public double distance() {
		return distance;
	}

	/**
	 * Return the distance between the two groups, rounded to at most
	 * three decimal places
	 */
	public String roundedDistance() {
		// Up to three decimals with no trailing zeros: 1.23456 gives "1.235" and 2.5 gives "2.5".
		return df.format(distance);
	}

	/**
	 * Get a string describing this measure
	 *
	 * @return A string describing this measure
	 */
	public String toString() {
		// Appends a space and the micrometre unit, giving for example "2.5 µm".
		return df.format(distance) + " \u00b5m";
	}
}
