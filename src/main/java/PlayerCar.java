/**
 * The player's car. The controls set what the next update does: accelerate, brake (and then
 * reverse), steerLeft, steerRight and holdHandbrake. The car's top speed is
 * GameData.speedTable[slot], its acceleration accelerations[slot] (16.16 pixels per second, per
 * second) and its steering turnTimes[slot] (milliseconds a sixteenth of a turn).
 */
public class PlayerCar extends Actor {
	public static int[] accelerations;
	public static int[] turnTimes;

	private boolean accelerating;
	private boolean braking;
	private boolean handbrake;
	private int steering;
	private int turnTime;

	public void accelerate() {
		accelerating = true;
	}

	public void brake() {
		braking = true;
	}

	public void steerLeft() {
		steering = 1;
	}

	public void steerRight() {
		steering = -1;
	}

	public void holdHandbrake() {
		handbrake = true;
	}

	/** Lets go of every control and stops the car. */
	public void release() {
		accelerating = false;
		braking = false;
		handbrake = false;
		steering = 0;
		turnTime = 0;
		energy = 0;
	}

	public void setSlot(int slot) {
		this.slot = slot;
		maxEnergy = GameData.speedTable[slot];
	}

	public void update(int elapsed, MapData level) {
		int step = accelerations[slot] * elapsed / 1000;
		if (accelerating) {
			energy = Math.min(maxEnergy, energy + step);
		} else if (braking) {
			energy = Math.max(-maxEnergy / 3, energy - 2 * step);
		} else {
			energy = energy > 0 ? Math.max(0, energy - step / 2) : Math.min(0, energy + step / 2);
		}
		if (handbrake) {
			energy = energy > 0 ? Math.max(0, energy - 2 * step) : Math.min(0, energy + 2 * step);
		}
		if (steering != 0 && energy != 0) {
			turnTime += elapsed;
			int sense = energy > 0 ? steering : -steering;
			while (turnTime >= turnTimes[slot]) {
				turnTime -= turnTimes[slot];
				direction = (direction + sense + 16) & 15;
			}
		} else {
			turnTime = 0;
		}
		// the tyres skid when turning near top speed or on the handbrake
		trailVisible = energy != 0 && (handbrake || (steering != 0 && Math.abs(energy) > maxEnergy * 3 / 4));
		move(elapsed, level);
		accelerating = false;
		braking = false;
		handbrake = false;
		steering = 0;
	}
}
