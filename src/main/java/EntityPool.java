/**
 * The traffic: cars (TrafficCar) that drive along the lanes from junction to junction, keep their
 * distance to the car ahead, wait where the junction's light does not face their lane, and take
 * an outgoing lane of the junction at random. A junction outside the four cells around the view keeps no light, so it is crossed
 * freely.
 */
public class EntityPool {
	public static final int MAX_CARS = 12;
	/** Speed in pixels per second. */
	public static final int SPEED = 48;
	/** The room a car keeps to the car ahead, in pixels. */
	public static final int GAP = 22;

	public static TrafficCar[] entities = new TrafficCar[MAX_CARS];
	public static int count;
	private static TrafficCar idle = new TrafficCar();
	private static int seed = 1;

	/** The car crossing the junction, or one whose junction is -1 when none is. */
	public static TrafficCar get(int entity) {
		for (int i = 0; i < count; i++) {
			// An id of -1 marks a car as not in use.
			if (entities[i].id != -1 && entities[i].junction == entity) {
				return entities[i];
			}
		}
		return idle;
	}

	/** Puts a car at the start of every few lanes that lead to a junction. */
	public static void spawn() {
		count = 0;
		// Only every third lane is tried, and it stops once MAX_CARS cars are placed.
		for (int lane = 0; lane < CellData.count && count < MAX_CARS; lane += 3) {
			if (CellData.cellEntity[lane] != -1) {
				// Cars are reused from an earlier spawn and only created once.
				if (entities[count] == null) {
					entities[count] = new TrafficCar();
				}
				TrafficCar m = entities[count];
				m.id = count;
				m.type = count % 3;
				m.junction = -1;
				enterLane(m, lane);
				count++;
			}
		}
	}

	static void enterLane(TrafficCar m, int lane) {
		m.lane = lane;
		m.distance = 0;
		// Traffic positions are 24.8 fixed point pixels.
		m.posX = CellData.xB[lane] << 8;
		m.posY = CellData.yB[lane] << 8;
		m.direction = CellData.facing[lane];
	}

	/** Moves every car by elapsed milliseconds. */
	public static void update(int elapsed) {
		for (int i = 0; i < count; i++) {
			TrafficCar m = entities[i];
			if (m.id == -1) {
				continue;
			}
			int lane = m.lane;
			// The lane's length is taken as |dx| + |dy| pixels.
			int length = Math.abs(CellData.xA[lane] - CellData.xB[lane]) + Math.abs(CellData.yA[lane] - CellData.yB[lane]);
			int junction = CellData.cellEntity[lane];
			if (m.distance >= length) {
				// at the stop line: wait for the light, then cross into an outgoing lane
				if (junction != -1 && (EntityTable.isOutsideCell(junction) || EntityTable.frame[junction] == CellData.facing[lane])) {
					int next = pickOutgoing(junction, lane);
					if (next != -1) {
						m.junction = junction;
						enterLane(m, next);
					}
				}
				// The car stays at the stop line while it waits, or when no outgoing lane can be
				// found.
				continue;
			}
			// After 24 px into the new lane, the car no longer counts as crossing its junction for
			// get().
			if (m.distance > 24) {
				m.junction = -1;
			}
			// the part of a pixel left over is kept for the next frame
			m.travel += SPEED * elapsed;
			// Whole pixels only. Math.max keeps a car from rolling back when the car ahead is
			// nearer than GAP. For example, 48 * 50 ms gives 2400, so the car moves 2 px and 400
			// is kept.
			m.distance = Math.max(m.distance, Math.min(limit(i, length), m.distance + m.travel / 1000));
			m.travel %= 1000;
			// Math.max(1, length) avoids dividing by zero on a lane whose ends coincide.
			m.posX = (CellData.xB[lane] << 8) + (CellData.xA[lane] - CellData.xB[lane]) * (m.distance << 8) / Math.max(1, length);
			m.posY = (CellData.yB[lane] << 8) + (CellData.yA[lane] - CellData.yB[lane]) * (m.distance << 8) / Math.max(1, length);
		}
	}

	/** How far along its lane the car may go: the stop line, or GAP short of the car ahead. */
	static int limit(int i, int length) {
		TrafficCar m = entities[i];
		int limit = length;
		for (int k = 0; k < count; k++) {
			TrafficCar o = entities[k];
			// When two cars are at the same distance, the lower index counts as ahead, so they
			// cannot both wait for each other.
			if (k != i && o.id != -1 && o.lane == m.lane && (o.distance > m.distance || (o.distance == m.distance && k < i))) {
				// This can fall below zero. update then keeps the car where it is.
				limit = Math.min(limit, o.distance - GAP);
			}
		}
		return limit;
	}

	/** An outgoing lane of the junction, not the way back; -1 when there is none. */
	static int pickOutgoing(int junction, int lane) {
		int first = EntityTable.indexStart[junction];
		int n = EntityTable.indexCount[junction];
		// A linear congruential step. Overflow wraps, and >>> 16 takes the non-negative high bits.
		seed = seed * 1103515245 + 12345;
		// Math.max(1, n) avoids a modulo by zero. With n 0 the loop never runs and -1 is returned.
		int start = (seed >>> 16) % Math.max(1, n);
		for (int k = 0; k < n; k++) {
			int part = EntityTable.partIdsB[first + (start + k) % n];
			// A lane facing opposite to the arriving one would be a U-turn, so it is skipped.
			if (part != -1 && CellData.facing[part] != ((CellData.facing[lane] + 4) & 7)) {
				return part;
			}
		}
		return -1;
	}
}
