/*
 * Checks the game's start-up and one loading helper. The first test starts the game, follows the
 * states 1 to 3 into the main menu, state 4, with wall-clock checks that the notice and splash do
 * not end early, paints the menu off screen and checks its cursor wraps over six entries. The
 * second test builds a deflated stream and checks that readByteArray reads a whole array from it
 * and leaves the stream at the next field.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.util.Random;
import java.util.zip.*;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Test;

/** Job 1: the start, from startApp through the title notice and splash to the main menu. */
public class StartTest {
    @AfterClass
    public static void stop() throws Exception {
        Emulator.stop();
    }

    @Test
    public void startRunsNoticeSplashAndPressAnyKeyIntoTheMainMenu() throws Exception {
        long started = System.currentTimeMillis();
        // The texts are read during start, so entry 1 can be checked right after.
        Emulator.start("Midtown");
        assertNotNull(GameData.texts);
        assertEquals("Press any key", GameData.texts[1]);
        Emulator.waitState(1);
        Emulator.waitState(2);
        // Times are measured from before start and from when state 2 is seen, so they are lower
        // bounds only.
        assertTrue("the title notice stays two seconds", System.currentTimeMillis() - started >= 2000);
        long splash = System.currentTimeMillis();
        Emulator.waitState(3);
        assertTrue("three splash images of two seconds", System.currentTimeMillis() - splash >= 6000);
        // DOWN leaves state 3 like any key, and the menu opens with the cursor on entry 0.
        Emulator.pressTo(Emulator.DOWN, 4);
        assertEquals(0, GameData.menuIndex);
        Image screen = Image.createImage(176, 220);
        Emulator.controller().canvas.paint(screen.getGraphics());
        // the main menu's six entries wrap at both ends
        Emulator.press(Emulator.UP);
        Emulator.waitUntil("cursor on the last entry", () -> GameData.menuIndex == 5);
        Emulator.press(Emulator.DOWN);
        Emulator.waitUntil("cursor back on the first entry", () -> GameData.menuIndex == 0);
        assertEquals(6, GameData.introMenuIds.length);
    }

    @Test
    public void staticDataIsReadInFullWhenTheStreamDeliversItInPieces() throws Exception {
        // a resource read from a jar is inflated, and one read gives at most what is inflated so far
        byte[] data = new byte[3000];
        // A fixed seed gives the same 3000 bytes on every run, and random bytes compress poorly,
        // so the inflater returns them over several reads.
        new Random(1).nextBytes(data);
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(packed));
        // The length goes first as a short, and the 1234 after the array shows whether
        // readByteArray consumed exactly the array's bytes.
        out.writeShort(data.length);
        out.write(data);
        out.writeShort(1234);
        out.close();
        DataInputStream in = new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(packed.toByteArray())));
        assertArrayEquals(data, Midtown.readByteArray(in));
        assertEquals("the next field stays aligned", 1234, in.readShort());
    }
}
