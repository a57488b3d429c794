import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * One animation (ani/<id>a.bin). Frame f of action a is the word pair at
 * frameData[frameOffsets[a] + 2f]: word0 bits 0-9 frame definition, bits 10-14 ticks.
 */
public final class SpriteSheet {
	public static SpriteSheet[] animations;
	public static Sprite[] motions;
	public short[] motionIds;
	public short[] frameCounts;
	public short[] frameOffsets;
	public short[] frameData;
	private short[] steps;
	// per frame definition: body l,t,r,b, attack l,t,r,b, then {motion slot, sprite frame, dx, dy} per part
	private short[][] frameDefs;

	public static SpriteSheet read(DataInputStream in) throws IOException {
		SpriteSheet s = new SpriteSheet();
		s.motionIds = readShorts(in, in.readShort());
		s.frameDefs = new short[in.readShort()][];
		for (int i = 0; i < s.frameDefs.length; i++) {
			// A byte gives the part count; each part adds four values after the eight box values.
			// In the file the parts come before the boxes.
			short[] d = s.frameDefs[i] = new short[8 + (in.readByte() << 2)];
			for (int j = 8; j < d.length; j += 4) {
				d[j] = in.readByte();
				d[j + 1] = in.readShort();
				d[j + 2] = in.readShort();
				d[j + 3] = in.readShort();
			}
			for (int j = 0; j < 8; j++) {
				d[j] = in.readShort();
			}
		}
		int n = in.readShort(), len = 0;
		short[][] t = new short[n][];
		s.steps = new short[n];
		s.frameCounts = new short[n];
		s.frameOffsets = new short[n];
		for (int a = 0; a < n; a++) {
			s.steps[a] = in.readShort();
			s.frameOffsets[a] = (short) len;
			// Each frame takes two shorts. Offsets are stored as shorts, so all frame data
			// together must stay within 32767.
			len += (t[a] = readShorts(in, (s.frameCounts[a] = in.readShort()) << 1)).length;
		}
		s.frameData = new short[len];
		for (int a = 0; a < n; a++) {
			System.arraycopy(t[a], 0, s.frameData, s.frameOffsets[a], t[a].length);
		}
		return s;
	}

	private static short[] readShorts(DataInputStream in, int n) throws IOException {
		short[] r = new short[n];
		for (int i = 0; i < n; i++) {
			r[i] = in.readShort();
		}
		return r;
	}

	// {frame, tick}: the tick counts up to the frame's ticks, then the next frame starts; after the
	// last frame the state is back to {0, 0}.
	public final void playFrame(short action, short[] state) {
		// Ticks live in bits 10-14 of word0. A frame with 0 or 1 ticks advances on every call.
		if (++state[1] >= (frameData[frameOffsets[action] + (state[0] << 1)] >> 10 & 31)) {
			state[1] = 0;
			if (++state[0] >= frameCounts[action]) {
				state[0] = 0;
			}
		}
	}

	public final void draw(Graphics g, short action, short[] state, int x, int y, boolean flip) {
		draw(g, action, state[0], x, y, flip);
		// The frame shown is the one before advancing.
		playFrame(action, state);
	}

	// Parts are placed for art facing left; flip mirrors each part about x.
	public final void draw(Graphics g, short action, short frame, int x, int y, boolean flip) {
		// The low 10 bits pick the frame definition.
		short[] d = frameDefs[frameData[frameOffsets[action] + (frame << 1)] & 0x3FF];
		for (int j = 8; j < d.length; j += 4) {
			// When flipped, dx is negated, the part is anchored by its right edge and drawn with
			// transform 2, the mirror transform.
			motions[motionIds[d[j]]].draw(g, d[j + 1], flip ? x - d[j + 2] : x + d[j + 2], y + d[j + 3],
					flip ? Graphics.TOP | Graphics.RIGHT : Graphics.TOP | Graphics.LEFT, flip ? 2 : 0);
		}
	}

	// kind 1 = body box, kind 2 = attack box, {l, t, r, b} relative to the actor point, facing left
	public final void fillFrame(byte kind, short action, short frame, short[] out) {
		// kind 1 copies from offset 0 and kind 2 from offset 4.
		System.arraycopy(frameDefs[frameData[frameOffsets[action] + (frame << 1)] & 0x3FF], (kind - 1) << 2, out, 0, 4);
	}

	public final short stepFor(short action) {
		return steps[action];
	}

	public final void markUsed(long[] bits) {
		for (int i = 0; i < motionIds.length; i++) {
			// One bit per motion id, so bits needs at least maxId / 64 + 1 longs.
			bits[motionIds[i] / 64] |= 1L << motionIds[i] % 64;
		}
	}

	public final void release() {
		motionIds = frameCounts = frameOffsets = frameData = steps = null;
		frameDefs = null;
	}
}
