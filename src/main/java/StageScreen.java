/*
 * An Actor whose update depends on its class type in Game.classTypes and which also runs an
 * on-screen key prompt. startPrompt builds waves from the actor's attributes, each pairing a text
 * id with a mask of keys to press, then makes itself Game.overlay and switches Game to state 3.
 * render draws the current wave's text, and handleKeys clears matching keys from the wave's mask,
 * moving to the next wave when the mask empties. Once all waves are done, render shows a closing
 * text briefly, then clears overlay and switches to state 7.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class StageScreen extends Actor {
	/**
	 * When true, class type 102 takes over without the hero being inside the area.
	 */
	public boolean entered = false;
	/**
	 * One row per wave: text id, remaining key mask, and a third attribute value.
	 */
	private int[][] waves = null;
	private byte waveIndex = 0;
	/**
	 * Prompt box as x, y, width, height: 0, 37, 240 and the font height plus 10.
	 */
	private static final short[] layout;

	static {
		layout = new short[] { 0, 37, 240, (short) (TextRenderer.fontHeight + 10) };
	}

	public final boolean update() {
		switch (Game.classTypes[this.attributes[0]]) {
		case 104:
			return true;
		case 101: {
			// Returns false only when tryStartScript succeeds; every other path returns true.
			if (!this.tryStartScript()) {
				return true;
			}
			return false;
		}

		// Type 102 takes over as Game.trailerActor when it is not already current and the hero's
		// point (attributes 8 and 9) lies in its area, or entered is set.
		case 102: {
			final StageScreen stage = this;
			if (Game.trailerActor != stage) {
				final Actor actor = Game.hero;
				final short[] rect = stage.getAreaRect();
				if (stage.entered
						|| GraphicsUtil.rectContains(actor.attributes[8], actor.attributes[9], rect)) {
					// Any previous trailer loses its script, and this actor sets flag 128 on
					// itself.
					if (Game.trailerActor != null && Game.trailerActor != stage) {
						Game.trailerActor.scriptId = -1;
						stage.setFlag(128);
					}
					Game.trailerIndex = Game.findTrailer(stage.attributes[1]);
					Game.trailerActor = stage;
					Game.trailerFrame = -1;
					if (Game.hero.hasFlag(8)) {
						Game.hero.setState((short) 0);
					}
					// Clearing key state drops keys held at the moment of takeover.
					KeyState.reset();
				}
				break;
			}
			break;
		}
		}
		return true;
	}

	public final void save(final DataOutputStream d) {
	}

	public final void load(final DataInputStream d) {
	}

	/**
	 * Reads the wave count from attributes[17] and three attributes per wave from 19 + 3i, so wave
	 * 1 reads attributes 22, 23 and 24.
	 */
	public final void startPrompt() {
		this.waveIndex = 0;
		this.waves = new int[this.attributes[17]][3];
		for (int i = 0; i < this.waves.length; ++i) {
			this.waves[i][0] = this.attributes[19 + i * 3];
			final int[] wave = this.waves[i];
			final short textId = this.attributes[20 + i * 3];
			int mask = 0;
			// Each character of the text names one key that the wave waits for.
			final String keys = Game.texts[textId];
			// A key string "26" gives mask 0x1 | 0x8 = 9. Repeated or unlisted characters add
			// nothing, so a string of only unlisted characters gives mask 0, which handleKeys
			// never clears. Digits match KeyState.toKeyMask, and 'a' and 'b' match codes 21 and
			// 22.
			for (int j = 0; j < keys.length(); ++j) {
				switch (keys.charAt(j)) {
				case '2': {
					mask |= 0x1;
					break;
				}
				case '8': {
					mask |= 0x2;
					break;
				}
				case '4': {
					mask |= 0x4;
					break;
				}
				case '6': {
					mask |= 0x8;
					break;
				}
				case '0': {
					mask |= 0x10;
					break;
				}
				case '1': {
					mask |= 0x20;
					break;
				}
				case '3': {
					mask |= 0x40;
					break;
				}
				case '7': {
					mask |= 0x100;
					break;
				}
				case '9': {
					mask |= 0x200;
					break;
				}
				case '5': {
					mask |= 0x4000;
					break;
				}
				case 'a': {
					mask |= 0x1000;
					break;
				}
				case 'b': {
					mask |= 0x2000;
					break;
				}
				}
			}
			wave[1] = mask;
			this.waves[i][2] = this.attributes[21 + i * 3];
		}
		Game.overlay = this;
		Game.changeState((byte) 3);
	}

	public final void render(final Graphics graphics) {
		GraphicsUtil.tileImageRect(graphics, StageScreen.layout[0], StageScreen.layout[1],
				StageScreen.layout[2], StageScreen.layout[3], -1409286144);
		if (this.waveIndex < this.waves.length) {
			final String waveText = Game.texts[this.waves[this.waveIndex][0]];
			// Width is estimated as character count times the wide glyph width.
			final int textWidth = waveText.length() * TextRenderer.wideWidth;
			if (textWidth > StageScreen.layout[2]) {
				// Text wider than the box scrolls across it.
				if ((this.idleTicks += 2) > textWidth + (StageScreen.layout[2] >> 1)) {
					// idleTicks is the scroll position, advancing 2 per frame and drawn at x 120 -
					// idleTicks. For 300-pixel text it wraps after passing 420 back to -120, which
					// restarts the text at the box's right edge.
					this.idleTicks = (short) (0 - (StageScreen.layout[2] >> 1));
				}
				GraphicsUtil.drawTextFrom(graphics, waveText, (short) (0 - this.idleTicks
						+ (StageScreen.layout[2] >> 1)), StageScreen.layout, 6, 16777215);
			} else {
				// Short text stays still and alternates between two colours as idleTicks cycles
				// from 0 to 10.
				if (this.idleTicks++ >= 10) {
					this.idleTicks = 0;
				}
				GraphicsUtil.drawTextFrom(graphics, waveText, (short) 0, StageScreen.layout, 3,
						(this.idleTicks >= 5) ? -1 : 3143407);
			}
		} else if (this.idleTicks++ <= 15 && this.attributes[18] > 0) {
			// The closing text shows for 16 frames, with idleTicks restarted at 0 by the last key
			// of the last wave; an attributes[18] of 0 or less skips it.
			TextRenderer.drawString(graphics, Game.texts[this.attributes[18]], 120, 275, 17, -1);
		} else {
			// Leaving the prompt clears overlay before moving to screen 7.
			this.finish();
			Game.overlay = null;
			Game.changeState((byte) 7);
		}
	}

	public final void finish() {
		this.waves = null;
	}

	/**
	 * Keys pass to KeyState.heldKeys freely once all waves are done or when attributes[16] is 0;
	 * otherwise only keys in the current wave's mask pass. A mask of 9 becomes 8 after key 1 and 0
	 * after key 8, which moves to the next wave.
	 */
	public final void handleKeys(final int key) {
		if (this.waveIndex >= this.waves.length || this.attributes[16] == 0) {
			KeyState.heldKeys |= key;
		}
		if (this.waveIndex >= this.waves.length) {
			return;
		}
		if ((key & this.waves[this.waveIndex][1]) == 0x0) {
			return;
		}
		KeyState.heldKeys |= key;
		this.waves[this.waveIndex][1] &= ~key;
		if (this.waves[this.waveIndex][1] == 0) {
			++this.waveIndex;
		}
		// Restarts the scroll or blink timing in render after each accepted key.
		this.idleTicks = 0;
	}
}
