/**
 * A car in the race, at x, y (16.16 fixed point pixels, its centre). direction is one of sixteen
 * (GameData.directionOf); energy is its speed in 16.16 pixels per second, negative when it
 * reverses. score counts the checkpoints it has passed, and nextWaypoint is its place in the
 * route's order.
 */
public class Actor extends FixedPoint {
	public int direction;
	public int slot;
	public int score;
	public int nextWaypoint;
	public boolean collided;
	public int collisionX;
	public int collisionY;
	public boolean trailVisible;
	protected int energy;
	protected int maxEnergy = 1;

	public int getEnergy() {
		return energy;
	}

	public int getMaxEnergy() {
		return maxEnergy;
	}

	/** Puts the actor at rest at the pixel (px, py), facing direction. */
	public void place(int px, int py, int direction) {
		// Whole pixels are shifted into 16.16, and the actor starts at rest with its race progress
		// cleared.
		x = px << 16;
		y = py << 16;
		this.direction = direction;
		energy = 0;
		score = 0;
		nextWaypoint = 0;
		collided = false;
		trailVisible = false;
	}

	/**
	 * Moves along direction for elapsed milliseconds. A level that is not null stops the actor
	 * before a solid tile: it bounces back at a quarter of its speed and collided is set for
	 * this frame, with the point of impact in collisionX, collisionY.
	 */
	public void move(int elapsed, MapData level) {
		// energy is 16.16 px/s and the table is scaled by 256, so dividing by 256 * 1000 turns
		// milliseconds into seconds. For example, 48 px/s facing 0 for 1000 ms moves 48 << 16. The
		// long keeps the product from overflowing.
		int nx = x + (int) ((long) energy * GameData.cosTable[direction] * elapsed / 256000L);
		// The tables count y upwards, while pixel y grows downwards, so the step is subtracted.
		int ny = y - (int) ((long) energy * GameData.sinTable[direction] * elapsed / 256000L);
		collided = false;
		if (level != null && level.isSolid(nx >> 16, ny >> 16)) {
			collided = true;
			collisionX = nx >> 16;
			collisionY = ny >> 16;
			// Reverses the actor and keeps a quarter of the speed. The actor's position is left
			// unchanged.
			energy = -energy / 4;
			return;
		}
		x = nx;
		y = ny;
	}
}
