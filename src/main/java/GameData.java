import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

/**
 * Shared game state: the state machine, settings and progress, the UI strings, the tables
 * loaded from statics.dat and the fixed tables below (text ids index texts, image ids index
 * ImageCache.imageNames).
 */
public class GameData {
	public static final Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font tinyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

	// state machine
	public static int currentState;
	public static int nextState;
	public static long stateStartTime;
	public static int menuIndex;
	public static int tickCount;
	public static int messageTimer;

	// chosen race, car and the race's detail (zero-based, from its race file)
	public static int selectedRace;
	public static int selectedSlot;
	public static int detailIndex;

	// view and cell grid, kept by MainCanvas.updateTiles
	public static int tileSize;
	public static int mapSize;
	public static int viewTileX;
	public static int viewTileY;
	public static int viewOriginX;
	public static int viewOriginY;
	public static int playerTileX;
	public static int playerTileY;
	public static SpriteGroup[] cornerTiles = new SpriteGroup[4];
	public static SpriteGroup[] frontTiles = new SpriteGroup[3];
	public static SpriteGroup[] nearbyTiles = new SpriteGroup[8];
	public static int nearbyTileCount;
	public static Opponent[] opponents = new Opponent[0];

	// settings and progress, kept in the record store
	public static TextInput nameInput;
	public static boolean vibrationEnabled = true;
	/** Per table and entry: 0 locked, 1 open, 2 done. */
	public static byte[][] unlocked = {{1, 1, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {1, 1, 0, 0}};
	/** Per car: true while it cannot be chosen. */
	public static boolean[] locked = {false, true, true, true};
	/** Best times in hundredths: row 0 for table 3, row 1 for table 2; 0 means none yet. */
	public static int[][] bestTimes = new int[2][4];

	// text
	public static String[] texts;
	/** The rivals' names, by opponent slot. */
	public static String[] opponentNames = {"Vince", "Rita", "Marco"};
	public static String[] keyLabels;
	public static String[] creditSourceLines;
	public static String[] helpTitles;

	// loaded from statics.dat
	public static byte[][] levelData;
	public static int[][] tileGroups;
	public static int[][] cellIndexLists;
	public static int[][] cellTypeLists;
	/** Top speed of each car in 16.16 pixels per second. */
	public static int[] speedTable;
	public static int[] scoreTable;
	public static int[] mapOffsets;
	public static int[] tileTimes;
	public static int[] unitCounts;
	public static int[] spawnX;
	public static int[] spawnY;
	public static int[] carIds;
	public static int[] itemIds;
	public static int[] frameTable;
	public static int[] costTable;
	public static int[] levelStarts;
	public static int[] raceOrder;
	public static int[] lapCounts;
	public static int[] trackLengths;

	// Tables 0 and 1 are the story races (briefing, checkpoints; 1 counts pick-up and drop-off
	// pairs), table 2 the time trials and table 3 the street races. Each holds the race file
	// numbers of its four entries.
	public static final byte[][] raceTables = {{1, 2, 3, 4}, {1, 2, 3, 4}, {1, 2, 3, 4}, {1, 2, 3, 4}};
	public static final int[] splashImageIds = {0, 1, 2};
	public static final int[] introMenuIds = {9, 10, 11, 5, 6, 7};
	public static final int[] optionTextIds = {12, 13, 14, 41};
	public static final int[] menuItems = {15, 18, 6, 41, 19};
	public static final int[] keyHelpIds = {51, 52, 53, 54, 55, 56, 57, 58};
	public static final int[] modeDescriptionIds = {20, 21, 28, 29};
	public static final int[] modeTitleIds = {31, 35};
	public static final int[] tabTitleIds = {10, 11};
	public static final int[] entryTextBase = {80, 84, 88, 92};
	public static final int[] detailTitleIds = {96, 97, 98, 99};
	public static final int[] primaryTextBase = {104, 108, 104, 108};
	public static final int[] secondaryTextBase = {112, 116, 112, 116};
	public static final int[] defaultTextBase = {123, 127, 123, 127};
	public static final int[] resultTitles = {60, 60, 61, 61};
	public static final int[] failTitles = {63, 64, 64, 63};
	public static final int[] modeMessages = {65, 66, 65, 65};
	public static final int[] settingsTitleIds = {38, 39, 40, 45};
	public static final int[] statLabelIds = {46, 47, 49, 50};
	public static final int[][] statValues = {{4, 6, 5, 3}, {6, 4, 4, 5}, {8, 5, 6, 4}, {10, 7, 7, 6}};
	public static final int[] previewImageIds = {41, 42, 43, 44};

	/** Unit vectors of the sixteen directions, times 256; direction 0 is +x, counting against the clock with y up. */
	public static final int[] cosTable = {256, 237, 181, 98, 0, -98, -181, -237, -256, -237, -181, -98, 0, 98, 181, 237};
	public static final int[] sinTable = {0, 98, 181, 237, 256, 237, 181, 98, 0, -98, -181, -237, -256, -237, -181, -98};

	/**
	 * Renaming the store leaves any saved progress unread.
	 */
	private static final String STORE_NAME = "MidtownData";

	/**
	 * The nearest of the sixteen directions to (dx, dy), with y growing upwards.
	 */
	public static int directionOf(int dx, int dy) {
		int best = 0;
		// The largest dot product wins, and ties go to the lower direction. (0, 0) gives 0. For
		// example, (1, 1) scores 362 at direction 2 against 335 at 1 and 3, so it gives 2.
		long bestDot = Long.MIN_VALUE;
		for (int i = 0; i < 16; i++) {
			long dot = (long) dx * cosTable[i] + (long) dy * sinTable[i];
			if (dot > bestDot) {
				bestDot = dot;
				best = i;
			}
		}
		return best;
	}

	/**
	 * Opens the entry after a finished race; after the last entry of table 0 or 3, the first of
	 * table 1 or 2. A finished timed race also opens the car after its number. Returns the text
	 * id of the unlock message, or -1 when nothing new was opened.
	 */
	public static int unlockNext(int table, int race) {
		int message = -1;
		int next = race + 1;
		// Past the last entry, table 0 goes on to table 1 and table 3 to table 2. Tables 1 and 2
		// keep next at 4, so nothing more opens.
		if (next == unlocked[table].length) {
			table = table == 0 ? 1 : (table == 3 ? 2 : table);
			next = 0;
		}
		if (next < unlocked[table].length && unlocked[table][next] == 0) {
			unlocked[table][next] = 1;
			message = 67;
		}
		// This checks the table after the switch above. The car opened is race + 1, and its
		// message 68 replaces 67 when both apply.
		if (table >= 2 && race + 1 < locked.length && locked[race + 1]) {
			locked[race + 1] = false;
			message = 68;
		}
		return message;
	}

	/**
	 * Reads the settings and progress that saveData wrote; keeps the defaults when there is no
	 * record yet.
	 */
	public static void load() {
		String name = "";
		try {
			RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
			// The first record added to an empty store gets id 1, which is the one saveData
			// writes.
			if (store.getNumRecords() > 0) {
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				name = dis.readUTF();
				SoundManager.setSoundEnabled(dis.readBoolean());
				vibrationEnabled = dis.readBoolean();
				for (int i = 0; i < unlocked.length; i++) {
					// The fields must be read in exactly the order saveData writes them.
					dis.readFully(unlocked[i]);
				}
				for (int i = 0; i < locked.length; i++) {
					locked[i] = dis.readBoolean();
				}
				for (int i = 0; i < bestTimes.length; i++) {
					for (int j = 0; j < bestTimes[i].length; j++) {
						bestTimes[i][j] = dis.readInt();
					}
				}
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
		nameInput = new TextInput(8, name);
	}

	public static void saveData() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bytes);
			dos.writeUTF(nameInput.getText());
			dos.writeBoolean(SoundManager.isSoundEnabled());
			dos.writeBoolean(vibrationEnabled);
			for (int i = 0; i < unlocked.length; i++) {
				dos.write(unlocked[i]);
			}
			for (int i = 0; i < locked.length; i++) {
				dos.writeBoolean(locked[i]);
			}
			for (int i = 0; i < bestTimes.length; i++) {
				for (int j = 0; j < bestTimes[i].length; j++) {
					dos.writeInt(bestTimes[i][j]);
				}
			}
			byte[] record = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
			// An empty store gets a new record; otherwise record 1 is overwritten.
			if (store.getNumRecords() == 0) {
				store.addRecord(record, 0, record.length);
			} else {
				store.setRecord(1, record, 0, record.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/** One UI string per line of the file. */
	public static void loadStrings(String filename) {
		texts = readLines(filename);
		// texts must hold at least 36 lines, or this throws.
		helpTitles = new String[] {texts[31], texts[31], texts[35], texts[35]};
	}

	public static void loadLines(String filename) {
		creditSourceLines = readLines(filename);
	}

	/** The UTF-8 lines of a resource, without their line ends. */
	static String[] readLines(String filename) {
		try {
			InputStream in = GameData.class.getResourceAsStream(filename);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			String text = new String(bytes.toByteArray(), "UTF-8");
			int count = 0;
			// Each '\n' ends a line, and a last line without one counts too. "a\nb" and "a\nb\n"
			// both give 2 lines; an empty file gives none.
			for (int i = text.indexOf('\n'); i != -1; i = text.indexOf('\n', i + 1)) {
				count++;
			}
			if (text.length() > 0 && !text.endsWith("\n")) {
				count++;
			}
			String[] lines = new String[count];
			int start = 0;
			for (int i = 0; i < count; i++) {
				int end = text.indexOf('\n', start);
				if (end == -1) {
					end = text.length();
				}
				// A trailing '\r' is dropped, so files with CRLF line ends read the same.
				lines[i] = text.substring(start, end > start && text.charAt(end - 1) == '\r' ? end - 1 : end);
				start = end + 1;
			}
			return lines;
		} catch (Exception e) {
			// A missing resource makes getResourceAsStream return null, which ends up here as
			// well.
			throw new RuntimeException("cannot read " + filename);
		}
	}
}
