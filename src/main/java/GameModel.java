import java.io.DataInputStream;
import java.io.EOFException;

/**
 * The race. raceIndex is the table (0, 1 story races, 2 time trials, 3 street races) and cursor
 * the entry in it; mode is the phase: 0 countdown, 1 driving, 2 won, 3 failed, 4 paused.
 * advance loads a race in four steps (raceStep 0 to 4); updateModel runs it.
 */
public class GameModel {
	public static boolean showTraffic = true;
	/** How long the countdown runs before the race starts, in milliseconds. */
	public static final int COUNTDOWN = 4 * 800;
	/** How long the cars run on after the end before the results show, in milliseconds. */
	public static final int RESULT_DELAY = 1500;

	public int mode;
	public int raceIndex;
	public byte cursor;
	public int raceStep;
	public long modeStartTime;
	public PlayerCar player;
	public MapData level;
	public CellData map;
	public Actor[] ranking;
	/** The player's place, and when it last changed. */
	public int position;
	public long positionTime;
	/** Race time in hundredths of a second; time left and result delay in milliseconds. */
	public int raceTime;
	public int resultDelay;
	public int timeLeft;

	private int raceMillis;
	private int timeLimit;
	private int levelNumber;
	private int levelType;
	private int startX;
	private int startY;
	private int startDirection;
	private DataInputStream raceStream;
	private DataInputStream levelStream;
	private int crashSound;
	private int checkpointSound;
	private int skidSound;

	public void init() {
		player = new PlayerCar();
		ranking = new Actor[] {player};
		crashSound = SoundManager.loadTone("/crash.mid");
		checkpointSound = SoundManager.loadTone("/checkpoint.mid");
		skidSound = SoundManager.loadEffect("/skid.amr");
	}

	/**
	 * Reads the next whole number from a race file; whatever stands between numbers, such as
	 * the words that name them, is passed over.
	 */
	public static int readRaceValue(DataInputStream dis) throws Exception {
		int c = dis.read();
		// A '-' starts a number even inside a word, and a lone '-' reads as 0. Digits inside words
		// are read as numbers too.
		while (c != -1 && c != '-' && (c < '0' || c > '9')) {
			c = dis.read();
		}
		if (c == -1) {
			throw new EOFException();
		}
		boolean negative = c == '-';
		if (negative) {
			c = dis.read();
		}
		int value = 0;
		while (c >= '0' && c <= '9') {
			// The character that ends the number is consumed. For example, "time: -12;" gives -12
			// and also consumes the ';'.
			value = value * 10 + c - '0';
			c = dis.read();
		}
		return negative ? -value : value;
	}

	public void selectRace(int table, byte race) {
		raceIndex = table;
		cursor = race;
	}

	public void setSlot(byte slot) {
		player.setSlot(slot);
	}

	/**
	 * The story tables show a briefing before and after each race, mark their checkpoints with
	 * signs and cannot be retried at once.
	 */
	public boolean isStoryRace() {
		return raceIndex < 2;
	}

	public void accelerate() {
		if (mode == 1) {
			player.accelerate();
		}
	}

	public void brake() {
		if (mode == 1) {
			player.brake();
		}
	}

	public void steerLeft() {
		if (mode == 1) {
			player.steerLeft();
		}
	}

	public void steerRight() {
		if (mode == 1) {
			player.steerRight();
		}
	}

	/**
	 * One step of loading race file number race of the table: 0 the race file, 1 its level's
	 * tiles, 2 the cell grid with lanes, junctions, objects, pedestrians and traffic, 3 the
	 * player's start, the route and the opponents.
	 */
	public void advance(int race) {
		try {
			switch (raceStep) {
			case 0:
				// For example, table 2, race 7 opens "/race_2_07.asc".
				raceStream = new DataInputStream(getClass().getResourceAsStream("/race_" + raceIndex + (race < 10 ? "_0" : "_") + race + ".asc"));
				// The first value in the file is not used.
				readRaceValue(raceStream);
				levelNumber = readRaceValue(raceStream);
				levelType = readRaceValue(raceStream);
				// The file gives seconds.
				timeLimit = readRaceValue(raceStream) * 1000;
				PathData.mode = readRaceValue(raceStream);
				startX = readRaceValue(raceStream);
				startY = readRaceValue(raceStream);
				startDirection = readRaceValue(raceStream);
				break;
			case 1:
				levelStream = new DataInputStream(getClass().getResourceAsStream("/level_" + levelNumber + ".dat"));
				level = MapData.load(levelStream, levelType);
				break;
			case 2:
				// The level width in 16 px tiles is rounded up to whole cells. For example, 50
				// tiles is 800 px, and with tileSize 128 that gives 7 cells.
				GameData.mapSize = (level.width * 16 + GameData.tileSize - 1) / GameData.tileSize;
				map = new CellData(GameData.mapSize);
				// These reads must follow the file's order. spawn comes after them because it
				// needs the lanes' junctions.
				CellData.load(levelStream);
				EntityTable.load(levelStream, map.tiles, GameData.mapSize, GameData.tileSize);
				EntityTable.loadKinds(levelStream);
				Pedestrians.load(levelStream, map.tiles);
				levelStream.close();
				EntityPool.spawn();
				ParticleSystem.count = 0;
				break;
			case 3:
				player.place(startX, startY, startDirection);
				PathData.load(raceStream, map.tiles);
				int opponents = readRaceValue(raceStream);
				GameData.opponents = new Opponent[opponents];
				ranking = new Actor[opponents + 1];
				ranking[0] = player;
				for (int i = 0; i < opponents; i++) {
					GameData.opponents[i] = new Opponent(i, readRaceValue(raceStream), readRaceValue(raceStream));
					ranking[i + 1] = GameData.opponents[i];
				}
				raceStream.close();
				resetTimers();
				break;
			}
			// The step only advances when it succeeded; a failure is rethrown.
			raceStep++;
		} catch (Exception e) {
			throw new RuntimeException("race " + raceIndex + "/" + race + ": " + e);
		}
	}

	/** Sets the race clock back to the start. */
	public void resetTimers() {
		raceMillis = 0;
		raceTime = 0;
		timeLeft = timeLimit;
		resultDelay = 0;
		GameData.messageTimer = 0;
		rank();
		positionTime = 0;
	}

	public void updateModel(int elapsed) {
		if (GameData.messageTimer > 0) {
			// This counts frames, not milliseconds.
			GameData.messageTimer--;
		}
		switch (mode) {
		case 0:
			// The countdown follows the wall clock, not elapsed.
			if (System.currentTimeMillis() - modeStartTime >= COUNTDOWN) {
				mode = 1;
			}
			return;
		// While paused, nothing moves, including the city.
		case 4:
			return;
		case 1:
			drive(elapsed);
			break;
		// Once the race is won or failed, only the player rolls on while resultDelay runs down.
		default:
			resultDelay -= elapsed;
			player.update(elapsed, level);
			break;
		}
		updateCity(elapsed);
	}

	private void drive(int elapsed) {
		player.update(elapsed, level);
		if (player.collided) {
			crash(player.collisionX, player.collisionY);
		}
		boolean opponentFinished = false;
		for (int i = 0; i < GameData.opponents.length; i++) {
			GameData.opponents[i].update(elapsed);
			opponentFinished |= GameData.opponents[i].isFinished();
		}
		passCheckpoints();
		raceMillis += elapsed;
		raceTime = raceMillis / 10;
		timeLeft -= elapsed;
		rank();
		// A win is checked first, so reaching the last checkpoint on the frame time runs out still
		// wins.
		if (player.score >= PathData.count) {
			mode = 2;
			resultDelay = RESULT_DELAY;
			if (raceIndex >= 2) {
				// Table 2 keeps its times in row 1 and table 3 in row 0. A stored 0 means no time
				// yet.
				int[] best = GameData.bestTimes[raceIndex == 2 ? 1 : 0];
				if (best[cursor] == 0 || raceTime < best[cursor]) {
					best[cursor] = raceTime;
				}
			}
		} else if (timeLeft <= 0 || opponentFinished) {
			mode = 3;
			resultDelay = RESULT_DELAY;
		}
		if (mode != 1) {
			SoundManager.stopTone(skidSound);
			SoundManager.stopEffect(crashSound);
		}
	}

	/** The player passes its next checkpoint (mode 1) or any one still open (mode 0). */
	void passCheckpoints() {
		int px = player.x >> 16;
		int py = player.y >> 16;
		boolean passed = false;
		if (PathData.mode == 1) {
			// Bit 0 of flags marks a checkpoint still open. In mode 1 checkpoints must be passed
			// in route order.
			if (player.nextWaypoint < PathData.count && PathData.isOn(PathData.order[player.nextWaypoint], px, py)) {
				PathData.flags[PathData.order[player.nextWaypoint]] &= ~1;
				player.nextWaypoint++;
				passed = true;
			}
			// After the last checkpoint, current stays on it.
			PathData.current = PathData.order[Math.min(player.nextWaypoint, PathData.count - 1)];
		} else {
			// In this mode several checkpoints can be passed in one frame, and each one adds to
			// nextWaypoint.
			for (int i = 0; i < PathData.count; i++) {
				if ((PathData.flags[i] & 1) != 0 && PathData.isOn(i, px, py)) {
					PathData.flags[i] &= ~1;
					player.nextWaypoint++;
					passed = true;
				}
			}
			int nearest = PathData.nearest(px, py);
			// When nearest returns -1, current keeps its last value.
			if (nearest != -1) {
				PathData.current = nearest;
			}
		}
		if (passed) {
			player.score = player.nextWaypoint;
			GameData.messageTimer = 40;
			SoundManager.playEffect(checkpointSound, 0);
		}
	}

	/** Checkpoint distance still to go for an actor's next checkpoint, squared. */
	private int remaining(Actor a) {
		if (a.nextWaypoint >= PathData.count) {
			return 0;
		}
		// In mode 0 the player is measured to current, while opponents follow the route order.
		int n = a == player && PathData.mode == 0 ? PathData.current : PathData.order[a.nextWaypoint];
		return PathData.distance(n, a.x >> 16, a.y >> 16);
	}

	/** Orders the actors by checkpoints passed, then by distance to the next one. */
	void rank() {
		// This is an insertion sort. Actors that tie keep their previous order, so places do not
		// flicker.
		for (int i = 1; i < ranking.length; i++) {
			Actor a = ranking[i];
			int j = i;
			while (j > 0 && (a.score > ranking[j - 1].score || (a.score == ranking[j - 1].score && remaining(a) < remaining(ranking[j - 1])))) {
				ranking[j] = ranking[j - 1];
				j--;
			}
			ranking[j] = a;
		}
		for (int i = 0; i < ranking.length; i++) {
			// positionTime changes only when the place changes.
			if (ranking[i] == player && position != i + 1) {
				position = i + 1;
				positionTime = System.currentTimeMillis();
			}
		}
	}

	private void crash(int x, int y) {
		for (int i = 0; i < 3; i++) {
			// Three particles are spread sideways by -1, 0 and +1.
			ParticleSystem.spawn(x, y, i - 1, -1, 2, 10);
		}
		SoundManager.playEffect(crashSound, 0);
		Midtown.vibrate(0, 200);
	}

	/**
	 * The city around the view: lights, traffic, pedestrians, roadside objects and particles,
	 * and what the player's car hits of them.
	 */
	void updateCity(int elapsed) {
		EntityTable.updateTimers();
		EntityTable.updateAnimations();
		EntityPool.update(elapsed);
		Pedestrians.update(GameData.tickCount);
		ParticleSystem.update();
		int px = player.x >> 16;
		int py = player.y >> 16;
		// Only the four cells around the view are checked for hits.
		for (int c = 0; c < 4; c++) {
			SpriteGroup cell = GameData.cornerTiles[c];
			for (int n = cell.entityStart; n < cell.entityStart + cell.entityCount; n++) {
				int k = EntityTable.kind[n];
				// Kind 0 is never hit. timer -1 marks an object not yet hit; setting it to 0 makes
				// each one hit once. The hit box is half the width plus 6 px across and 10 px
				// vertically.
				if (k != 0 && EntityTable.timer[n] == -1 && Math.abs(EntityTable.posX[n] - px) < EntityTable.width[k] / 2 + 6
						&& Math.abs(EntityTable.posY[n] - py) < 10) {
					EntityTable.timer[n] = 0;
					crash(EntityTable.posX[n], EntityTable.posY[n]);
				}
			}
			for (int n = cell.pedestrianStart; n < cell.pedestrianStart + cell.pedestrianCount; n++) {
				// Pedestrians with timer 0 can be hit, and 1 marks them as hit.
				if (Pedestrians.timer[n] == 0 && Math.abs(Pedestrians.posX[n] - px) < 8 && Math.abs(Pedestrians.posY[n] - py) < 10) {
					Pedestrians.timer[n] = 1;
					crash(Pedestrians.posX[n], Pedestrians.posY[n]);
				}
			}
		}
		if (player.trailVisible) {
			// A trail particle is spawned every fourth tick.
			if ((GameData.tickCount & 3) == 0) {
				ParticleSystem.spawn(px, py + 6, 0, -1, 0, 12);
			}
			SoundManager.playTone(skidSound, 1);
		}
	}
}
