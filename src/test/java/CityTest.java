/*
 * Drives the city of a running race in the emulator. Before each test a race is started and the
 * top-left corner cell's first entity is taken as the junction. hold hides the game so that its
 * loop idles, and the test then steps EntityTable, EntityPool, Pedestrians and ParticleSystem by
 * hand. After each test the canvas is shown again. One test instead watches the running loop for a
 * second. Every test reads and writes the game's static tables directly, so the order matters:
 * set-up, then hold, then edits, then updates.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/** Job 12: traffic lights, traffic, pedestrians, roadside objects and particles in a race. */
public class CityTest {
    private GameModel model;
    /** The junction of the cell at the top left of the view. */
    private int junction;

    /** A race at its start, as the race list starts it. */
    @Before
    public void race() throws Exception {
        // Race 0 of table 2 with car slot 0; this returns once model.mode is 1, so the city is
        // already loaded and updating.
        model = Emulator.race(2, 0, 0);
        GameData.vibrationEnabled = false;
        junction = GameData.cornerTiles[0].entityStart;
    }

    /** Hides the game, so that its loop idles and only the test steps the city. */
    private void hold() throws Exception {
        Display.getDisplay(Emulator.midlet()).setCurrent(new Form("hold"));
        // The extra 600 ms lets an update already under way finish before the test starts changing
        // the city's statics.
        Emulator.waitUntil("hidden", () -> model.mode == 4);
        Thread.sleep(600);
        // The junction tests rely on the cell's first entity being of kind 0, unlike the roadside
        // object that follows it.
        assertEquals(0, EntityTable.kind[junction]);
    }

    @Test
    public void theGameLoopIsPacedDrivesTheTrafficAtItsSpeedAndTurnsTheLights() throws Exception {
        // Takes a snapshot of each corner cell's light frame and of each traffic car's lane and
        // distance before a second of play.
        int[] lights = new int[4], lanes = new int[EntityPool.count], distances = new int[EntityPool.count];
        for (int c = 0; c < 4; c++) {
            lights[c] = EntityTable.frame[GameData.cornerTiles[c].entityStart];
        }
        for (int i = 0; i < lanes.length; i++) {
            lanes[i] = EntityPool.entities[i].lane;
            distances[i] = EntityPool.entities[i].distance;
        }
        int ticks = GameData.tickCount;
        long start = System.currentTimeMillis();
        Thread.sleep(1000);
        long elapsed = System.currentTimeMillis() - start;
        int updates = GameData.tickCount - ticks;
        // This allows at most one update per FRAME_TIME plus two of slack; if FRAME_TIME were 50,
        // a 1000 ms sleep would allow 1 to 22 updates.
        assertTrue(updates + " updates in " + elapsed + " ms", updates > 0 && updates <= elapsed / Midtown.FRAME_TIME + 2);
        boolean driven = false;
        for (int i = 0; i < lanes.length; i++) {
            TrafficCar car = EntityPool.entities[i];
            // Only a car still on its old lane is compared, because entering another lane restarts
            // its distance.
            if (car.lane == lanes[i]) {
                int moved = car.distance - distances[i];
                assertTrue("car " + i + " drove " + moved + " px", moved <= EntityPool.SPEED * (elapsed + 200) / 1000 + 1); // a frame counts at most 200 ms
                // Half a second of travel by any one car is enough to count as driving.
                driven |= moved >= EntityPool.SPEED / 2;
            }
        }
        assertTrue("the traffic drives", driven);
        // Waits up to 15 s for any of the four lights to change.
        Emulator.waitUntil("a light turns", () -> {
            boolean turned = false;
            for (int c = 0; c < 4; c++) {
                turned |= EntityTable.frame[GameData.cornerTiles[c].entityStart] != lights[c];
            }
            return turned;
        });
    }

    @After
    public void show() throws Exception {
        Display.getDisplay(Emulator.midlet()).setCurrent(Emulator.controller().canvas);
    }

    @AfterClass
    public static void stop() throws Exception {
        Emulator.stop();
    }

    /**
     * Returns the first lane whose cellEntity is the given entity; the AssertionError fails the
     * test when no lane has it.
     */
    private int laneInto(int entity) {
        for (int lane = 0; lane < CellData.count; lane++) {
            if (CellData.cellEntity[lane] == entity) {
                return lane;
            }
        }
        throw new AssertionError("no lane into " + entity);
    }

    @Test
    public void lightsTurnEveryFourSecondsToADirectionThatHasALane() throws Exception {
        hold();
        for (int i = 0; i < EntityPool.count; i++) {
            // With no car marked as crossing, nothing holds the light.
            EntityPool.entities[i].junction = -1;
        }
        int before = EntityTable.frame[junction];
        // Moves the light's last change four seconds back, so the next updateTimers is due to turn
        // it.
        EntityTable.lastUpdate[junction] = System.currentTimeMillis() - 4000;
        EntityTable.updateTimers();
        int green = EntityTable.frame[junction];
        assertNotEquals(before, green);
        boolean faced = false;
        for (int lane = 0; lane < CellData.count; lane++) {
            // The new green must equal the facing of at least one lane whose cellEntity is this
            // junction.
            faced |= CellData.cellEntity[lane] == junction && CellData.facing[lane] == green;
        }
        assertTrue(faced);
        // Called again at once, the timer has just restarted, so the light keeps its frame.
        EntityTable.updateTimers();
        assertEquals("not before four seconds", green, EntityTable.frame[junction]);
    }

    @Test
    public void aCarWaitsAtRedCrossesOnGreenAndHoldsTheLightWhileCrossing() throws Exception {
        hold();
        // From here on, EntityPool.update steps only car 0.
        EntityPool.count = 1;
        TrafficCar car = EntityPool.entities[0];
        int lane = laneInto(junction);
        EntityPool.enterLane(car, lane);
        for (int i = 0; i < 10; i++) {
            // Ten frames at SPEED px a second come to SPEED / 2 only if ten frames make half a
            // second.
            EntityPool.update(Midtown.FRAME_TIME);
        }
        assertEquals("drives along its lane at SPEED px a second", EntityPool.SPEED / 2, car.distance);
        // Lane length is the sum of its x and y spans; setting distance to it puts the car at the
        // lane's end.
        int length = Math.abs(CellData.xA[lane] - CellData.xB[lane]) + Math.abs(CellData.yA[lane] - CellData.yB[lane]);
        car.distance = length;
        // Directions are in eighths, so adding 2 gives a quarter turn from the lane's facing,
        // which means red for this lane.
        EntityTable.frame[junction] = (byte) ((CellData.facing[lane] + 2) & 7);
        EntityPool.count = 2;
        TrafficCar next = EntityPool.entities[1];
        EntityPool.enterLane(next, lane);
        next.junction = -1;
        // Ten seconds in 100 ms steps, long enough for the second car to close up behind the
        // stopped one.
        for (int i = 0; i < 100; i++) {
            EntityPool.update(100);
        }
        assertEquals("waits at red", lane, car.lane);
        assertTrue("the next car keeps its distance", length - next.distance >= EntityPool.GAP);
        EntityTable.frame[junction] = (byte) CellData.facing[lane];
        EntityPool.update(100);
        assertNotEquals(lane, car.lane);
        // (facing + 4) & 7 is the opposite direction; for example, facing 6 gives 2.
        assertNotEquals("not back the way it came", (CellData.facing[lane] + 4) & 7, CellData.facing[car.lane]);
        // The crossing car is registered on the junction, which keeps updateTimers from turning
        // the light even though lastUpdate is long past.
        assertSame(car, EntityPool.get(junction));
        int green = EntityTable.frame[junction];
        EntityTable.lastUpdate[junction] = 0;
        EntityTable.updateTimers();
        assertEquals("no change while a car crosses", green, EntityTable.frame[junction]);
    }

    @Test
    public void hittingAPedestrianOrAnObjectStartsItsFallAndMakesDebris() throws Exception {
        hold();
        SpriteGroup cell = GameData.cornerTiles[0];
        int walker = cell.pedestrianStart;
        // Brings the walker's posX up to the current tick, because walking moves it.
        Pedestrians.update(GameData.tickCount);
        // Pedestrian positions are in pixels, while the car's x and y are 16.16 fixed point.
        model.player.x = Pedestrians.posX[walker] << 16;
        model.player.y = Pedestrians.posY[walker] << 16;
        ParticleSystem.count = 0;
        model.updateCity(50);
        assertEquals(1, Pedestrians.timer[walker]);
        assertTrue(ParticleSystem.count > 0);
        // Pedestrians.update counts the fall only while it is below FALL_FRAMES, so 60 more frames
        // leave the counter at 40, not 61.
        for (int i = 0; i < 60; i++) {
            model.updateCity(50);
        }
        assertEquals("the fall ends", Pedestrians.FALL_FRAMES, Pedestrians.timer[walker]);
        // The entity after the junction is a roadside object; a timer of -1 means it is standing.
        int object = cell.entityStart + 1;
        assertNotEquals(0, EntityTable.kind[object]);
        assertEquals("standing", -1, EntityTable.timer[object]);
        model.player.x = EntityTable.posX[object] << 16;
        model.player.y = EntityTable.posY[object] << 16;
        model.updateCity(50);
        model.updateCity(50);
        assertEquals(1, EntityTable.timer[object]);
        // Paints the fallen pedestrian, the hit object and the debris once, so a fault in drawing
        // them fails the test.
        Emulator.paint();
        assertEquals("particles die", 0, countAfter(30));
    }

    /**
     * Steps every particle the given number of frames. update swaps a dead particle with the last
     * live one and rechecks that slot, so count ends as the number of survivors.
     */
    private static int countAfter(int frames) {
        for (int i = 0; i < frames; i++) {
            ParticleSystem.update();
        }
        return ParticleSystem.count;
    }
}
