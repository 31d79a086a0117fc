// Test helper, not part of the game: sets up the MicroEmulator host in-process for JUnit the
// way org.microemu.app.Headless does (no window): device, fonts and display from
// stubs/org/microemu/device/default/midtown.xml when ./stubs exists (Maven runs tests in the
// project folder), else the jar's default phone; record stores in memory. Afterwards Canvas,
// Font, Image, Display.getDisplay(midlet) and RecordStore work, a MIDlet can be started by
// class name and sent key presses. Runs headless (no DISPLAY needed) or under xvfb-run.
import java.io.File;
import java.io.InputStream;
import java.util.*;
import java.util.concurrent.*;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.*;
import org.microemu.device.j2se.*;

final class Emulator {
    static final String DEVICE = "org/microemu/device/default/midtown.xml";
    private static Common common;
    private static MIDletContext context; // of the MIDlet started last
    private static volatile Throwable failure; // escaped from the event thread, a game thread...

    /** Sets up the emulated device once per JVM; later calls do nothing. */
    static synchronized void init() {
        if (common != null) return;
        final Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { // such a thread just dies
            failure = e; if (old != null) old.uncaughtException(t, e); else e.printStackTrace(); });
        EmulatorContext ctx = new EmulatorContext() { // as in Headless$1
            final DisplayComponent displayComponent = new NoUiDisplayComponent();
            final InputMethod inputMethod = new J2SEInputMethod();
            final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            final FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                MIDlet m = MIDletBridge.getCurrentMIDlet();
                return (m != null ? m.getClass() : Emulator.class).getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        common = new Common(ctx); // registers itself with MIDletBridge
        List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory"));
        if (new File("stubs", DEVICE).isFile()) // -cp wants a folder URL ending with "/"
            args.addAll(Arrays.asList("-cp", new File("stubs").getAbsoluteFile().toURI().toString(),
                    "--device", DEVICE));
        common.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // Image.createImage("/x.png") loads through the current MIDlet's class; the launcher
        // stands in (its class loader sees the test classpath) while no MIDlet runs.
        MIDletBridge.setCurrentMIDlet(common.getLauncher());
    }

    /** Stops the previous MIDlet, creates this one (system class loader, no bytecode rewriting)
     *  and runs its startApp on this thread: its exceptions are thrown here. */
    static synchronized MIDlet start(String className) throws Exception {
        init(); stop(); failure = null;
        MIDletContext ctx = new MIDletContext();
        MIDletBridge.setThreadMIDletContext(ctx); // MIDlet() registers its MIDletAccess here
        try {
            MIDlet m = (MIDlet) Class.forName(className).newInstance();
            context = ctx;
            ctx.getMIDletAccess().startApp(); // also makes m the current MIDlet for all threads
            sync();
            return m;
        } finally { MIDletBridge.setThreadMIDletContext(null); }
    }

    /** destroyApp(true) on the running MIDlet; stops its event thread and Display timers. */
    static synchronized void stop() throws Exception {
        if (context == null) return;
        MIDletAccess access = context.getMIDletAccess();
        context = null;
        try { access.destroyApp(true); // MicroEmulator skips it after notifyDestroyed()
        } finally {
            if (access.getDisplayAccess() != null) access.getDisplayAccess().clean();
            MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(access.midlet));
            MIDletBridge.setCurrentMIDlet(common.getLauncher());
        }
    }

    static MIDlet midlet() { return context == null ? null : context.getMIDlet(); }

    static Displayable current() { return displayAccess().getCurrent(); }

    /** keyPressed then keyReleased on the current Displayable, via the MIDlet's event thread
     *  (as from the phone's keypad, held for 80 ms); returns when both were handled. Canvas.KEY_NUM0..9 are
     *  '0'..'9', arrows -1 up -2 down -3 left -4 right, -5 select, 21/22 soft keys. */
    static void press(int keyCode) throws InterruptedException {
        key(keyCode, true);
        int tick = GameData.tickCount, updates = 0;
        Thread.sleep(80); // held a few frames, as by a finger, so the game loop sees it
        for (long end = System.currentTimeMillis() + 2000; updates < 2 && System.currentTimeMillis() < end; Thread.sleep(5)) {
            if (GameData.tickCount != tick) { tick = GameData.tickCount; updates++; } // on a slow machine too
        }
        if (context.getMIDletAccess().getDisplayAccess() != null) key(keyCode, false); // else exited
    }

    /** Only the press (down) or only the release, e.g. to hold a key down. */
    static void key(int keyCode, boolean down) throws InterruptedException {
        DisplayAccess da = displayAccess();
        if (down) da.keyPressed(keyCode); else da.keyReleased(keyCode);
        sync();
    }

    /** Waits until the events queued so far (keys, repaints, callSerially) were handled and
     *  rethrows an exception that escaped from keyPressed, paint, a game thread and so on. */
    static void sync() throws InterruptedException {
        MIDletAccess access = context == null ? null : context.getMIDletAccess();
        DisplayAccess da = access == null ? null : access.getDisplayAccess();
        CountDownLatch latch = new CountDownLatch(1);
        if (da != null) da.getDisplay().callSerially(latch::countDown); // else nothing queued
        boolean stuck = false;
        for (long end = System.currentTimeMillis() + 5000; da != null && failure == null
                && access.getDisplayAccess() == da // else it exited (notifyDestroyed)
                && !latch.await(20, TimeUnit.MILLISECONDS); )
            if (System.currentTimeMillis() > end) { stuck = true; break; }
        Throwable f = failure; failure = null;
        if (f != null) throw new AssertionError("uncaught in a MIDlet thread: " + f, f);
        if (stuck) throw new IllegalStateException("event thread stuck or dead");
    }

    /** Deletes all record stores (in memory, shared by the whole test JVM). */
    static void clearStores() { init(); MIDletBridge.getRecordStoreManager().deleteStores(); }

    private static DisplayAccess displayAccess() {
        if (context == null) throw new IllegalStateException("no MIDlet started");
        DisplayAccess da = context.getMIDletAccess().getDisplayAccess();
        if (da == null) throw new IllegalStateException("no Display.getDisplay yet, or exited");
        return da;
    }

    // ---- for the game's tests ----
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = 21, SELECT = 22;

    /** Polls the condition every 20 ms for up to 15 s; fails with what was awaited. */
    static void waitUntil(String what, java.util.function.BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
        }
        sync();
    }

    static void waitState(int state) throws Exception {
        waitUntil("state " + state, () -> GameData.currentState == state);
    }

    /** Presses the key and waits for the game loop to move to the state. */
    static void pressTo(int keyCode, int state) throws Exception {
        press(keyCode);
        waitState(state);
    }

    /** Starts the game and takes it through the title and splash screens to the main menu. */
    static Midtown startGame() throws Exception {
        game = (Midtown) start("Midtown");
        waitState(1);
        pressTo(FIRE, 2);
        while (GameData.currentState == 2) {
            press(FIRE);
            Thread.sleep(50);
        }
        waitState(3);
        pressTo(FIRE, 4);
        return game;
    }

    /** A private field of the game, read by name. */
    static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    static GameController controller() throws Exception {
        return (GameController) field(midlet(), "controller");
    }

    static GameModel model() throws Exception {
        return (GameModel) field(controller(), "model");
    }

    private static Midtown game;

    /** The running game (started once per test JVM) back at its main menu. */
    static Midtown mainMenu() throws Exception {
        if (game == null || midlet() != game) {
            clearStores();
            game = startGame();
        } else {
            GameData.nextState = 4;
            waitState(4);
        }
        return game;
    }

    /** Moves the main menu's cursor to the entry and selects it. */
    static void menuTo(int entry, int state) throws Exception {
        while (GameData.menuIndex != entry) {
            press(DOWN);
        }
        pressTo(FIRE, state);
    }

    /** Paints the game's canvas once, off screen, on the event thread so as not to overlap the game's own paint. */
    static void paint() throws Exception {
        MainCanvas canvas = controller().canvas;
        Throwable[] thrown = new Throwable[1];
        displayAccess().getDisplay().callSerially(() -> {
            try {
                canvas.paint(javax.microedition.lcdui.Image.createImage(176, 220).getGraphics());
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        sync();
        if (thrown[0] != null) throw new AssertionError("paint: " + thrown[0], thrown[0]);
    }

    /** Loads a race as the race list does (state 6) and starts it; returns once it is driving. */
    static GameModel race(int table, int race, int slot) throws Exception {
        mainMenu();
        GameModel model = model();
        GameData.selectedRace = race;
        model.selectRace(table, (byte) race);
        model.setSlot((byte) slot);
        GameData.nextState = 6;
        waitState(19);
        pressTo(FIRE, 5);
        waitUntil("the start", () -> model.mode == 1);
        return model;
    }
}
