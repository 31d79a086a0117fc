/*
 * Drives the running game through the emulator helper to check the race list, car choice, briefing
 * and race loading, asserting on the static GameData fields and the GameModel after key presses.
 * Each test starts from the main menu through the @Before hook, and the emulator is stopped once
 * after the last test. Presses are checked against state numbers: 7 for the race list, 8 for the
 * car choice, 16 and 19 on the way into a race, 5 once it is loaded. The last two tests read
 * parsed results directly, one from a hand-made race stream, the other from the level loaded by
 * Emulator.race.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/** Jobs 7 to 9: the race list, car choice, briefing and loading a race. */
public class RaceSelectionTest {
    /**
     * Going back to the main menu before each test keeps the tests independent of their order,
     * since they share one running game and its static state.
     */
    @Before
    public void toMainMenu() throws Exception {
        Emulator.mainMenu();
    }

    /**
     * Runs once after every test of the class.
     */
    @AfterClass
    public static void stop() throws Exception {
        Emulator.stop();
    }

    /**
     * Checks that a refused action leaves the game where it was: the 150 ms pause gives the game
     * time to react to the press before GameData.currentState is compared.
     */
    private static void stays(int state) throws Exception {
        Thread.sleep(150);
        assertEquals(state, GameData.currentState);
    }

    /**
     * Entering the race list shows table 1, and FIRE on its entry stays in state 7, so that entry
     * is locked. RIGHT moves to table 0 with the detail index reset to 0; five DOWN presses stop
     * at index 3, the last entry, instead of wrapping. FIRE there is refused too, LEFT returns to
     * table 1 with the cursor back on entry 0, and BACK leaves for state 4.
     */
    @Test
    public void raceListSwitchesTablesClampsAndRefusesLockedEntries() throws Exception {
        GameModel model = Emulator.model();
        Emulator.menuTo(0, 7);
        assertEquals(1, model.raceIndex);
        // Painting runs this screen's draw code; nothing is asserted about the picture.
        Emulator.paint();
        Emulator.press(Emulator.FIRE);
        stays(7);
        Emulator.press(Emulator.RIGHT);
        Emulator.waitUntil("table 0", () -> model.raceIndex == 0);
        assertEquals(0, GameData.detailIndex);
        for (int i = 0; i < 5; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.waitUntil("the last entry", () -> GameData.menuIndex == 3);
        assertEquals("the detail of race_0_04.asc", 3, GameData.detailIndex);
        Emulator.paint();
        Emulator.press(Emulator.FIRE);
        stays(7);
        Emulator.press(Emulator.LEFT);
        // Switching tables also resets the cursor to the first entry.
        Emulator.waitUntil("table 1", () -> model.raceIndex == 1 && GameData.menuIndex == 0);
        Emulator.pressTo(Emulator.BACK, 4);
    }

    /**
     * Table 0's first entry is open, so FIRE leads on to state 16 and then 19. The asserts check
     * the loaded race: raceStep 4, a level 52 tiles wide, four map cells, four checkpoints, two
     * opponents and the player in slot 1.
     */
    @Test
    public void briefingThenLoadingOpensTheRaceAtItsStart() throws Exception {
        GameModel model = Emulator.model();
        Emulator.menuTo(0, 7);
        Emulator.press(Emulator.RIGHT);
        Emulator.pressTo(Emulator.FIRE, 16);
        Emulator.paint();
        Emulator.pressTo(Emulator.FIRE, 19);
        assertEquals(4, model.raceStep);
        assertEquals(52, model.level.width);
        assertEquals(4, GameData.mapSize);
        assertEquals(4, PathData.count);
        assertEquals(2, GameData.opponents.length);
        assertEquals(1, model.player.slot);
        // Positions are 16.16 fixed point, so shifting right by 16 gives whole pixels; the start
        // (152, 120) is centre(0) + 40 and centre(0) + 8, with centre(0) = 7 * 16 = 112.
        assertEquals(152, model.player.x >> 16);
        assertEquals(120, model.player.y >> 16);
        Emulator.paint();
        // After loading the model is in mode 0, and it reaches mode 1 with no further key press.
        Emulator.pressTo(Emulator.FIRE, 5);
        assertEquals(0, model.mode);
        Emulator.paint();
        Emulator.waitUntil("GO", () -> model.mode == 1);
    }

    /**
     * Main-menu entry 1 leads to the race list on table 3; FIRE enters the car choice, state 8.
     * FIRE on the second car stays in state 8, so it is locked. After LEFT, BACK and FIRE again,
     * the first car is chosen: the loaded race puts the player in slot 0, with three opponents,
     * and its top energy equals the first entry of speedTable.
     */
    @Test
    public void carChoiceRefusesLockedCarsAndLoadsTheChosenOne() throws Exception {
        GameModel model = Emulator.model();
        Emulator.menuTo(1, 7);
        assertEquals(3, model.raceIndex);
        Emulator.pressTo(Emulator.FIRE, 8);
        Emulator.press(Emulator.RIGHT);
        Emulator.waitUntil("the second car", () -> GameData.menuIndex == 1);
        Emulator.paint();
        Emulator.press(Emulator.FIRE);
        stays(8);
        Emulator.press(Emulator.LEFT);
        Emulator.pressTo(Emulator.BACK, 7);
        Emulator.pressTo(Emulator.FIRE, 8);
        Emulator.pressTo(Emulator.FIRE, 19);
        assertEquals(0, model.player.slot);
        assertEquals(3, GameData.opponents.length);
        assertEquals(GameData.speedTable[0], model.player.getMaxEnergy());
    }

    /**
     * readRaceValue skips the word before a number and also reads a number that follows another on
     * the same line, as the second and third calls show; once the text runs out it throws
     * EOFException instead of returning a value.
     */
    @Test
    public void raceValuesAreReadPastTheirWords() throws Exception {
        DataInputStream race = new DataInputStream(new ByteArrayInputStream("detail 3\nstart -12 40".getBytes()));
        assertEquals(3, GameModel.readRaceValue(race));
        assertEquals(-12, GameModel.readRaceValue(race));
        assertEquals(40, GameModel.readRaceValue(race));
        try {
            GameModel.readRaceValue(race);
            fail("read past the end");
        } catch (EOFException expected) {
        }
    }

    /**
     * Level coordinates are in pixels: (0, 0) lies in a block, (152, 120) on the start road, and a
     * point outside the level counts as solid. The minimap is as wide as the level in tiles.
     */
    @Test
    public void theLevelFillsTheCellsWithJunctionsObjectsAndPedestrians() throws Exception {
        GameModel model = Emulator.race(2, 0, 0);
        assertTrue(model.level.isSolid(0, 0));
        assertFalse(model.level.isSolid(152, 120));
        assertTrue("outside the level", model.level.isSolid(-1, 120));
        assertEquals(52, model.level.createMinimap().getWidth());
        // Each cell must hold three entities, its junction plus two roadside objects, and two
        // pedestrians, and every entity listed for a cell must lie in that cell by
        // CellData.cellOf.
        for (int c = 0; c < model.map.tiles.length; c++) {
            SpriteGroup cell = model.map.tiles[c];
            assertEquals("a junction and two objects", 3, cell.entityCount);
            assertEquals(2, cell.pedestrianCount);
            for (int n = cell.entityStart; n < cell.entityStart + cell.entityCount; n++) {
                assertEquals(c, CellData.cellOf(EntityTable.posX[n], EntityTable.posY[n]));
            }
        }
        // every lane that ends at a junction is one of that junction's arriving parts
        for (int lane = 0; lane < CellData.count; lane++) {
            // cellEntity is -1 for a lane that ends at no junction; otherwise the entity must be
            // kind 0 and lie at most 16 px from the lane's A end in x.
            int junction = CellData.cellEntity[lane];
            if (junction != -1) {
                assertEquals(0, EntityTable.kind[junction]);
                assertTrue(Math.abs(EntityTable.posX[junction] - CellData.xA[lane]) <= 16);
            }
        }
    }
}
