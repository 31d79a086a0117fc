/**
 * The frame tables of the roadside entities as statics.dat holds them, one row per kind: the
 * frames' x and y offsets, widths, heights and places in the sheet (EntityTable reads them).
 */
public class AnimTable {
	public static byte[][] frameCounts;
	public static byte[][] frameStarts;
	public static byte[][] animFrames;
	public static byte[][] animTimes;
	public static byte[][] animSpeeds;
	public static byte[][] animPalettes;
}
