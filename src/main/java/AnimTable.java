/**
 * The frame tables of the roadside entities as statics.dat holds them, one row per kind: the
 * frames' x and y offsets, widths, heights and places in the sheet (EntityTable reads them).
 */
public class AnimTable {
	public static byte[][] offsetX;
	public static byte[][] offsetY;
	public static byte[][] frameWidth;
	public static byte[][] frameHeight;
	public static byte[][] srcX;
	public static byte[][] srcY;
}
