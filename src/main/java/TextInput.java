/**
 * Multi-tap text entry on the keypad: each press of '2' to '9' cycles the pending letter of that
 * key; another key, a pause of a second or commitPending() takes the pending letter into the
 * text. '1' deletes the pending letter, or else the last one.
 */
public class TextInput {
	public static final String[] KEY_LETTERS = {"", "", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"};
	public static final long COMMIT_DELAY = 1000L;

	private StringBuffer text;
	private int maxLength;
	private int pendingKey = -1;
	private int pendingIndex;
	private long lastPressTime;

	public TextInput(int maxLength, String initialText) {
		this.maxLength = maxLength;
		text = new StringBuffer(initialText);
	}

	/**
	 * keyCode is the character code of a keypad key, '0' to '9'.
	 */
	public void append(int keyCode) {
		int key = keyCode - '0';
		if (key == 1) {
			if (pendingKey != -1) {
				pendingKey = -1;
			} else if (text.length() > 0) {
				text.setLength(text.length() - 1);
			}
			return;
		}
		if (key < 0 || key > 9 || KEY_LETTERS[key].length() == 0) {
			return;
		}
		if (key == pendingKey) {
			pendingIndex = (pendingIndex + 1) % KEY_LETTERS[key].length();
		} else {
			commitPending();
			if (text.length() < maxLength) {
				pendingKey = key;
				pendingIndex = 0;
			}
		}
		lastPressTime = System.currentTimeMillis();
	}

	/** Takes the pending letter into the text. */
	public void commitPending() {
		if (pendingKey != -1) {
			text.append(getPendingChar());
			pendingKey = -1;
		}
	}

	/** Takes the pending letter once no key has been pressed for COMMIT_DELAY. */
	public void tick() {
		if (pendingKey != -1 && System.currentTimeMillis() - lastPressTime > COMMIT_DELAY) {
			commitPending();
		}
	}

	/** The letter being chosen, or 0 when there is none. */
	public char getPendingChar() {
		return pendingKey == -1 ? 0 : KEY_LETTERS[pendingKey].charAt(pendingIndex);
	}

	public String getText() {
		return text.toString();
	}
}
