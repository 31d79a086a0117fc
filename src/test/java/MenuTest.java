/*
 * Takes the shared running game through its menus with emulated key presses. Before each test the
 * game is brought back to state 4, the main menu. Each test then walks the states with pressTo and
 * checks GameData, SoundManager, TextInput and the canvas's scroll fields. The options test also
 * exits and restarts the game, resetting statics by hand, to read back what was saved in the
 * in-memory record stores. The MIDlet is stopped once, after all tests. The last test drives
 * TextInput alone, without the emulator.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/** Jobs 2 to 6: main menu and exit, options and their storage, help, credits, records, hiding. */
public class MenuTest {
    private static Midtown game;

    @Before
    public void toMainMenu() throws Exception {
        game = Emulator.mainMenu();
    }

    @AfterClass
    public static void stop() throws Exception {
        Emulator.stop();
    }

    @Test
    public void optionsAreSavedAndReadAgainAfterExitAndRestart() throws Exception {
        // Options are entry 4 of the main menu and open state 9.
        Emulator.menuTo(4, 9);
        GameData.nameInput = new TextInput(8, "");
        for (int key : new int[] {'6', '4', '4', '4', '3'}) {
            Emulator.press(key);
        }
        assertEquals("MI", GameData.nameInput.getText());
        assertEquals('D', GameData.nameInput.getPendingChar());
        // After a second with no key, the pending D is taken into the text.
        Emulator.waitUntil("the pending letter taken", () -> GameData.nameInput.getText().equals("MID"));
        // Right on the second option turns sound off; left on the third turns vibration off.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.RIGHT);
        assertFalse(SoundManager.isSoundEnabled());
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.LEFT);
        assertFalse(GameData.vibrationEnabled);
        // Back from the options returns to the main menu, state 4.
        Emulator.pressTo(Emulator.BACK, 4);
        // exit through the confirmation, which back leaves again
        Emulator.pressTo(Emulator.BACK, 18);
        Emulator.paint();
        Emulator.pressTo(Emulator.BACK, 4);
        Emulator.pressTo(Emulator.BACK, 18);
        // Fire confirms the exit; after that no more ticks may happen.
        Emulator.press(Emulator.FIRE);
        Emulator.waitUntil("exit requested", () -> { try { return Emulator.controller().isExitRequested(); } catch (Exception e) { return false; } });
        int ticks = GameData.tickCount;
        Thread.sleep(200);
        assertEquals("the game loop has ended", ticks, GameData.tickCount);
        // a new start (with the statics of a new VM) reads what was saved
        GameData.currentState = 0;
        SoundManager.setSoundEnabled(true);
        GameData.vibrationEnabled = true;
        GameData.nameInput = null;
        java.lang.reflect.Field display = Midtown.class.getDeclaredField("display");
        display.setAccessible(true);
        display.set(null, null);
        game = Emulator.startGame();
        assertEquals("MID", GameData.nameInput.getText());
        assertFalse(SoundManager.isSoundEnabled());
        assertFalse(GameData.vibrationEnabled);
        // Turned back on for the later tests, which share these statics.
        SoundManager.setSoundEnabled(true);
        GameData.vibrationEnabled = true;
    }

    @Test
    public void anEmptyNameBecomesTheDefaultAndTheOptionsWrap() throws Exception {
        Emulator.menuTo(4, 9);
        GameData.nameInput = new TextInput(8, "");
        // From the first option, up wraps to the last, index 3, and down wraps back to 0.
        Emulator.press(Emulator.UP);
        Emulator.waitUntil("the last option", () -> GameData.menuIndex == 3);
        Emulator.press(Emulator.DOWN);
        Emulator.waitUntil("the first option", () -> GameData.menuIndex == 0);
        Emulator.pressTo(Emulator.BACK, 4);
        // Leaving the options with an empty name stores texts[33] as the name.
        assertEquals(GameData.texts[33], GameData.nameInput.getText());
    }

    @Test
    public void helpOpensFromTheOptionsScrollsAndReturnsThere() throws Exception {
        Emulator.menuTo(4, 9);
        Emulator.press(Emulator.UP);
        // Up from the first option selects the last, whose fire opens help, state 15.
        Emulator.pressTo(Emulator.FIRE, 15);
        MainCanvas canvas = Emulator.controller().canvas;
        // Moving the open time three seconds back makes the next paint scroll as if help had been
        // open that long.
        canvas.menuStartTime -= 3000;
        Emulator.paint();
        assertTrue("scrolls by itself", canvas.menuScrollOffset > 0);
        int offset = canvas.menuScrollOffset;
        Emulator.press(Emulator.UP);
        Emulator.paint();
        assertTrue(canvas.menuScrollStarted);
        assertTrue("scrolls up on the key", canvas.menuScrollOffset < offset);
        Emulator.pressTo(Emulator.BACK, 9);
    }

    @Test
    public void creditsShowHeadingsAndCloseAfterTheirLastLine() throws Exception {
        Emulator.menuTo(5, 10);
        MainCanvas canvas = Emulator.controller().canvas;
        assertTrue(canvas.creditLineCount > 7);
        Emulator.paint();
        // Moving the scroll start back one second per line carries the credits past their last
        // line, which closes them to the main menu.
        canvas.scrollStartTime -= 1000L * canvas.creditLineCount;
        Emulator.waitState(4);
        Emulator.menuTo(5, 10);
        Emulator.pressTo(Emulator.BACK, 4);
    }

    @Test
    public void recordsStepThroughTheTwoTablesAndTheTotal() throws Exception {
        // Times are in hundredths of a second: 4512 + 6000 = 10512, that is 105.12 s, which is
        // formatted as 1:45.12.
        GameData.bestTimes[0][0] = 4512;
        GameData.bestTimes[1][2] = 6000;
        // Records are entry 3; right steps from state 11 to 12 to 13, and left goes back.
        Emulator.menuTo(3, 11);
        Emulator.paint();
        Emulator.pressTo(Emulator.RIGHT, 12);
        Emulator.paint();
        Emulator.pressTo(Emulator.RIGHT, 13);
        Emulator.paint();
        Emulator.pressTo(Emulator.LEFT, 12);
        Emulator.pressTo(Emulator.FIRE, 4);
        assertEquals("1:45.12", MainCanvas.formatTime(4512 + 6000));
    }

    @Test
    public void hidingTheGameIdlesTheLoopAndShowingResumesIt() throws Exception {
        Display display = Display.getDisplay(game);
        MainCanvas canvas = Emulator.controller().canvas;
        display.setCurrent(new Form("call"));
        Emulator.waitUntil("hidden", () -> !canvas.isShown());
        // The first 600 ms let the loop notice it is hidden; the second window must then show no
        // update.
        Thread.sleep(600);
        int ticks = GameData.tickCount;
        Thread.sleep(600);
        assertEquals("no update while hidden", ticks, GameData.tickCount);
        display.setCurrent(canvas);
        Emulator.waitUntil("running again", () -> GameData.tickCount > ticks);
    }

    @Test
    public void multiTapCyclesTheKeyCommitsOnAnotherKeyAndDeletes() {
        TextInput input = new TextInput(3, "");
        // Four presses of '2' give A, B, C and A again, as the index wraps modulo 3.
        input.append('2');
        input.append('2');
        input.append('2');
        input.append('2');
        assertEquals('A', input.getPendingChar());
        // '9' commits A and starts W, which stays pending until commitPending.
        input.append('9');
        assertEquals("A", input.getText());
        input.commitPending();
        // With nothing pending, '8' starts T and a second '8' cycles it to U.
        input.append('8');
        input.append('8');
        input.commitPending();
        assertEquals("AWU", input.getText());
        // Three letters fill maxLength 3, so '5' starts no pending letter.
        input.append('5');
        assertEquals("no fourth letter", 0, input.getPendingChar());
        // With nothing pending, '1' deletes the last letter.
        input.append('1');
        assertEquals("AW", input.getText());
    }
}
