/*
 * MIDlet entry point and game loop. On its first start it reads the shared tables of many classes
 * from /statics.dat, loads strings, builds the GameController and starts a maximum-priority thread
 * running run(); later starts only call onShow. Each loop pass watches the canvas's visibility and
 * calls onPause or onShow once per change. It switches game state in a fixed leave, stamp, enter
 * order, then updates, repaints and waits out the rest of the frame. When the controller asks to
 * exit, the loop ends and destroyApp is called.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// MIDlet to launch game
public class Midtown extends MIDlet implements Runnable{
	/** The shortest frame in milliseconds: 20 frames a second. */
	static final int FRAME_TIME = 50;
	/**
	 * End of the previous frame's wait. It starts at 0, so the first frame's wait works out
	 * negative and is clamped to no wait.
	 */
	private long lastFrameTime = 0;
	private GameController controller = null;
	/**
	 * Stays null until the first startApp, which is how startApp tells a first launch from a
	 * resume. showAlert and vibrate read it, so they need startApp to have run.
	 */
	private static Display display = null;
	/**
	 * What the loop last saw of the canvas, so onPause and onShow fire only on a change and not on
	 * every frame.
	 */
	private static boolean screenVisible;
	
	protected void startApp() {
		if (display == null){
			// Statics and strings are loaded before the controller is built, so the tables are
			// filled by the time GameController is constructed.
			loadStatics();
			GameData.loadStrings("/strings.txt");
			display = Display.getDisplay(this);
			controller = new GameController(display);
			screenVisible = true;
			// The calling thread drops to minimum priority while the loop thread runs at maximum.
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			Thread t = new Thread(this);
			t.setPriority(Thread.MAX_PRIORITY);
			t.start();
		}else{
			controller.onShow();
		}
	}

	/**
	 * The platform pause hook calls onAppPaused on the controller. The loop below separately calls
	 * onPause/onShow when canvas visibility changes.
	 */
	protected void pauseApp() {
		controller.onAppPaused();
	}

	protected void destroyApp(boolean unconditional) {
		pauseApp();
		notifyDestroyed();
	}
	
	public void run() {
		// Matching the two states means the first pass sees no state change.
		GameData.nextState = GameData.currentState;
		while (!controller.isExitRequested()) {
			try {
				if (screenVisible) {
					if (!controller.canvas.isShown()) {
						controller.onPause();
						screenVisible = false;
					}
				} else {
					if (controller.canvas.isShown()) {
						controller.onShow();
						screenVisible = true;
					}
				}
				// While hidden there is no update or repaint, and the loop polls every 500 ms.
				// continue also skips the frame wait, so lastFrameTime is stale on return and the
				// first visible frame does not wait.
				if (!screenVisible) {
					Thread.sleep(500);
					continue;
				}
				// onStateLeft runs while currentState still holds the old state. stateStartTime is
				// stamped before the switch, and onStateEntered sees the new state.
				if (GameData.nextState != GameData.currentState) {
					controller.onStateLeft();
					GameData.stateStartTime = System.currentTimeMillis();
					GameData.currentState = GameData.nextState;
                    controller.onStateEntered();
				}
                controller.update();
			}catch (Throwable t) {
			}
			// This sits outside the try, so a frame still paints when update threw.
			// serviceRepaints blocks until the paint has finished, which keeps drawing inside the
			// timed frame.
			controller.canvas.repaint();
			controller.canvas.serviceRepaints();
			// The frame is held to FRAME_TIME, which gives the frame-counted effects their length.
			try {
				// The wait is measured from the previous frame's end. If the frame took 30 ms, it
				// sleeps 20; at 70 ms the difference is -20, and max gives 0.
				Thread.sleep(Math.max(0, lastFrameTime + FRAME_TIME - System.currentTimeMillis()));
			} catch (InterruptedException e) {
			}
			lastFrameTime = System.currentTimeMillis();
		}
		destroyApp(true);
	}
	
	// Utility Methods
	public static void showAlert(String title, String msg){
		// The alert stays up until dismissed. The calling thread then sleeps for Long.MAX_VALUE,
		// so showAlert does not return unless that thread is interrupted.
		Alert a = new Alert(title, msg, null, AlertType.WARNING);
		a.setTimeout(Alert.FOREVER);
		display.setCurrent(a);
        try {
            Thread.sleep(Long.MAX_VALUE);
        } catch (InterruptedException ex) {
            System.err.println(ex.toString());
        }
    }

	/**
	 * Vibrates only while GameData.vibrationEnabled is set. duration goes straight to
	 * Display.vibrate in milliseconds.
	 */
	public static void vibrate(int ignored, int duration){
		if (GameData.vibrationEnabled){
			display.vibrate(duration);
		}
	}
	
	// Data Loading Methods
	static byte[] readByteArray(DataInputStream dis) throws Exception{
        // Each array in the data file is a signed 16-bit count followed by its elements, so at
        // most 32767 elements. A negative count throws NegativeArraySizeException.
        byte[] a = new byte[dis.readShort()];
        // A single read may return fewer bytes than asked, so the array is read in full.
        dis.readFully(a, 0, a.length);
        return a;
    }
	/**
	 * Elements are read as big-endian shorts, in order.
	 */
	static short[] readShortArray(DataInputStream dis) throws Exception{
        short[] a = new short[dis.readShort()];
        for (int i = 0; i < a.length; i++){
        	a[i] = dis.readShort();
        }
        return a;
    }
	static int[] readIntArray(DataInputStream dis) throws Exception{
        int[] a = new int[dis.readShort()];
        for (int i = 0; i < a.length; i++){
        	a[i] = dis.readInt();
        }
        return a;
    }
    static String[] readStringArray(DataInputStream dis) throws Exception{
        String[] a = new String[dis.readShort()];
        for (int i = 0; i < a.length; i++){
        	a[i] = dis.readUTF();
        }
        return a;
    }
    /**
     * Nested arrays hold an outer count, then each inner array with its own count prefix.
     */
    static byte[][] readByteArrayArray(DataInputStream dis) throws Exception{
        byte[][] a = new byte[dis.readShort()][];
        for (int i = 0; i < a.length; i++){
        	a[i] = readByteArray(dis);
        }
        return a;
    }
    static int[][] readIntArrayArray(DataInputStream dis) throws Exception{
        int[][] a = new int[dis.readShort()][];
        for (int i = 0; i < a.length; i++){
        	a[i] = readIntArray(dis);
        }
        return a;
    }

	/**
	 * The reads must follow the exact order of the file's layout, since nothing in the stream
	 * marks where one table ends. A missing resource, a short file or any read error is rethrown
	 * as a RuntimeException with no message, which halts startApp before the display is set.
	 */
	void loadStatics(){
		try{
			DataInputStream dis = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/statics.dat"));
            TileMapRenderer.baseTiles = readShortArray(dis);
            TileMapRenderer.tilesA = readShortArray(dis);
            TileMapRenderer.tilesB = readShortArray(dis);
            TileMapRenderer.tilesC = readShortArray(dis);
            MainCanvas.rectTop = readIntArray(dis);
            MainCanvas.rectMenu = readIntArray(dis);
            MainCanvas.rectStatus = readIntArray(dis);
            MainCanvas.rectHud = readIntArray(dis);
            MainCanvas.rectTextLeft = readIntArray(dis);
            MainCanvas.rectTextRight = readIntArray(dis);
            MainCanvas.rectFill = readIntArray(dis);
            MainCanvas.rectRow = readIntArray(dis);
            MainCanvas.rectCell = readIntArray(dis);
            MainCanvas.rectCellEdge = readIntArray(dis);
            MainCanvas.rectCellEnd = readIntArray(dis);
            MainCanvas.rectCellHighlight = readIntArray(dis);
            MainCanvas.rectEdgeHighlight = readIntArray(dis);
            MainCanvas.rectArrowHighlight = readIntArray(dis);
            MainCanvas.rectHeader = readIntArray(dis);
            MainCanvas.rectTable = readIntArrayArray(dis);
            MainCanvas.rectLeftArrow = readIntArray(dis);
            MainCanvas.rectRightArrow = readIntArray(dis);
            MainCanvas.rectDivider = readIntArray(dis);
            MainCanvas.rectSlot = readIntArray(dis);
            MainCanvas.rectItem = readIntArray(dis);
            MainCanvas.rectItemDim = readIntArray(dis);
            MainCanvas.rectBar = readIntArray(dis);
            MainCanvas.rectBarFill = readIntArray(dis);
            MainCanvas.rectSmallAlt = readIntArray(dis);
            MainCanvas.rectSmall = readIntArray(dis);
            MainCanvas.rectRows = readIntArrayArray(dis);
            MainCanvas.frontSteps = readByteArrayArray(dis);
            GameData.levelData = readByteArrayArray(dis);
            GameData.tileGroups = readIntArrayArray(dis);
            GameData.cellIndexLists = readIntArrayArray(dis);
            GameData.cellTypeLists = readIntArrayArray(dis);
            GameData.texts = readStringArray(dis);
            GameData.keyLabels = readStringArray(dis);
            ImageCache.imageNames = readStringArray(dis);
            // The image slots are sized to match the name list and left null here.
            ImageCache.images = new Image[ImageCache.imageNames.length];
            MapData.mapTiles = readIntArrayArray(dis);
            MapData.rowOffsets = readIntArrayArray(dis);
            MapData.columnCount = readIntArray(dis);
            MapData.columnOffsets = readIntArray(dis);
            MapData.tileRows = readIntArrayArray(dis);
            MapData.mapCells = readIntArrayArray(dis);
            MapData.cellLinks = readIntArrayArray(dis);
            MapData.mapHeight = readIntArray(dis);
            GameData.speedTable = readIntArray(dis);
            Opponent.mapLinks = readIntArray(dis);
            Opponent.carIds = readIntArray(dis);
            Opponent.speedPercents = readIntArray(dis);
            GameData.scoreTable = readIntArray(dis);
            GameData.mapOffsets = readIntArray(dis);
            GameData.tileTimes = readIntArray(dis);
            GameData.unitCounts = readIntArray(dis);
            GameData.spawnX = readIntArray(dis);
            GameData.spawnY = readIntArray(dis);
            GameData.carIds = readIntArray(dis);
            GameData.itemIds = readIntArray(dis);
            GameData.frameTable = readIntArray(dis);
            GameData.costTable = readIntArray(dis);
            GameData.levelStarts = readIntArray(dis);
            GameData.raceOrder = readIntArray(dis);
            EntityTable.offsetX = readByteArrayArray(dis);
            EntityTable.offsetY = readByteArrayArray(dis);
            EntityTable.frameWidth = readByteArrayArray(dis);
            EntityTable.frameHeight = readByteArrayArray(dis);
            EntityTable.srcX = readByteArrayArray(dis);
            EntityTable.srcY = readByteArrayArray(dis);
            Pedestrians.frameRects = readByteArrayArray(dis);
            PlayerCar.accelerations = readIntArray(dis);
            PlayerCar.turnTimes = readIntArray(dis);
            GameData.lapCounts = readIntArray(dis);
            GameData.trackLengths = readIntArray(dis);
			dis.close();
		}catch (Exception e){
			throw new RuntimeException();
		}
	}
}
