import java.io.DataInputStream;

/**
 * The level's cell grid (tiles, one SpriteGroup per cell, row by row) and its lanes. A lane is
 * driven from its B end to its A end; facing is that direction in eighths of a turn, and
 * cellEntity is the junction (EntityTable entity) at its A end, or -1.
 */
public class CellData {
	public SpriteGroup[] tiles;

	public static int count;
	public static int[] xA;
	public static int[] yA;
	public static int[] xB;
	public static int[] yB;
	public static int[] facing;
	public static int[] cellEntity;

	public CellData(int size) {
		tiles = new SpriteGroup[size * size];
		for (int i = 0; i < tiles.length; i++) {
			tiles[i] = new SpriteGroup();
		}
	}

	/** The cell that holds the pixel (x, y). */
	public static int cellOf(int x, int y) {
		// mapSize is the number of cells in a row. For example, with tileSize 128 and mapSize 7,
		// pixel (300, 200) is row 1, column 2, so the cell is 9.
		return (y / GameData.tileSize) * GameData.mapSize + x / GameData.tileSize;
	}

	public static void load(DataInputStream dis) throws Exception {
		count = dis.readShort();
		xA = new int[count];
		yA = new int[count];
		xB = new int[count];
		yB = new int[count];
		facing = new int[count];
		cellEntity = new int[count];
		for (int i = 0; i < count; i++) {
			xA[i] = dis.readShort();
			yA[i] = dis.readShort();
			xB[i] = dis.readShort();
			yB[i] = dis.readShort();
			// dy is yB - yA because directionOf counts y upwards. Adding 1 and halving rounds a
			// sixteenth to the nearest eighth, and & 7 wraps 15 to 0.
			facing[i] = ((GameData.directionOf(xA[i] - xB[i], yB[i] - yA[i]) + 1) >> 1) & 7;
			// By default no junction sits at the A end.
			cellEntity[i] = -1;
		}
	}
}
