import java.io.DataInputStream;

public class EntityTable {
	public static int entityCount;
	
	public static int[] indexStart;
	public static int[] indexCount;
	
	public static int[] posX;
	public static int[] posY;
	public static int[] halfWidth;
	public static int[] halfHeight;
	public static byte[] frame;

	public static long[] lastUpdate;
	public static int[] cellIndex;
	
	public static int[] partIdsA;
	public static int[] partIdsB;

	/**
	 * Per entity: its kind (0 traffic light, 1 bin, 2 sign) and its animation timer in frames:
	 * -1 while it stands, then counting from 0 once a car has hit it, until its kind's lifetime.
	 */
	public static byte[] kind;
	public static int[] timer;

	/** Per kind and frame, from statics.dat: the frame's offset, size and place in the sheet. */
	public static byte[][] offsetX;
	public static byte[][] offsetY;
	public static byte[][] frameWidth;
	public static byte[][] frameHeight;
	public static byte[][] srcX;
	public static byte[][] srcY;
	/** Per kind: size, frames, frames a picture, frames of the fall, and frames until it is gone. */
	public static final int[] width = {6, 12, 10};
	public static final int[] height = {22, 14, 18};
	public static final int[] frameCount = {1, 4, 4};
	public static final int[] frameDuration = {2, 3, 3};
	public static final int[] animLength = {2, 12, 12};
	public static final int[] lifetime = {2, 240, 240};
	
	/**
	 * Reads the entities from the stream, computes their centres, then groups them by map cell.
	 * Part ids are stored on disk one higher than their index, so 0 becomes -1, meaning no part.
	 */
	public static void load(DataInputStream dis, SpriteGroup[] cellMap, int segments, int cellSize) throws Exception{
		EntityTable.entityCount = dis.readShort();
		short partCount = dis.readShort();
		partIdsA = new int[partCount];
		partIdsB = new int[partCount];
		
		int[] start = new int[entityCount];
		int[] number = new int[entityCount];
		int[] x = new int[entityCount];
		int[] y = new int[entityCount];
		int[] hw = new int[entityCount];
		int[] hh = new int[entityCount];
		
		int part = 0;
		for (int i = 0; i < entityCount; i++){
			byte count = dis.readByte();
			start[i] = part;
			number[i] = count;
			for (int j = 0; j < count; j++){
				// The ids of all entities are packed one after another into partIdsA/B. The
				// partCount read above must cover the sum of all per-entity counts.
				partIdsA[part + j] = dis.readShort() - 1;
			}
			for (int j = 0; j < count; j++){
				partIdsB[part + j] = dis.readShort() - 1;
			}
			part += count;
		}
		// centre and half extents of each entity from its parts
		for (int i = 0; i < entityCount; i++){
			x[i] = 0;
			y[i] = 0;
			// The maxima start at 0, not at the smallest int, so the extents assume coordinates
			// that are not negative.
			int minx = 0x7FFFFFFF;
			int miny = 0x7FFFFFFF;
			int maxx = 0;
			int maxy = 0;
			int j = 0;
			for (int k = 0; k < number[i]; k++){
				int part1 = partIdsA[start[i] + k];
				if (part1 != -1){
					x[i] += CellData.xA[part1];
					y[i] += CellData.yA[part1];
					j++;
					if (CellData.xA[part1] > maxx){
						maxx = CellData.xA[part1];
					}
					if (CellData.xA[part1] < minx){
						minx = CellData.xA[part1];
					}
					if (CellData.yA[part1] > maxy){
						maxy = CellData.yA[part1];
					}
					if (CellData.yA[part1] < miny){
						miny = CellData.yA[part1];
					}
				}
				int part2 = partIdsB[start[i] + k];
				if (part2 != -1){
					x[i] += CellData.xB[part2];
					y[i] += CellData.yB[part2];
					j++;
					if (CellData.xB[part2] > maxx){
						maxx = CellData.xB[part2];
					}
					if (CellData.xB[part2] < minx){
						minx = CellData.xB[part2];
					}
					if (CellData.yB[part2] > maxy){
						maxy = CellData.yB[part2];
					}
					if (CellData.yB[part2] < miny){
						miny = CellData.yB[part2];
					}
				}
			}
			// The centre is the mean of all parts that are present. An entity with no valid parts
			// divides by zero here. Example: x values 10 and 30 give centre 20 and half width 10.
			x[i] = x[i] / j;
			y[i] = y[i] / j;
			hw[i] = Math.max(maxx - x[i], x[i] - minx);
			hh[i] = Math.max(maxy - y[i], y[i] - miny);
		}
		EntityTable.indexStart = new int[entityCount];
		EntityTable.indexCount = new int[entityCount];
		EntityTable.posX = new int[entityCount];
		EntityTable.posY = new int[entityCount];
		EntityTable.halfWidth = new int[entityCount];
		EntityTable.halfHeight = new int[entityCount];
		EntityTable.frame = new byte[entityCount];
		EntityTable.lastUpdate = new long[entityCount];
		EntityTable.cellIndex = new int[entityCount];
		// sort entities into cells
		int index = 0;
		// for each cell	
		for (int i = 0; i < segments; i++){
			for (int j = 0; j < segments; j++){
				// set the base pointer
				cellMap[(i * segments) + j].entityStart = index;
				// for each entity
				for (int k = 0; k < entityCount; k++){
					// if the entity falls within the cell
					if (x[k] >= j * cellSize && x[k] < (j + 1) * cellSize && y[k] >= i * cellSize && y[k] < (i + 1) * cellSize){
						EntityTable.posX[index] = x[k];
						EntityTable.posY[index] = y[k];
						EntityTable.halfWidth[index] = hw[k];
						EntityTable.halfHeight[index] = hh[k];
						EntityTable.cellIndex[k] = index;
						for (int l = 0; l < number[k]; l++){
							int part1 = partIdsA[start[k] + l];
							if (part1 != -1){
								CellData.cellEntity[part1] = index;
							}
						}
						EntityTable.indexStart[index] = start[k];
						EntityTable.indexCount[index] = number[k];
						index++;
					}
				}
				// tally the cell totals
				cellMap[(i * segments) + j].entityCount = index - cellMap[(i * segments) + j].entityStart;
			}
		}
		
		start = null;
		number = null;
		x = null;
		y = null;
		hw = null;
		hh = null;
	}
	
	/** Reads each entity's kind, in the order the entities were read. */
	public static void loadKinds(DataInputStream dis) throws Exception{
		kind = new byte[entityCount];
		timer = new int[entityCount];
		for (int k = 0; k < entityCount; k++){
			kind[cellIndex[k]] = dis.readByte();
			timer[cellIndex[k]] = -1;
		}
	}

	/** Advances the animation of every entity that has been hit. */
	public static void updateAnimations(){
		for (int i = 0; i < entityCount; i++){
			if (timer[i] >= 0 && timer[i] < lifetime[kind[i]]){
				timer[i]++;
			}
		}
	}

	public static void updateTimers(){
		long now = System.currentTimeMillis();
		// Only the four regions in GameData.cornerTiles are ticked. Each entity that no car is
		// crossing advances at most once every 4 seconds.
		for (int i = 0; i < 4; i++){
			int first = GameData.cornerTiles[i].entityStart;
			int count = GameData.cornerTiles[i].entityCount;
			for (int j = first; j < first + count; j++){
				if (now - EntityTable.lastUpdate[j] >= 4000L && EntityPool.get(j).junction == -1){
					EntityTable.advanceFrame(j);
					EntityTable.lastUpdate[j] = now;
				}
			}
		}
	}
	
	/**
	 * Steps frame through 0–7 until a part of this entity faces that value. After 8 tries with no
	 * match, frame returns to where it started.
	 */
	public static void advanceFrame(int entity){
		int first = EntityTable.indexStart[entity];
		int count = EntityTable.indexCount[entity];
		int j = 0;
		for (int k = 0; j == 0 && k < 8; k++){
			EntityTable.frame[entity] = (byte)((EntityTable.frame[entity] + 1) & 7);
			for (int i = first; i < first + count; i++){
				int part = EntityTable.partIdsA[i];
				if (part != -1 && CellData.facing[part] == EntityTable.frame[entity]){
					j = 1;
					break;
				}
			}
		}
	}
	
	public static boolean isOnScreen(int entity){
		if (entity == -1){
			return false;
		}
		// within the view, widened by the entity's half size plus a small margin
		if (EntityTable.posX[entity] >= TileMapRenderer.viewX - EntityTable.halfWidth[entity] - 9 &&
   			EntityTable.posX[entity] < TileMapRenderer.viewX + TileMapRenderer.viewWidth + EntityTable.halfWidth[entity] + 9 &&
   			EntityTable.posY[entity] >= TileMapRenderer.viewY - EntityTable.halfHeight[entity] - 9 &&
   			EntityTable.posY[entity] < TileMapRenderer.viewY + TileMapRenderer.viewHeight + EntityTable.halfHeight[entity] + 9){
			return true;
		}
		return false;
	}
	
	/**
	 * True when the entity's cell lies outside the 2×2 block of cells that starts at GameData.viewTileX, viewTileY.
	 */
	public static boolean isOutsideCell(int entity){
		if (entity == -1){
			return false;
		}
		int i = EntityTable.posX[entity] / GameData.tileSize;
		int j = EntityTable.posY[entity] / GameData.tileSize;
		if (i < GameData.viewTileX || i > GameData.viewTileX + 1 || j < GameData.viewTileY || j > GameData.viewTileY + 1){
			return true;
		}
		return false;
	}
}
