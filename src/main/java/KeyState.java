/**
 * Tracks keys as bit masks and turns them into per-poll edges. Key events go into a six-slot ring
 * through enqueue or pressKey. Each poll takes one queued mask, or the live heldKeys when the
 * queue is empty, and derives newly pressed keys and double taps from it. isHeld, isPressed,
 * anyPressed and isDoubleTapped read the result of the last poll, so poll runs before them each
 * frame.
 */
public final class KeyState {
	private static int currentKey;
	private static int pressedKey;
	private static int doubleTapKey;
	private static int tapKey;
	private static int tapTimer;
	public static int heldKeys;
	/**
	 * The ring holds at most five masks; one slot stays empty so that a full queue differs from an
	 * empty one.
	 */
	private static int[] keyQueue;
	private static int queueWrite;
	private static int queueRead;

	static {
		KeyState.currentKey = 0;
		KeyState.pressedKey = 0;
		KeyState.doubleTapKey = 0;
		KeyState.tapKey = 0;
		KeyState.tapTimer = 0;
		KeyState.heldKeys = 0;
		KeyState.keyQueue = new int[6];
		KeyState.queueWrite = 0;
		KeyState.queueRead = 0;
	}

	public static void reset() {
		KeyState.currentKey = 0;
		KeyState.pressedKey = 0;
		KeyState.doubleTapKey = 0;
		KeyState.tapKey = 0;
		KeyState.tapTimer = 0;
		KeyState.heldKeys = 0;
		for (int i = 0; i < 6; ++i) {
			KeyState.keyQueue[i] = 0;
		}
		KeyState.queueWrite = (KeyState.queueRead = 0);
	}

	public static boolean enqueue(final int n) {
		// The queue is full when write is one step behind read, for example write 5 and read 0,
		// since (5 + 1) % 6 is 0; the mask is then dropped and false is returned.
		if ((KeyState.queueWrite + 1) % 6 == KeyState.queueRead) {
			return false;
		}
		KeyState.keyQueue[KeyState.queueWrite] = n;
		KeyState.queueWrite = (KeyState.queueWrite + 1) % 6;
		return true;
	}

	public static void poll() {
		int key;
		if (KeyState.queueWrite == KeyState.queueRead) {
			key = KeyState.heldKeys;
		} else {
			key = KeyState.keyQueue[KeyState.queueRead];
			KeyState.queueRead = (KeyState.queueRead + 1) % 6;
		}
		// Bits set now but not at the previous poll: current 0101 and key 0111 give pressed 0010.
		KeyState.pressedKey = (~KeyState.currentKey & key);
		KeyState.currentKey = key;

		// tapTimer counts polls since the last counted first press.
		++KeyState.tapTimer;
		if (KeyState.pressedKey != 0) {
			// A second press of the same key within 6 polls counts as a double tap.
			if (KeyState.tapKey != 0 && KeyState.tapTimer < 6
					&& KeyState.tapKey == KeyState.pressedKey) {
				// doubleTapKey lasts one poll: the next poll without a new press clears it.
				KeyState.doubleTapKey = KeyState.pressedKey;
				KeyState.tapKey = 0;
				return;
			}
			// A first press starts the double-tap window for that key.
			KeyState.tapTimer = 0;
			KeyState.doubleTapKey = 0;
			KeyState.tapKey = KeyState.pressedKey;
		} else if (KeyState.doubleTapKey != 0) {
			KeyState.doubleTapKey = 0;
		}
	}

	public static boolean isHeld(final int key) {
		return (KeyState.currentKey & key) != 0x0;
	}

	/**
	 * Adds the key to heldKeys and queues the whole accumulated mask, so a press that ends before
	 * the next poll still reaches poll through the queue.
	 */
	public static final void pressKey(final int key) {
		enqueue(KeyState.heldKeys |= key);
	}

	public static boolean anyPressed() {
		return KeyState.pressedKey != 0;
	}

	public static boolean isDoubleTapped(final int n) {
		return (KeyState.doubleTapKey & n) != 0x0;
	}

	public static boolean isPressed(final int n) {
		// isPressed(0) is true when no key was newly pressed.
		return (n == 0 && KeyState.pressedKey == 0) || (KeyState.pressedKey & n) != 0x0;
	}

	/**
	 * Both the small codes 1 to 5 and the ASCII keypad codes ('0' to '9', '*' as 42, '#' as 35)
	 * map to mask bits, as do -1, 21 and 22; any other code gives 0.
	 */
	public static int toKeyMask(final int n) {
		switch (n) {
		case 1:
		case 50: {
			return 1;
		}
		case 2:
		case 56: {
			return 2;
		}
		case 3:
		case 52: {
			return 4;
		}
		case 4:
		case 54: {
			return 8;
		}
		case 51: {
			return 64;
		}
		case 48: {
			return 16;
		}
		case 49: {
			return 32;
		}
		case 5:
		case 53: {
			return 16384;
		}
		case 55: {
			return 256;
		}
		case 57: {
			return 512;
		}
		case 35: {
			return 2048;
		}
		case 42: {
			return 1024;
		}
		case -1: {
			return 32768;
		}
		case 21: {
			return 4096;
		}
		case 22: {
			return 8192;
		}
		default: {
			return 0;
		}
		}
	}
}
