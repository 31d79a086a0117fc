/**
 * A position in 16.16 fixed point pixels.
 */
public class FixedPoint {
	/**
	 * x >> 16 is the whole pixel; the low 16 bits are the fraction.
	 */
	public int x;
	public int y;
}
