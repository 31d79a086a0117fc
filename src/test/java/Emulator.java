// Test helper, not part of the game: sets up the MicroEmulator host in-process for JUnit,
// the way org.microemu.app.Headless does (no window, no Swing frame): device + fonts + display
// (stubs/.../midtown.xml when the stubs folder is in the working directory, else the default
// phone), record stores kept in memory. Then Canvas, Font, Image, Display.getDisplay(midlet)
// and RecordStore work, MIDlets can be started by class name and sent key presses.
// Works with java.awt.headless=true; with a real DISPLAY (e.g. xvfb-run) too.
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

final class Emulator {
    static final String DEVICE = "org/microemu/device/default/midtown.xml";
    private static Common common;
    private static MIDletContext context; // context of the MIDlet started last

    private Emulator() {}

    /** Sets up the emulated device once per JVM; later calls do nothing. */
    static synchronized void init() {
        if (common != null) return;
        EmulatorContext ctx = new EmulatorContext() { // same as Headless$1
            final DisplayComponent displayComponent = new NoUiDisplayComponent();
            final InputMethod inputMethod = new J2SEInputMethod();
            final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            final FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) { // "/x.png" from the classpath
                MIDlet m = MIDletBridge.getCurrentMIDlet();
                return (m != null ? m.getClass() : Emulator.class).getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        common = new Common(ctx); // registers itself with MIDletBridge
        List<String> args = new ArrayList<String>();
        args.add("--rms"); args.add("memory");
        if (new File("stubs", DEVICE).isFile()) { // a directory URL must end with "/"
            args.add("-cp"); args.add(new File("stubs").getAbsoluteFile().toURI().toString());
            args.add("--device"); args.add(DEVICE);
        }
        common.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        MIDletBridge.setCurrentMIDlet(common.getLauncher()); // Image.createImage("/x.png") needs one
    }

    /** Creates the MIDlet (system class loader, no bytecode rewriting) and runs its startApp
     *  on the calling thread; exceptions from the constructor or startApp are thrown here. */
    static synchronized MIDlet start(String className) throws Exception {
        init();
        stop();
        MIDletContext ctx = new MIDletContext();
        MIDletBridge.setThreadMIDletContext(ctx); // MIDlet() registers its MIDletAccess here
        try {
            MIDlet m = (MIDlet) Class.forName(className).newInstance();
            context = ctx;
            MIDletBridge.setCurrentMIDlet(m); // context for other threads (event thread, game loop)
            ctx.getMIDletAccess().startApp();
            sync();
            return m;
        } finally {
            MIDletBridge.setThreadMIDletContext(null);
        }
    }

    /** Calls destroyApp(true) on the running MIDlet and stops its event thread and timers. */
    static synchronized void stop() throws Exception {
        if (context == null) return;
        MIDletAccess access = context.getMIDletAccess();
        context = null;
        try {
            access.destroyApp(true);
        } finally {
            if (access.getDisplayAccess() != null) access.getDisplayAccess().clean();
            MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(access.midlet));
            MIDletBridge.setCurrentMIDlet(common.getLauncher());
        }
    }

    static MIDlet midlet() { return context == null ? null : context.getMIDlet(); }

    static Displayable current() { return display().getCurrent(); }

    /** keyPressed + keyReleased on the current Displayable, through the MIDlet's event thread;
     *  returns after both were handled. Codes: Canvas.KEY_NUM0..9 ('0'..'9'), -1 up, -2 down,
     *  -3 left, -4 right, -5 select/fire, 21/22 soft keys (midtown.xml). */
    static void press(int keyCode) throws InterruptedException {
        key(keyCode, true);
        key(keyCode, false);
    }

    /** Only the press (down=true) or the release (down=false), e.g. to hold a key. */
    static void key(int keyCode, boolean down) throws InterruptedException {
        DisplayAccess da = displayAccess();
        if (down) da.keyPressed(keyCode); else da.keyReleased(keyCode);
        sync();
    }

    /** Waits until the events queued so far (keys, repaints, callSerially) were handled. */
    static void sync() throws InterruptedException {
        DisplayAccess da = context.getMIDletAccess().getDisplayAccess();
        if (da == null) return; // MIDlet has no Display yet
        final CountDownLatch done = new CountDownLatch(1);
        da.getDisplay().callSerially(new Runnable() { public void run() { done.countDown(); } });
        if (!done.await(5, TimeUnit.SECONDS)) throw new IllegalStateException("event thread stuck");
    }

    /** Deletes all record stores (they live in memory, for this JVM only). */
    static void clearStores() {
        init();
        MIDletBridge.getRecordStoreManager().deleteStores();
    }

    private static Display display() { return displayAccess().getDisplay(); }

    private static DisplayAccess displayAccess() {
        if (context == null) throw new IllegalStateException("no MIDlet started");
        DisplayAccess da = context.getMIDletAccess().getDisplayAccess();
        if (da == null) throw new IllegalStateException("MIDlet did not call Display.getDisplay");
        return da;
    }
}
