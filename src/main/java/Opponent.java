/**
 * An opponent: drives straight at the middle of its next checkpoint in the route's order, at
 * speedPercents[i] percent of its car's top speed, until it has passed them all.
 */
public class Opponent extends Actor {
	public static int[] mapLinks;
	public static int[] carIds;
	public static int[] speedPercents;

	public Opponent(int index, int px, int py) {
		slot = index << 1;
		maxEnergy = GameData.speedTable[carIds[index % carIds.length]] * speedPercents[index % speedPercents.length] / 100;
		place(px, py, 0);
	}

	public boolean isFinished() {
		return nextWaypoint >= PathData.count;
	}

	public void update(int elapsed) {
		if (isFinished()) {
			energy = 0;
			return;
		}
		int n = PathData.order[nextWaypoint];
		int px = x >> 16;
		int py = y >> 16;
		direction = GameData.directionOf((PathData.startX[n] + PathData.endX[n]) / 2 - px, py - (PathData.startY[n] + PathData.endY[n]) / 2);
		energy = maxEnergy;
		move(elapsed, null);
		if (PathData.isOn(n, x >> 16, y >> 16)) {
			nextWaypoint++;
			score++;
		}
	}
}
