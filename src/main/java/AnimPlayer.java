/**
 * One-shot effects drawn by Game.drawWorld. Entry {animId, action, x, y, flags}; a damage number is
 * one entry of 5 such shorts per digit sharing one frame state.
 */
public final class AnimPlayer {
	public short[][] anims;
	public short[][] frameStates;

	public final void play(short animId, short action, short x, short y, short flags) {
		add(new short[] { animId, action, x, y, flags });
	}

	// Digits are 8 pixels apart, centred on x; digit d is action baseAction + d of the fx animation.
	public final void showText(String digits, byte baseAction, short x, short y) {
		int n = digits.length();
		short[] e = new short[n * 5];
		for (int i = 0; i < n; i++) {
			e[i * 5] = Game.fxId;
			// Every character must be '0' to '9' to map to an action.
			e[i * 5 + 1] = (short)(baseAction + digits.charAt(i) - '0');
			// For n = 3 the offsets are -8, 0 and 8; for n = 2 they are -4 and 4.
			e[i * 5 + 2] = (short)(x + ((i << 1) + 1 - n) * 4);
			e[i * 5 + 3] = y;
			e[i * 5 + 4] = 4;
		}
		add(e);
	}

	public final void remove(int i) {
		anims[i] = null;
		frameStates[i] = null;
	}

	// A full player drops the effect.
	private void add(short[] e) {
		for (int i = 0; i < anims.length; i++) {
			if (anims[i] == null) {
				anims[i] = e;
				// A new effect starts at frame 0, tick 0.
				frameStates[i] = new short[2];
				return;
			}
		}
	}
}
