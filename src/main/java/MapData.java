import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * A level: its 16 px tiles, row by row. Tile bytes from SOLID_TILE up (unsigned) are blocks that
 * cars cannot enter. The type picks the tile set (TileMapRenderer.loadTiles); all three types
 * may share one level's data.
 */
public class MapData {
	public static final int SOLID_TILE = 64;
	/** Per level type: the pixel rectangle {left, top, right, bottom} in which the player is looked at for upper-layer tiles. */
	public static final int[][] playBounds = {{16, 16, 816, 816}, {16, 16, 816, 816}, {16, 16, 816, 816}};
	/** Minimap colour of a tile byte below 32 (road), below SOLID_TILE (pavement), and above. */
	public static final int[] minimapColors = {0xFF808080, 0xFFD0D0D0, 0xFF304830};

	public static int[][] mapTiles;
	public static int[][] rowOffsets;
	public static int[] columnCount;
	public static int[] columnOffsets;
	public static int[][] tileRows;
	public static int[][] mapCells;
	public static int[][] cellLinks;
	public static int[] mapHeight;

	public byte[] tiles;
	public int width;
	public int height;
	public int type;

	/** Reads the width, the height and the tiles; the stream goes on with the level's lanes. */
	public static MapData load(DataInputStream dis, int type) throws Exception {
		MapData level = new MapData();
		level.width = dis.readShort();
		level.height = dis.readShort();
		level.type = type;
		// The tiles are width * height bytes, row by row.
		level.tiles = new byte[level.width * level.height];
		dis.readFully(level.tiles);
		return level;
	}

	public int tileAt(int px, int py) {
		// >> 4 turns a pixel into a tile. & 0xFF reads the byte unsigned, so 128 to 255 count as
		// solid. Bounds are not checked here; isSolid does that.
		return tiles[(py >> 4) * width + (px >> 4)] & 0xFF;
	}

	/** True for a block tile and for anything outside the level. */
	public boolean isSolid(int px, int py) {
		// Leaving the level counts as hitting a block.
		if (px < 0 || py < 0 || (px >> 4) >= width || (py >> 4) >= height) {
			return true;
		}
		return tileAt(px, py) >= SOLID_TILE;
	}

	/** One pixel a tile: roads, pavements and blocks. */
	public Image createMinimap() {
		int[] rgb = new int[width * height];
		for (int i = 0; i < rgb.length; i++) {
			int tile = tiles[i] & 0xFF;
			// Road is below 32, pavement below SOLID_TILE, and blocks are the rest.
			rgb[i] = minimapColors[tile < 32 ? 0 : (tile < SOLID_TILE ? 1 : 2)];
		}
		return Image.createRGBImage(rgb, width, height, false);
	}
}
