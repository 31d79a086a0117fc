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

    /** A race at its start, with the game hidden so that its loop idles and only the test steps the city. */
    @Before
    public void raceOnHold() throws Exception {
        model = Emulator.race(2, 0, 0);
        GameData.vibrationEnabled = false;
        Display.getDisplay(Emulator.midlet()).setCurrent(new Form("hold"));
        Emulator.waitUntil("hidden", () -> model.mode == 4);
        Thread.sleep(600);
        junction = GameData.cornerTiles[0].entityStart;
        assertEquals(0, EntityTable.kind[junction]);
    }

    @After
    public void show() throws Exception {
        Display.getDisplay(Emulator.midlet()).setCurrent(Emulator.controller().canvas);
    }

    @AfterClass
    public static void stop() throws Exception {
        Emulator.stop();
    }

    private int laneInto(int entity) {
        for (int lane = 0; lane < CellData.count; lane++) {
            if (CellData.cellEntity[lane] == entity) {
                return lane;
            }
        }
        throw new AssertionError("no lane into " + entity);
    }

    @Test
    public void lightsTurnEveryFourSecondsToADirectionThatHasALane() {
        for (int i = 0; i < EntityPool.count; i++) {
            EntityPool.entities[i].state = -1;
        }
        int before = EntityTable.frame[junction];
        EntityTable.lastUpdate[junction] = System.currentTimeMillis() - 4000;
        EntityTable.updateTimers();
        int green = EntityTable.frame[junction];
        assertNotEquals(before, green);
        boolean faced = false;
        for (int lane = 0; lane < CellData.count; lane++) {
            faced |= CellData.cellEntity[lane] == junction && CellData.facing[lane] == green;
        }
        assertTrue(faced);
        EntityTable.updateTimers();
        assertEquals("not before four seconds", green, EntityTable.frame[junction]);
    }

    @Test
    public void aCarWaitsAtRedCrossesOnGreenAndHoldsTheLightWhileCrossing() {
        EntityPool.count = 1;
        Marker car = EntityPool.entities[0];
        int lane = laneInto(junction);
        EntityPool.enterLane(car, lane);
        EntityPool.update(100);
        assertTrue("drives along its lane", car.distance > 0);
        int length = Math.abs(CellData.xA[lane] - CellData.xB[lane]) + Math.abs(CellData.yA[lane] - CellData.yB[lane]);
        car.distance = length;
        EntityTable.frame[junction] = (byte) ((CellData.facing[lane] + 2) & 7);
        EntityPool.count = 2;
        Marker next = EntityPool.entities[1];
        EntityPool.enterLane(next, lane);
        next.state = -1;
        for (int i = 0; i < 100; i++) {
            EntityPool.update(100);
        }
        assertEquals("waits at red", lane, car.lane);
        assertTrue("the next car keeps its distance", length - next.distance >= EntityPool.GAP);
        EntityTable.frame[junction] = (byte) CellData.facing[lane];
        EntityPool.update(100);
        assertNotEquals(lane, car.lane);
        assertNotEquals("not back the way it came", (CellData.facing[lane] + 4) & 7, CellData.facing[car.lane]);
        assertSame(car, EntityPool.get(junction));
        int green = EntityTable.frame[junction];
        EntityTable.lastUpdate[junction] = 0;
        EntityTable.updateTimers();
        assertEquals("no change while a car crosses", green, EntityTable.frame[junction]);
    }

    @Test
    public void hittingAPedestrianOrAnObjectStartsItsFallAndMakesDebris() throws Exception {
        SpriteGroup cell = GameData.cornerTiles[0];
        int walker = cell.scriptStart;
        ScriptData.update(GameData.tickCount);
        model.player.x = ScriptData.posX[walker] << 16;
        model.player.y = ScriptData.posY[walker] << 16;
        ParticleSystem.count = 0;
        model.updateCity(50);
        assertEquals(1, ScriptData.timer[walker]);
        assertTrue(ParticleSystem.count > 0);
        for (int i = 0; i < 60; i++) {
            model.updateCity(50);
        }
        assertEquals("the fall ends", ScriptData.FALL_FRAMES, ScriptData.timer[walker]);
        int object = cell.entityStart + 1;
        assertNotEquals(0, EntityTable.kind[object]);
        assertEquals("standing", -1, EntityTable.timer[object]);
        model.player.x = EntityTable.posX[object] << 16;
        model.player.y = EntityTable.posY[object] << 16;
        model.updateCity(50);
        model.updateCity(50);
        assertEquals(1, EntityTable.timer[object]);
        Emulator.paint();
        assertEquals("particles die", 0, countAfter(30));
    }

    private static int countAfter(int frames) {
        for (int i = 0; i < frames; i++) {
            ParticleSystem.update();
        }
        return ParticleSystem.count;
    }
}
