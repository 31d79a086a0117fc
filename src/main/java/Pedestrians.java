import java.io.DataInputStream;

/**
 * Pedestrians, stored cell by cell. Each walks to and fro on the pavement around its home; timer
 * is 0 while it walks, and counts the frames of its fall once a car has hit it (drawn until 40).
 * frameRects (from statics.dat) holds {width, height, x offset, y offset, source x, source y}
 * for each fall frame.
 */
public class Pedestrians {
	public static final int WALK_RANGE = 12;
	public static final int FALL_FRAMES = 40;

	public static byte[][] frameRects;
	public static int count;
	public static int[] homeX;
	public static int[] posX;
	public static int[] posY;
	public static int[] kind;
	public static int[] frame;
	public static int[] timer;

	/** Reads the pedestrians, which the level lists in cell order, and gives each cell its range. */
	public static void load(DataInputStream dis, SpriteGroup[] cells) throws Exception {
		count = dis.readShort();
		homeX = new int[count];
		posX = new int[count];
		posY = new int[count];
		kind = new int[count];
		frame = new int[count];
		timer = new int[count];
		for (int i = 0; i < count; i++) {
			homeX[i] = dis.readShort();
			posX[i] = homeX[i];
			posY[i] = dis.readShort();
			kind[i] = dis.readByte();
			frame[i] = PedestrianKinds.baseFrame[kind[i]];
			SpriteGroup cell = cells[CellData.cellOf(posX[i], posY[i])];
			if (cell.pedestrianCount == 0) {
				cell.pedestrianStart = i;
			}
			cell.pedestrianCount++;
		}
	}

	public static void update(int tick) {
		for (int i = 0; i < count; i++) {
			if (timer[i] == 0) {
				int step = ((tick >> 1) + i * 7) % (4 * WALK_RANGE);
				posX[i] = homeX[i] + (step < 2 * WALK_RANGE ? step : 4 * WALK_RANGE - step) - WALK_RANGE;
				frame[i] = PedestrianKinds.baseFrame[kind[i]] + ((tick >> 3) & 1);
			} else if (timer[i] < FALL_FRAMES) {
				timer[i]++;
			}
		}
	}
}
