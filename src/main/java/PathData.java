import java.io.DataInputStream;

/**
 * The race's route: checkpoint lines in pixels, stored cell by cell; order lists them in the
 * sequence the race file gives. In mode 1 they must be passed in that sequence; in mode 0 in
 * any order. Bit 1 of flags marks a checkpoint not yet passed by the player. current is the
 * player's next (mode 1) or nearest (mode 0) checkpoint.
 */
public class PathData {
	/** How near a line's ends, in pixels, a car must come to pass it. */
	public static final int MARGIN = 12;

	public static int count;
	public static int mode;
	public static int current;
	public static int targetType;
	public static int[] order;
	public static int[] startX;
	public static int[] startY;
	public static int[] endX;
	public static int[] endY;
	public static int[] flags;

	/** Reads the checkpoint count and lines from the race file and gives each cell its range. */
	public static void load(DataInputStream race, SpriteGroup[] cells) throws Exception {
		count = GameModel.readRaceValue(race);
		int[][] lines = new int[count][4];
		int[] cell = new int[count];
		for (int i = 0; i < count; i++) {
			for (int j = 0; j < 4; j++) {
				lines[i][j] = GameModel.readRaceValue(race);
			}
			cell[i] = CellData.cellOf((lines[i][0] + lines[i][2]) / 2, (lines[i][1] + lines[i][3]) / 2);
		}
		order = new int[count];
		startX = new int[count];
		startY = new int[count];
		endX = new int[count];
		endY = new int[count];
		flags = new int[count];
		int n = 0;
		for (int c = 0; c < cells.length; c++) {
			cells[c].waypointStart = n;
			for (int i = 0; i < count; i++) {
				if (cell[i] == c) {
					order[i] = n;
					startX[n] = lines[i][0];
					startY[n] = lines[i][1];
					endX[n] = lines[i][2];
					endY[n] = lines[i][3];
					flags[n] = 1;
					n++;
				}
			}
			cells[c].waypointCount = n - cells[c].waypointStart;
		}
		current = count > 0 ? order[0] : 0;
	}

	/** True when the pixel (x, y) lies on checkpoint n, widened by MARGIN. */
	public static boolean isOn(int n, int x, int y) {
		return x >= Math.min(startX[n], endX[n]) - MARGIN && x <= Math.max(startX[n], endX[n]) + MARGIN
				&& y >= Math.min(startY[n], endY[n]) - MARGIN && y <= Math.max(startY[n], endY[n]) + MARGIN;
	}

	/** Squared distance in pixels from (x, y) to the middle of checkpoint n. */
	public static int distance(int n, int x, int y) {
		int dx = (startX[n] + endX[n]) / 2 - x;
		int dy = (startY[n] + endY[n]) / 2 - y;
		return dx * dx + dy * dy;
	}

	/** The nearest checkpoint the player has not passed yet, or -1. */
	public static int nearest(int x, int y) {
		int best = -1;
		for (int i = 0; i < count; i++) {
			if ((flags[i] & 1) != 0 && (best == -1 || distance(i, x, y) < distance(best, x, y))) {
				best = i;
			}
		}
		return best;
	}
}
