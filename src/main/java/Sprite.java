import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One image cut into frames. Record: UTF image name (/bin/<name>.png), short n, n x {x, y, w, h}.
 */
public final class Sprite {
	private Image image;
	private short[] rects;

	public static Sprite read(DataInputStream in) throws IOException {
		Sprite s = new Sprite();
		s.image = GraphicsUtil.loadImage(in.readUTF());
		// Four shorts per frame: x, y, w, h.
		s.rects = new short[in.readShort() << 2];
		for (int i = 0; i < s.rects.length; i++) {
			s.rects[i] = in.readShort();
		}
		return s;
	}

	public final void draw(Graphics g, int frame, int x, int y, int anchor, int transform) {
		// The frame index becomes an offset into rects, four entries per frame.
		frame <<= 2;
		g.drawRegion(image, rects[frame], rects[frame + 1], rects[frame + 2], rects[frame + 3], transform, x, y, anchor);
	}

	public final void release() {
		// After release, draw has no image to draw from.
		image = null;
	}
}
