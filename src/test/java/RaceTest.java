/*
 * Checks a running race: winning, running out of time, opponents and ranking, the pause menu, and
 * the player car's driving limits. Most tests load a race with Emulator.race, then force the
 * outcome by writing into the model, such as moving the player onto a checkpoint or shortening the
 * time left, and wait for the game loop to react. The model's mode is read as the race phase: 1
 * while racing, 2 after a win, 3 after a failure, 4 while paused. The last three tests call
 * PlayerCar and passCheckpoints directly, with the race paused or with a car of their own.
 */
import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.Test;

/** Jobs 10 and 11: driving, the route, opponents, time, results and the pause menu. */
public class RaceTest {
    @AfterClass
    public static void stop() throws Exception {
        Emulator.stop();
    }

    /** Puts the player on checkpoint n and waits until the race has counted it. */
    private static void passCheckpoint(GameModel model, int n) throws Exception {
        // A checkpoint counts once the score rises; the wait also ends when the race leaves mode
        // 1, since the last checkpoint finishes it. The player goes to the line's midpoint, for a
        // line from (304, 112) to (336, 112) that is (320, 112), shifted into 16.16.
        int score = model.player.score;
        model.player.x = ((PathData.startX[n] + PathData.endX[n]) / 2) << 16;
        model.player.y = ((PathData.startY[n] + PathData.endY[n]) / 2) << 16;
        Emulator.waitUntil("checkpoint " + n, () -> model.player.score > score || model.mode != 1);
    }

    /**
     * bestTimes[0][0] is cleared first, so the win must write a new best time. Passing every
     * checkpoint in PathData.order ends the race in mode 2 in first place. FIRE after the results
     * reaches state 17, where table 3's first entry is marked 2 and car 1 opens; FIRE again
     * returns to the race list on entry 1. The last block wipes those three values and calls
     * GameData.load, so they can only come back from what the game saved.
     */
    @Test
    public void aWonStreetRaceKeepsItsBestTimeOpensTheNextAndSaves() throws Exception {
        GameData.bestTimes[0][0] = 0;
        GameModel model = Emulator.race(3, 0, 0);
        // UP is held until the car has some energy, so it is moving when the checkpoints are
        // passed, and then released.
        Emulator.key(Emulator.UP, true);
        Emulator.waitUntil("speed", () -> model.player.getEnergy() > 0);
        Emulator.key(Emulator.UP, false);
        Emulator.paint();
        for (int i = 0; i < PathData.count; i++) {
            passCheckpoint(model, PathData.order[i]);
        }
        assertEquals(2, model.mode);
        assertEquals(1, model.position);
        assertTrue(GameData.bestTimes[0][0] > 0);
        assertEquals(model.raceTime, GameData.bestTimes[0][0]);
        Emulator.waitUntil("the results", () -> model.resultDelay <= 0);
        Emulator.paint();
        Emulator.pressTo(Emulator.FIRE, 17);
        assertEquals(2, GameData.unlocked[3][0]);
        assertFalse("the next car is open", GameData.locked[1]);
        Emulator.paint();
        Emulator.pressTo(Emulator.FIRE, 7);
        assertEquals(1, GameData.menuIndex);
        int best = GameData.bestTimes[0][0];
        GameData.locked[1] = true;
        GameData.unlocked[3][0] = 0;
        GameData.bestTimes[0][0] = 0;
        GameData.load();
        assertFalse("saved", GameData.locked[1]);
        assertEquals(2, GameData.unlocked[3][0]);
        assertEquals(best, GameData.bestTimes[0][0]);
    }

    @Test
    public void runningOutOfTimeFailsAndTheRaceCanBeRetried() throws Exception {
        GameModel model = Emulator.race(3, 1, 0);
        // A small timeLeft makes the clock run out soon; after the results, BACK reloads the race
        // through state 19, and the fresh race has score 0 and raceStep 4.
        model.timeLeft = 30;
        Emulator.waitUntil("failed", () -> model.mode == 3);
        Emulator.waitUntil("the results", () -> model.resultDelay <= 0);
        Emulator.paint();
        Emulator.pressTo(Emulator.BACK, 19);
        assertEquals(0, model.player.score);
        assertEquals(4, model.raceStep);
    }

    /**
     * Waiting for the first rival's x to change shows opponents move on their own. Giving it score
     * 2 and waypoint 2 puts it ahead of the player, who has passed nothing, so the ranking must
     * put it first and the player lower, with positionTime set within the last three seconds.
     * Setting the second rival's waypoint to PathData.count makes it finish the route, and the
     * race is lost, mode 3.
     */
    @Test
    public void opponentsDriveTheRouteAndRankingFollowsProgress() throws Exception {
        GameModel model = Emulator.race(0, 0, 1);
        Opponent rival = GameData.opponents[0];
        int x = rival.x;
        Emulator.waitUntil("the rival moving", () -> rival.x != x);
        rival.score = 2;
        rival.nextWaypoint = 2;
        Emulator.waitUntil("the player behind", () -> model.ranking[0] == rival && model.position > 1);
        assertTrue(System.currentTimeMillis() - model.positionTime < 3000);
        GameData.opponents[1].nextWaypoint = PathData.count;
        Emulator.waitUntil("lost to a rival", () -> model.mode == 3);
    }

    /**
     * Key code 42 is '*', the Back key, and it pauses. UP from entry 0 wraps to entry 4 and DOWN
     * back to 0, so the menu has five entries. Entry 0 resumes, and '#' toggles the minimap while
     * racing. Entries 2 and 3 open states 9 and 15, and BACK from either returns to the paused
     * race in state 5. Entry 1 restarts through loading, state 19, and the last entry quits to
     * state 4.
     */
    @Test
    public void pauseMenuWrapsAndEachEntryDoesItsJob() throws Exception {
        GameModel model = Emulator.race(2, 0, 0);
        Emulator.press(42);
        Emulator.waitUntil("paused", () -> model.mode == 4);
        Emulator.paint();
        Emulator.press(Emulator.UP);
        Emulator.waitUntil("the last entry", () -> GameData.menuIndex == 4);
        Emulator.press(Emulator.DOWN);
        Emulator.waitUntil("the first entry", () -> GameData.menuIndex == 0);
        Emulator.press(Emulator.FIRE);
        Emulator.waitUntil("resumed", () -> model.mode == 1);
        boolean minimap = TileMapRenderer.showMinimap;
        Emulator.press('#');
        Emulator.waitUntil("minimap toggled", () -> TileMapRenderer.showMinimap != minimap);
        // options and help return into the paused race
        Emulator.press(Emulator.BACK);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.pressTo(Emulator.FIRE, 9);
        Emulator.pressTo(Emulator.BACK, 5);
        assertEquals(4, model.mode);
        // The loop relies on the cursor wrapping, so it reaches entry 3 from wherever the cursor
        // stands.
        while (GameData.menuIndex != 3) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.pressTo(Emulator.FIRE, 15);
        Emulator.pressTo(Emulator.BACK, 5);
        // restart loads the race again; quit goes to the menu
        GameData.menuIndex = 1;
        Emulator.pressTo(Emulator.FIRE, 19);
        Emulator.pressTo(Emulator.FIRE, 5);
        Emulator.waitUntil("the start", () -> model.mode == 1);
        Emulator.press(Emulator.BACK);
        Emulator.press(Emulator.UP);
        Emulator.pressTo(Emulator.FIRE, 4);
    }

    /**
     * At rest, steering does not turn the car. A hundred 100 ms updates of acceleration end
     * exactly at the top energy, and with direction 0 the car moves along +x. Steering left for
     * two turnTimes of slot 2 turns it two sixteenths, 0 to 2, and at speed it leaves a skid
     * trail. Braking long enough takes the energy down to minus a third of the top, and reversing
     * steers the other way: one turnTime takes the direction from 2 to 1.
     */
    @Test
    public void speedSteeringAndReverseHaveTheirLimits() {
        PlayerCar car = new PlayerCar();
        car.setSlot(2);
        car.place(100, 100, 0);
        car.steerLeft();
        car.update(500, null);
        assertEquals("no turning at rest", 0, car.direction);
        for (int i = 0; i < 100; i++) {
            car.accelerate();
            car.update(100, null);
        }
        assertEquals(car.getMaxEnergy(), car.getEnergy());
        assertTrue("moved right", car.x > 100 << 16);
        car.steerLeft();
        car.update(PlayerCar.turnTimes[2] * 2, null);
        assertEquals("two sixteenths to the left", 2, car.direction);
        assertTrue("skids at speed", car.trailVisible);
        for (int i = 0; i < 100; i++) {
            car.brake();
            car.update(100, null);
        }
        // Integer division rounds the reverse limit toward zero.
        assertEquals(-car.getMaxEnergy() / 3, car.getEnergy());
        car.steerLeft();
        car.update(PlayerCar.turnTimes[2], null);
        assertEquals("reversing steers the other way", 1, car.direction);
    }

    /**
     * BACK is the pause key, as the pause test shows, and a separate car is placed on the start at
     * direction 4, a quarter turn, which must lower y on every step until collided is set. The car
     * then stands on a free tile, the recorded collision point is solid, and its energy is
     * negative, the bounce.
     */
    @Test
    public void aBlockStopsTheCarAndBouncesItBack() throws Exception {
        GameModel model = Emulator.race(2, 0, 0);
        Emulator.press(Emulator.BACK);
        PlayerCar car = new PlayerCar();
        car.setSlot(0);
        car.place(152, 120, 4);
        while (!car.collided) {
            int y = car.y;
            car.accelerate();
            car.update(50, model.level);
            assertTrue("drives north", car.collided || car.y < y);
        }
        assertFalse(model.level.isSolid(car.x >> 16, car.y >> 16));
        assertTrue(model.level.isSolid(car.collisionX, car.collisionY));
        assertTrue("bounced", car.getEnergy() < 0);
    }

    /**
     * With the race paused, passCheckpoints is called by hand. The player put on the second
     * checkpoint of the order scores nothing. Put on the first, 11 px below its line, the score
     * becomes 1, PathData.current moves to the second, and bit 0 of the first one's flags is
     * cleared.
     */
    @Test
    public void orderedCheckpointsCountOnlyInTheirTurn() throws Exception {
        GameModel model = Emulator.race(3, 0, 0);
        Emulator.press(Emulator.BACK);
        Emulator.waitUntil("paused", () -> model.mode == 4);
        int second = PathData.order[1];
        model.player.x = ((PathData.startX[second] + PathData.endX[second]) / 2) << 16;
        model.player.y = PathData.startY[second] << 16;
        model.passCheckpoints();
        assertEquals(0, model.player.score);
        int first = PathData.order[0];
        model.player.x = ((PathData.startX[first] + PathData.endX[first]) / 2) << 16;
        model.player.y = (PathData.startY[first] + 11) << 16;
        model.passCheckpoints();
        assertEquals(1, model.player.score);
        assertEquals(second, PathData.current);
        assertEquals(0, PathData.flags[first] & 1);
    }
}
