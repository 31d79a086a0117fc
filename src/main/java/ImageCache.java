import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Images by id: imageNames comes from statics.dat, and each image is loaded on first use.
 * Ids 16 to 35, 39, 40, 52 and 53 are the race images; the rest belong to the menus.
 */
public class ImageCache {
	public static String[] imageNames;
	public static Image[] images;

	/** Actor sprites: one 18 px column per direction, one row per car. */
	public static final int ACTOR_IMAGE = 20;
	/** Traffic sprites: one 18 px column per eighth of a turn, one row per type. */
	public static final int TRAFFIC_IMAGE = 35;
	public static final int ACTOR_SIZE = 18;

	public static Image getImage(int id) {
		// Images load on first use, so images must be sized to imageNames first.
		if (images[id] == null) {
			loadImage(id);
		}
		return images[id];
	}

	public static void loadImage(int id) {
		if (images[id] == null) {
			try {
				images[id] = Image.createImage("/" + imageNames[id]);
			} catch (Exception e) {
				throw new RuntimeException("cannot load image " + imageNames[id]);
			}
		}
	}

	public static void freeImage(int id) {
		images[id] = null;
	}

	public static void clearCache() {
		for (int i = 0; i < images.length; i++) {
			images[i] = null;
		}
	}

	static boolean isRaceImage(int id) {
		return (id >= 16 && id <= 35) || id == 39 || id == 40 || id == 52 || id == 53;
	}

	/** Loads the race images ahead of the race. */
	public static void loadImages() {
		for (int i = 0; i < images.length; i++) {
			// Empty names have no image and are skipped.
			if (isRaceImage(i) && imageNames[i].length() > 0) {
				loadImage(i);
			}
		}
	}

	/** Frees the menu images while a race runs. */
	public static void releaseImages() {
		// The race images stay loaded; everything else is dropped.
		for (int i = 0; i < images.length; i++) {
			if (!isRaceImage(i)) {
				images[i] = null;
			}
		}
	}

	/** Frees the race images after a race. */
	public static void unloadImages() {
		for (int i = 0; i < images.length; i++) {
			if (isRaceImage(i)) {
				images[i] = null;
			}
		}
	}

	/** Draws the sprite cell (column, row) of a sheet at (x, y), clipped to the view. */
	private static void drawCell(Graphics g, Image image, int column, int row, int x, int y, int viewWidth, int viewHeight) {
		// The clip is reset to the view, then narrowed to one cell, and is left that way. For
		// example, column 3, row 1 draws the sheet at (x - 54, y - 18).
		g.setClip(0, 0, viewWidth, viewHeight);
		g.clipRect(x, y, ACTOR_SIZE, ACTOR_SIZE);
		g.drawImage(image, x - column * ACTOR_SIZE, y - row * ACTOR_SIZE, Graphics.TOP | Graphics.LEFT);
	}

	/** An actor's car, facing its direction; x and y are the sprite's top left in the view. */
	public static void drawActor(Graphics g, Actor actor, int x, int y, int viewWidth, int viewHeight) {
		// & 3 keeps the row between 0 and 3.
		drawCell(g, getImage(ACTOR_IMAGE), actor.direction, actor.slot & 3, x, y, viewWidth, viewHeight);
	}

	public static void drawTrafficCar(Graphics g, TrafficCar car, int x, int y, int viewWidth, int viewHeight) {
		// For traffic, direction is in eighths, taken from the lane's facing.
		drawCell(g, getImage(TRAFFIC_IMAGE), car.direction, car.type, x, y, viewWidth, viewHeight);
	}

	/**
	 * Draws value in digits of digitWidth px from the digit strip imageId, right-aligned in a
	 * field of digits places starting at x. With zeros, the field is padded with '0'; a longer
	 * value grows to the left.
	 */
	public static void drawNumber(Graphics g, int value, int x, int y, int imageId, int digitWidth, int digits, boolean zeros) {
		Image image = getImage(imageId);
		// The sign is dropped, so negative values draw as their magnitude.
		StringBuffer text = new StringBuffer(String.valueOf(Math.abs(value)));
		while (zeros && text.length() < digits) {
			text.insert(0, '0');
		}
		// For example, 42 in 4 places starts at x + 2 * digitWidth, while padded with zeros it
		// draws "0042" from x. A longer value starts left of x.
		int left = x + (digits - text.length()) * digitWidth;
		for (int i = 0; i < text.length(); i++) {
			int digit = text.charAt(i) - '0';
			int dx = left + i * digitWidth;
			// Each digit gets its own clip, and the last one stays set.
			g.setClip(dx, y, digitWidth, image.getHeight());
			g.drawImage(image, dx - digit * digitWidth, y, Graphics.TOP | Graphics.LEFT);
		}
	}
}
