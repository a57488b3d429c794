/*
 * Static drawing and data helpers for a fixed 240x320 MIDP screen: length-prefixed array I/O over
 * Data streams, random numbers, integer trigonometry on a 256-step circle scaled by 4096,
 * rectangle tests, cached glow images, bitmap digits, animated framed boxes and bubbles, and text
 * wrapping and paging with inline color tags. Several methods share static state. setGlowStyle
 * rebuilds the glow cache, which tileImageRect and drawGlow then reuse. The frame animations step
 * the public animStep counter, and paging keeps pageStarts and pageIndex. loadDigits must run
 * before drawDigits, loadBorders before the box and bubble animations, and paginate before
 * drawPage, nextPage or prevPage, because those read arrays that start out null.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GraphicsUtil
{
	private static Random random;

	/**
	 * Index k holds the tangent of k steps on the 256-step circle, so the 33 entries span 0 to 45
	 * degrees (32 steps); lookupAngle searches it to invert a ratio.
	 */
	private static final short[] inverseTable = new short[] {
		0, 100, 201, 302, 403, 505, 607, 710,
		814, 919, 1025, 1133, 1242, 1353, 1465, 1580,
		1696, 1815, 1937, 2061, 2189, 2320, 2455, 2593,
		2736, 2884, 3037, 3196, 3361, 3533, 3712, 3899,
		4095
	};	// tangent values (scaled by 4096) searched for the arc-tangent lookup
	
	/**
	 * Quarter-wave table: index k is the sine of k steps times 4096, from 0 at index 0 to 4096 at
	 * index 64 (90 degrees); sinScaled and cosScaled fold every angle into 0..64 before indexing.
	 */
	private static final short[] sinTable = new short[] {
		0, 100, 200, 301, 401, 501, 601, 700,
		799, 897, 995, 1092, 1189, 1284, 1379, 1474,
		1567, 1659, 1751, 1841, 1930, 2018, 2105, 2191,
		2275, 2358, 2439, 2519, 2598, 2675, 2750, 2824,
		2896, 2966, 3034, 3101, 3166, 3229, 3289, 3348,
		3405, 3460, 3513, 3563, 3612, 3658, 3702, 3744,
		3784, 3821, 3856, 3889, 3919, 3947, 3973, 3996,
		4017, 4035, 4051, 4065, 4076, 4084, 4091, 4094,
		4096
	};
	
	/**
	 * The same 65 values as sinTable in reverse, so cosTable[k] equals sinTable[64 - k].
	 */
	private static final short[] cosTable = new short[] {
		4096, 4094, 4091, 4084, 4076, 4065, 4051, 4035,
		4017, 3996, 3973, 3947, 3919, 3889, 3856, 3821,
		3784, 3744, 3702, 3658, 3612, 3563, 3513, 3460,
		3405, 3348, 3289, 3229, 3166, 3101, 3034, 2966,
		2896, 2824, 2750, 2675, 2598, 2519, 2439, 2358,
		2275, 2191, 2105, 2018, 1930, 1841, 1751, 1659,
		1567, 1474, 1379, 1284, 1189, 1092, 995, 897, 
		799, 700, 601, 501, 401, 301, 200, 100, 0
	};
	
	/**
	 * Single 120x120 image shared by the solid fill and the gradient glow; the -1 values below
	 * mean nothing has been built yet.
	 */
	private static Image glowImage = null;
	private static byte glowStyle = -1;
	private static int glowColor = -1;

	/**
	 * Four strips cut from num_1 by loadDigits; digitSizes[s] holds {glyph width, glyph height}
	 * for strip s.
	 */
	private static Image[] digitImages;
	private static byte[][] digitSizes = null;

	private static Image[] borderImages;
	private static Image[] bubbleImages;
	/**
	 * Frame counter for animateBox and animateBubble: showing raises it to 4, hiding lowers it to
	 * -1, and nothing in this class resets it between animations.
	 */
	public static int animStep = 1;

	/**
	 * Colors picked by the number in a [C=n] tag in layoutPage; n must be 0..10.
	 */
	public static final int[] palette = {
		0, 0xffffff, 0xff0000, 0x0012ff,
		0x00aeff, 0x00ffc0, 0x00ff1e, 0x9000ff,
		0xf600ff, 0xffe400, 0xffa200,
	};
	
	/**
	 * One start index into the text per page; paginate sizes it, entry 0 stays 0, and drawPage
	 * fills entry k+1 when it draws page k.
	 */
	public static short[] pageStarts = null;
	public static byte pageIndex = 0;
	/**
	 * Vertical step between lines in paginate and layoutPage, read from TextRenderer.fontHeight
	 * when this class is initialized.
	 */
	private static byte lineHeight = (byte)(TextRenderer.fontHeight + 3);


	static
	{
		random = new Random();
	}


	public static final void writeBytes(DataOutputStream dos, byte[] bytes) throws IOException
	{
		dos.writeInt(bytes.length);
		for (int i = 0; i < bytes.length; ++i)
		{
			dos.writeByte(bytes[i]);
		}
	}

	public static final byte[] readBytes(DataInputStream dis) throws IOException
	{
		byte[] bytes = new byte[dis.readInt()];
		for (int i = 0; i < bytes.length; ++i)
		{
			bytes[i] = dis.readByte();
		}
		return bytes;
	}
	
	/**
	 * Unlike writeBytes, the count is written as 16 bits and read back signed by readShorts and
	 * readInts, so arrays must stay below 32768 elements to round trip.
	 */
	public static final void writeShorts(DataOutputStream dos, short[] data) throws IOException
	{
		dos.writeShort(data.length);
		for (short i = 0; i < data.length; ++i)
		{
			dos.writeShort(data[i]);
		}
	}
	
	public static final void writeInts(DataOutputStream dos, int[] data) throws IOException
	{
		dos.writeShort(data.length);
		for (short i = 0; i < data.length; ++i)
		{
			dos.writeInt(data[i]);
		}
	}

	public static final short[] readShorts(DataInputStream dis) throws IOException
	{
		short[] data = new short[dis.readShort()];
		for (short i = 0; i < data.length; ++i)
		{
			data[i] = dis.readShort();
		}
		return data;
	}

	public static final int[] readInts(DataInputStream dis) throws IOException
	{
		int[] data = new int[dis.readShort()];
		for (short i = 0; i < data.length; ++i)
		{
			data[i] = dis.readInt();
		}
		return data;
	}

	/**
	 * Unit 0 gives seconds within the minute, 1 minutes within the hour, 2 whole hours, any other
	 * 0. For 3,725,000 ms the time is 3725 s, giving 5, 2 and 1.
	 */
	public static int timeComponent(byte unit, long time)
	{
		time /= 1000;	// milliseconds to seconds

		switch (unit)
		{
		case 0:
			return (int)(time % 60);
		case 1:
			return (int)(time % 3600 / 60);
		case 2:
			return (int)(time / 3600);
		}

		return 0;
	}

	/**
	 * Reads size bytes big-endian from start; results of size 1 and 2 are sign-extended, size 3 is
	 * not.
	 */
	public static final int bytesToInt(byte[] data, int start, int size)
	{
		int value = 0;
		int tmp = 0;
		for (int i = size - 1; i >= 0; --i)
		{
			tmp = (size - i - 1) << 3;
			// Shift binds tighter than &, so each byte is masked by 255 at its own position,
			// stripping the sign bits added when the byte widens. {0xFF, 0xFE} with size 2 gives
			// 0xFFFE, which the short cast below turns into -2.
			value |= (data[start + i] << tmp) & 255 << tmp;
		}
		
		switch (size)
		{
		case 1:
			value = (byte)value;
			break;
		case 2:
			value = (short)value;
			break;
		}
		
		return value;
	}


	public static final byte randomPercent()
	{
		return (byte)(Math.abs(random.nextInt()) % 100);
	}

	/**
	 * max must not be zero, and the byte cast turns results of 128 or more negative.
	 */
	public static final byte randomBelow(int max)
	{
		return (byte)(Math.abs(random.nextInt()) % max);
	}
	
	/**
	 * Inclusive on both ends: min 3 and max 5 take the remainder by 3 and add 3, giving 3, 4 or 5.
	 */
	public static short randomInRange(int min, int max)
	{
		return (short)(Math.abs(random.nextInt()) % (max - min + 1) + min);
	}


	/**
	 * Any exception is swallowed and null is returned, so callers such as loadDigits fail later
	 * when they use the image.
	 */
	public static final Image loadImage(String name)
	{
		Image image = null;
		
		try
		{
			String resPath = new StringBuffer().append("/bin/").append(name).append(".png").toString();
			image = Image.createImage(resPath);
		}
		catch (Exception e)
		{
			
		}
		
		return image;
	}

	/**
	 * Fills the rect with the solid style-1 glow, where argb is the ARGB color. It
	 * resets the clip to the full 240x320 screen afterwards.
	 */
	public static final void tileImageRect(Graphics g, int x, int y, int width, int height, int argb)
	{
		// Makes the cached glow a solid block of argb; this replaces any gradient drawGlow was
		// using, while a repeated call with the same color reuses it.
		setGlowStyle((byte)1, argb);
		Image image = glowImage;

		int imgWidth = image.getWidth();
		int imgHeight = image.getHeight();
		
		short dx = 0;
		short dy = 0;
		// The clip trims the last row and column of 120-pixel tiles; with width 200 tiles start at
		// dx 0 and 120, and the second is cut at 200.
		g.setClip(x, y, width, height);
		while (dy < height)
		{
			while (dx < width)
			{
				g.drawImage(image, x + dx, y + dy, Graphics.LEFT | Graphics.TOP);
				dx += imgWidth;
			}
			dx = 0;
			dy += imgHeight;
		}
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * rect here is {x, y, width, height}, unlike offsetRect, rectContains and rectsIntersect,
	 * which read it as corners {x1, y1, x2, y2}.
	 */
	public static final void tileImageInRect(Graphics g, short[] rect, int argb)
	{
		tileImageRect(g, rect[0], rect[1], rect[2], rect[3], argb);
	}


	public static void offsetRect(short[] rect, short x, short y)
	{
		if (rect == null)
		{
			return;
		}

		rect[0] += x;
		rect[1] += y;
		rect[2] += x;
		rect[3] += y;
	}

	/**
	 * Inclusive test that accepts corners in either order on each axis. For rect {10, 0, 2, 5} and
	 * x = 5 the reversed branch runs; 5 is neither above 10 nor below 2, so x passes.
	 */
	public static final boolean rectContains(short x, short y, short[] rect)
	{
		if (rect[0] <= rect[2])
		{
			if (x < rect[0] || x > rect[2])
			{
				return false;
			}
		}
		else
		{
			if (x > rect[0] || x < rect[2])
			{
				return false;
			}
		}

		if (rect[1] <= rect[3])
		{
			if (y < rect[1] || y > rect[3])
			{
				return false;
			}
		}
		else
		{
			if (y > rect[1] || y < rect[3])
			{
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Unlike rectContains this expects x1 <= x2 and y1 <= y2; rectangles sharing only an edge
	 * count as intersecting.
	 */
	public static final boolean rectsIntersect(short[] ra, short[] rb)
	{
		if (ra == null || rb == null)
		{
			return false;
		}
		else if (ra[0] > rb[2] || rb[0] > ra[2] ||
			ra[1] > rb[3] || rb[1] > ra[3])
		{
			return false;
		}

		return true;
	}


	/**
	 * Returns the direction of (x, y) on a 256-step circle, 64 steps per quarter, with positive y
	 * at 64 and negative x at 128; (0, 0) gives 0. Magnitudes must stay below 2^19 so the 12-bit
	 * shift fits in an int.
	 */
	public static final int angleOf(int x, int y)
	{
		if (x == 0 && y == 0)
		{
			return 0;
		}
		
		int absx = x >= 0 ? x : -x;
		int absy = y >= 0 ? y : -y;
		int i = 0;
		
		// Dividing the smaller magnitude by the larger keeps the ratio in 0..4096, the range of
		// inverseTable; the steep octant becomes 64 minus the angle of the inverted ratio. For (1,
		// 1) the ratio 4096 finds index 32.
		if (absx >= absy)
		{
			i = lookupAngle((absy << 12) / absx);
		}
		else
		{
			i = 16 * 4 - lookupAngle((absx << 12) / absy);
		}
		
		// Mirrors the first-quadrant angle: (1, -1) gives 256 - 32 = 224, (-1, 1) gives 96, (-1,
		// -1) gives 160.
		if (x >= 0)
		{
			if (y >= 0)
			{
				return i;
			}
			return 256 - i;
		}
		else if (y >= 0)
		{
			return 128 - i;
		}
		return i + 128;
	}

	/**
	 * Halves the step each pass from index 16, ending with low and high bracketing the tangent.
	 * For 819 it visits 16, 8, 12, 10, 9 and ends with low 8 (814) and high 9 (919).
	 */
	private static final int lookupAngle(int tangent)
	{
		int low = 0;
		int high = 16 * 2;
		
		int i = 16;
		int p = i;
		
		// binary search for the nearest table entry
		while (p > 0)
		{
			p >>= 1;
			if (inverseTable[i] > tangent)
			{
				high = i;
				i -= p;
			}
			else
			{
				low = i;
				i += p;
			}
		}
		
		// Picks the closer neighbor, ties going to low; 919 - 819 is not less than 819 - 814, so
		// 819 maps to 8.
		if (inverseTable[high] - tangent < tangent - inverseTable[low])
		{
			return high;
		}
		
		return low;
	}

	/**
	 * The angle must be in 0..255 on the 256-step circle; there is no wrap. This returns
	 * factor*cos(angle)/4096. For example, cosScaled(100, 0) gives 100.
	 */
	public static final int cosScaled(int factor, int angle)
	{
		int r = 0;
		int folded = angle;
		
		// Reflects about 128 and then about 64 to land in 0..64; angle 200 becomes 56, where
		// cosTable holds 799.
		if (angle >= 16 * 8)
		{
			folded = 16 * 16 - angle;
		}
		if (folded > 16 * 4)
		{
			folded = 16 * 8 - folded;
		}
		
		r = factor * cosTable[folded] >> 12;
		
		// Cosine is negative strictly between 64 and 192. cosScaled(100, 200) gives 100 * 799 >>
		// 12 = 19 and stays positive. For a negative factor the shift rounds toward negative
		// infinity.
		if (angle > 16 * 4 && angle < 16 * 12)
		{
			r = -r;
		}
		
		return r;
	}
	
	/**
	 * It folds the angle the same way and gives factor*sin(angle)/4096. The sign flips only
	 * above 128 (180 degrees).
	 */
	public static final int sinScaled(int factor, int angle)
	{
		int r = 0;
		int folded = angle;
		
		if (angle >= 16 * 8)
		{
			folded = 16 * 16 - angle;
		}
		if (folded > 16 * 4)
		{
			folded = 16 * 8 - folded;
		}
		
		r = factor * sinTable[folded] >> 12;
		
		// sinScaled(100, 200) folds to 56 as well: 100 * 4017 >> 12 = 98, negated to -98 because
		// 200 is past 128.
		if (angle > 16 * 8)
		{
			r = -r;
		}
		
		return r;
	}


	/**
	 * Estimates the length as max + 3/8 of min using shifts of the smaller magnitude; for (3, 4)
	 * the shifts of 3 are 1, 0 and 0, giving 6 against a true 5.
	 */
	public static final int approxDistance(int x, int y)
	{
		int absx = x >= 0 ? x : -x;
		int absy = y >= 0 ? y : -y;
		
		int div = absx > absy ? absy : absx;
		return absx + absy - (div >> 1) - (div >> 2) + (div >> 3);
	}

	/**
	 * Tests whether (x2, y2) lies in a sector centred on (x1, y1): no farther than range, and
	 * within width/2 steps of angle on the 256-step circle.
	 */
	public static final boolean hitsArc(int angle, int x1, int y1, int width, int range, int x2, int y2)
	{
		int vx = x2 - x1;
		int vy = y2 - y1;
		
		// Squared lengths avoid a square root; coordinates and range must be small enough that
		// their squares fit in an int.
		if (vx * vx + vy * vy > range * range)
		{
			return false;
		}

		int arctan = GraphicsUtil.angleOf(vx, vy);
		int da = angle - arctan;
		
		if (da < 0)
		{
			da = -da;
		}
		// Takes the shorter way round, so the difference lies in 0..128. With angle 0 and width
		// 32, an offset (10, 2) has angle 8 and hits, while (10, 10) has angle 32 and misses.
		if (da > (16 * 8))
		{
			da = 16 * 16 - da;
		}

		return da <= (width >> 1);
	}


	/**
	 * Rebuilds glowImage only when style or color differs from the cached pair. Style 1 uses color
	 * as ARGB; styles 2 and 3 use it only as an alpha scale over black.
	 */
	public static final void setGlowStyle(byte style, int color)
	{
		if (style == glowStyle && color == glowColor)
		{
			return;	//the same style and color
		}
		
		glowImage = null;
		switch (style)
		{
		case 1:
			int[] rgb = new int[120 * 120];
			for (int i = rgb.length - 1; i >= 0; --i)
			{
				rgb[i] = color;
			}
			glowImage = Image.createRGBImage(rgb, 120, 120, true);
			break;
		case 2:
			rgb = new int[120 * 120];
			
			int dx = 0;
			int dy = 0;
			int length = 0;
			int colorStep = color / 120;
			for (short i = 120 - 1; i >= 0; --i)
			{
				for (short j = 120 - 1; j >= 0; --j)
				{
					dx = i; dy = j;
				    length = dx > dy ? dx : dy;
				    // Raises length from max(i, j) until its square reaches i*i + j*j, giving the
				    // ceiling of pixel (i, j)'s distance from the top-left corner.
				    while (length * length < dx * dx + dy * dy)
				    {
				        ++length;
				    }
				    
				    // Alpha grows at color/120 per pixel of distance; with color 240 the step is
				    // 2, so a pixel 100 away gets alpha 200. Pixels past 120 are opaque black, and
				    // the top-left corner stays clear.
				    if (length > 120)
				    {
				    	rgb[j * 120 + i] = 0xff000000;
				    }
				    else
				    {
				    	rgb[j * 120 + i] = (length * colorStep) << 24;
				    }
				}
			}
			
			glowImage = Image.createRGBImage(rgb, 120, 120, true);
			break;
		case 3:
			rgb = new int[120 * 120];
			
			int tmp = 0;
			for (int i = rgb.length - 1; i >= 0; --i)
			{
				// Alpha grows by about color per row, since a row holds 120 pixels; with color 2
				// row 100 starts at index 12000 and gets alpha 200, and values from 255 up become
				// opaque black.
				tmp = i * color / 120;
				if (tmp < 255)
				{
					rgb[i] = tmp << 24;
				}
				else
				{
					rgb[i] = 0xff000000;
				}
			}
			glowImage = Image.createRGBImage(rgb, 120, 120, true);
			break;
		}

		glowStyle = style;
		glowColor = color;
	}

	/**
	 * Draws four rotated copies whose top-left pixels meet at the screen centre (120, 160),
	 * covering x 0..240 and y 40..280; anchor 0 means TOP | LEFT. With a style 2 glow this darkens
	 * the edges and leaves the centre clear.
	 */
	public static final void drawGlow(Graphics g)
	{
		g.drawImage(glowImage, 120, 160, 0);
		g.drawRegion(glowImage, 0, 0, 120, 120, Sprite.TRANS_ROT90, 0, 160, 0);
		g.drawRegion(glowImage, 0, 0, 120, 120, Sprite.TRANS_ROT180, 0, 40, 0);
		g.drawRegion(glowImage, 0, 0, 120, 120, Sprite.TRANS_ROT270, 120, 40, 0);

		g.setColor(0);
		g.fillRect(0, 0, 240, 40);
		g.fillRect(0, 280, 240, 40);
	}

	
	public static final DataInputStream openResource(String file)
	{
		String resPath = new StringBuffer().append("/bin/").append(file).toString();
        return new DataInputStream(file.getClass().getResourceAsStream(resPath));
	}

	public static final void loadDigits()
	{
		if (digitImages != null)
		{
			return;
		}

		digitImages = new Image[4];
		digitSizes = new byte[4][2];

		Image num = loadImage("num_1");
		
		// Strips start at y 0, 5, 10 and 15 at the source's full width; glyphs are 6 wide and '/'
		// is glyph 10, so the strip must be at least 66 pixels wide.
		digitImages[0] = cropImage(num, 0, 0, num.getWidth(), 5, Sprite.TRANS_NONE);
		digitSizes[0][0] = 6;
		digitSizes[0][1] = 5;

		digitImages[1] = cropImage(num, 0, 5, num.getWidth(), 5, Sprite.TRANS_NONE);
		digitSizes[1][0] = 6;
		digitSizes[1][1] = 5;

		digitImages[2] = cropImage(num, 0, 10, num.getWidth(), 5, Sprite.TRANS_NONE);
		digitSizes[2][0] = 6;
		digitSizes[2][1] = 5;

		digitImages[3] = cropImage(num, 0, 15, num.getWidth(), 7, Sprite.TRANS_NONE);
		digitSizes[3][0] = 6;
		digitSizes[3][1] = 7;
	}

	private static Image cropImage(Image image, int x, int y, int width, int height, int mod)
	{
		return Image.createImage(image, x, y, width, height, mod);
	}

	/**
	 * Places the reference point inside rect {x, y, width, height} from anchor; only digits, '/',
	 * space and '-' map to glyphs, and space and '-' leave an empty slot.
	 */
	public static final void drawDigits(Graphics g, String text, short[] rect, int anchor, byte styleId)
	{
		short x = rect[0];
		short y = rect[1];
		if ((anchor & Graphics.RIGHT) != 0)
		{
			x += rect[2];
		}
		else if ((anchor & Graphics.HCENTER) != 0)
		{
			x += rect[2] >> 1;
		}
		if ((anchor & Graphics.BOTTOM) != 0)
		{
			y += rect[3];
		}
		else if ((anchor & Graphics.VCENTER) != 0)
		{
			y += rect[3] >> 1;
		}
		else if ((anchor & Graphics.TOP) != 0)
		{
			// A TOP anchor moves the point up by half the rect height instead of leaving it at the
			// top.
			y -= rect[3] >> 1;
		}

		// The style argument is overridden, so the 7-pixel strip 3 is always used.
		styleId = 3;
		
		int i = 0;
		int len = text.length();
		int start = 0;
		
		// Each glyph uses the caller's anchor, so these offsets shift the whole run: with RIGHT
		// and three digits, start is -12 and glyphs land at x - 12, x - 6 and x.
		if ((anchor & Graphics.RIGHT) != 0)
		{
			start = 0 - digitSizes[styleId][0] * (len - 1);
		}
		else if ((anchor & Graphics.HCENTER) != 0)
		{
			start = 0 - (digitSizes[styleId][0] * (len - 1) >> 1);
		}
		
		char c;
		while (i != len)
		{
			c = text.charAt(i);
			int idx = 0;
			switch (c)
			{
			case ' ':
			case '-':
				++i;
				continue;
			case '/':
				idx = 10;
				break;
			default:
				idx = c - '0';
				break;
			}

			g.drawRegion(digitImages[styleId], digitSizes[styleId][0] * idx, 0, digitSizes[styleId][0], digitSizes[styleId][1], Sprite.TRANS_NONE, x + digitSizes[styleId][0] * i + start, y, anchor);
			++i;
		}
	}
	
	public static final void loadBorders()
	{
		if (borderImages == null)
		{
			borderImages = new Image[5];

			Image borderSprite = loadImage("border");
			// Three corners are the same 12x12 cell rotated 0, 180 and 270 degrees; the top-right
			// piece is a separate 19x20 cell.
			borderImages[0] = cropImage(borderSprite, 0, 8, 12, 12, Sprite.TRANS_NONE);			//corner up left
			borderImages[1] = cropImage(borderSprite, 14, 0, 19, 20, Sprite.TRANS_NONE);		//corner up right
			borderImages[2] = cropImage(borderSprite, 0, 8, 12, 12, Sprite.TRANS_ROT180);		//corner down right
			borderImages[3] = cropImage(borderSprite, 0, 8, 12, 12, Sprite.TRANS_ROT270);		//corner down left
			borderImages[4] = cropImage(borderSprite, 0, 1, 11, 7,  Sprite.TRANS_NONE);			//bottom left corner of the note
		}
		if (bubbleImages == null)
		{
			bubbleImages = new Image[2];

			Image borderSprite2 = loadImage("border2");
			bubbleImages[0] = cropImage(borderSprite2, 0, 0, borderSprite2.getWidth(), borderSprite2.getHeight(), Sprite.TRANS_NONE);
			bubbleImages[1] = cropImage(borderSprite2, 0, 0, borderSprite2.getWidth(), borderSprite2.getHeight(), Sprite.TRANS_MIRROR);
		}
	
		loadImage("note");
	}

	/**
	 * rect is {x, y, width, height}: a fill inset by 3, three one-pixel edges of different shades
	 * stopping 12 short of each corner, then the corner images.
	 */
	private static void drawFrame(Graphics g, short[] rect, Image[] corners, int argb)
	{
		GraphicsUtil.tileImageRect(g, rect[0] + 3, rect[1] + 3, rect[2] - 6, rect[3] - 6, argb);
		
		g.setColor(0x62272f);	// draw dark outer border
		g.drawLine(rect[0] + 12, rect[1], rect[0] + rect[2] - 12, rect[1]);
		g.drawLine(rect[0], rect[1] + 12, rect[0], rect[1] + rect[3] - 12);
		g.drawLine(rect[0] + 12, rect[1] + rect[3] - 1, rect[0] + rect[2] - 12, rect[1] + rect[3] - 1);
		g.drawLine(rect[0] + rect[2] - 1, rect[1] + 12, rect[0] + rect[2] - 1, rect[1] + rect[3] - 12);

		g.setColor(0xffc790);	// draw light inner border
		g.drawLine(rect[0] + 12, rect[1] + 1, rect[0] + rect[2] - 12, rect[1] + 1);
		g.drawLine(rect[0] + 1, rect[1] + 12, rect[0] + 1, rect[1] + rect[3] - 12);
		g.drawLine(rect[0] + 12, rect[1] + rect[3] - 2, rect[0] + rect[2] - 12, rect[1] + rect[3] - 2);
		g.drawLine(rect[0] + rect[2] - 2, rect[1] + 12, rect[0] + rect[2] - 2, rect[1] + rect[3] - 12);
		
		g.setColor(0xe78268);	// draw mid-tone innermost border
		g.drawLine(rect[0] + 12, rect[1] + 2, rect[0] + rect[2] - 12, rect[1] + 2);
		g.drawLine(rect[0] + 2, rect[1] + 12, rect[0] + 2, rect[1] + rect[3] - 12);
		g.drawLine(rect[0] + 12, rect[1] + rect[3] - 3, rect[0] + rect[2] - 12, rect[1] + rect[3] - 3);
		g.drawLine(rect[0] + rect[2] - 3, rect[1] + 12, rect[0] + rect[2] - 3, rect[1] + rect[3] - 12);

		g.drawImage(corners[0], rect[0], rect[1], 20);
		// Anchor 20 is TOP | LEFT; the larger top-right piece sits 4 pixels further left and 8
		// above the box.
		g.drawImage(corners[1], rect[0] + rect[2] - 12 - 4, rect[1] - 8, 20);
		g.drawImage(corners[2], rect[0] + rect[2] - 12, rect[1] + rect[3] - 12, 20);
		g.drawImage(corners[3], rect[0], rect[1] + rect[3] - 12, 20);
	}
	
	private static void drawTitledFrame(Graphics g, String title, short[] rect, Image[] corners, int argb)
	{
		// Anchor 24 below is TOP | RIGHT, so the left end piece finishes at rect's left edge and
		// the right one starts at its right edge.
		GraphicsUtil.tileImageRect(g, rect[0] - 3, rect[1], rect[2] + 6, rect[3], argb);

		g.drawImage(corners[0], rect[0], rect[1] - 3, 24);
		g.drawImage(corners[1], rect[0] + rect[2], rect[1] - 3, 20);

		g.setClip(rect[0], rect[1], rect[2], rect[3]);
		TextRenderer.drawString(g, title, (short)(rect[0] + (rect[2] >> 1)), (short)(rect[1] + (rect[3] >> 1)),
			Graphics.HCENTER | Graphics.VCENTER, 0xffffff);
		g.setClip(0, 0, 240, 320);
	}
	

	/**
	 * Call once per frame; it returns false while growing and true once animStep has reached 4 and
	 * the full frame, 6 pixels beyond rect on each side, is drawn.
	 */
	public static boolean animateBox(Graphics g, short[] rect, int argb)
	{
		short[] outer = new short[4];
		outer[0] = (short)(rect[0] - 6);
		outer[1] = (short)(rect[1] - 6);
		outer[2] = (short)(rect[2] + 12);
		outer[3] = (short)(rect[3] + 12);

		if (GraphicsUtil.animStep < 4)
		{
			short[] octagon = new short[4];
			// The half-size grows one eighth of the final size per step, at least 12 so the
			// 12-pixel corners fit. For an outer width of 160, steps 1 to 3 draw 40, 80 and 120
			// wide, then 160.
			octagon[2] = (short)((outer[2] >> 3) * GraphicsUtil.animStep);
			octagon[3] = (short)((outer[3] >> 3) * GraphicsUtil.animStep);
			
			if (octagon[2] < 12)
			{
				octagon[2] = 12;
			}
			if (octagon[3] < 12)
			{
				octagon[3] = 12;
			}
			
			octagon[0] = (short)(outer[0] + (outer[2] >> 1) - octagon[2]);
			octagon[1] = (short)(outer[1] + (outer[3] >> 1) - octagon[3]);

			octagon[2] <<= 1;
			octagon[3] <<= 1;

			GraphicsUtil.drawFrame(g, octagon, borderImages, argb);

			++GraphicsUtil.animStep;

			return false;
		}
		else
		{
			drawFrame(g, outer, borderImages, argb);
			
			return true;
		}
	}

	public static boolean animateBoxMark(Graphics g, short[] rect, int argb)
	{
		// The fixed ARGB value stands in for the argb parameter as the fill color. rect[4] and rect[5] locate
		// the note tail, so rect needs six entries here.
		boolean result = animateBox(g, rect, 0xc0ffefbd);

		// The tail appears only once the box is complete, when rect[4] is left of x 234 and
		// rect[5] lies below the box bottom plus 3; it hangs from that bottom centred on rect[4].
		if (result && rect[4] < 240 - 6 && rect[5] > rect[1] + rect[3] + 3)
		{
			g.drawImage(borderImages[4], rect[4], rect[1] + rect[3] + 3, Graphics.TOP | Graphics.HCENTER);
		}

		return result;
	}


	/**
	 * dir 0 widens the bubble from its centre while animStep is below 4, then returns true; dir 1
	 * narrows it by stepping animStep down and returns true once it is negative; other dir values
	 * draw nothing and return false.
	 */
	public static boolean animateBubble(Graphics g, String title, short[] rect, int argb, byte dir)
	{
		switch (dir)
		{
		case 0:	//show
			if (GraphicsUtil.animStep < 4)
			{
				short[] diamond = new short[4];
				diamond[2] = (short)((rect[2] >> 3) * GraphicsUtil.animStep);
				diamond[3] = rect[3];
				
				diamond[0] = (short)(rect[0] + (rect[2] >> 1) - diamond[2]);
				diamond[1] = rect[1];

				diamond[2] <<= 1;
				
				GraphicsUtil.drawTitledFrame(g, title, diamond, bubbleImages, 0x88000000);	// half alpha

				++GraphicsUtil.animStep;
				
				return false;
			}
			else
			{
				GraphicsUtil.drawTitledFrame(g, title, rect, bubbleImages, 0x88000000);
				
				return true;
			}
		case 1:	//hide
			if (GraphicsUtil.animStep >= 0)
			{
				short[] diamond = new short[4];
				diamond[2] = (short)((rect[2] >> 3) * GraphicsUtil.animStep);
				diamond[3] = rect[3];

				diamond[0] = (short)(rect[0] + (rect[2] >> 1) - diamond[2]);
				diamond[1] = rect[1];

				diamond[2] <<= 1;

				GraphicsUtil.drawTitledFrame(g, title, diamond, bubbleImages, 0x88000000);	// half alpha

				--GraphicsUtil.animStep;

				return false;
			}
			else
			{
				return true;
			}
		}
		
		return false;
	}


	/**
	 * Skips leading characters whose x falls left of destRect before drawing the rest.
	 */
	public static final void drawTextFrom(Graphics g, String str, short offset,
		short[] destRect, int anchor, int color)
	{
		short x = destRect[0];
		short y = destRect[1];
		if ((anchor & Graphics.RIGHT) != 0)
		{
			x += destRect[2];
		}
		else if ((anchor & Graphics.HCENTER) != 0)
		{
			x += destRect[2] >> 1;
		}
		if ((anchor & Graphics.BOTTOM) != 0)
		{
			y += destRect[3];
		}
		else if ((anchor & Graphics.VCENTER) != 0)
		{
			y += destRect[3] >> 1;
		}
		
		int i = 0;
		x += offset;
		// With LEFT, destRect x 0, offset -20 and 8-pixel characters, x goes -20, -12, -4, 4, so
		// three characters are skipped and drawing starts at x 4.
		while (x < destRect[0])
		{
			x += TextRenderer.charWidth(str.charAt(i++));
			if (i >= str.length())
			{
				return;	//skip the beginning, nothing more to draw
			}
		}

		str = str.substring(i);

		TextRenderer.drawString(g, str, x, y, anchor, color);
	}
	
	/**
	 * Returns the height of all lines, fontHeight + 1 each, drawn or not; with a 12-pixel font
	 * three lines give 39.
	 */
	public static final int drawWrappedText(Graphics g, String str, short offset,
		short[] destRect, int anchor, int color)
	{
		int i = 0;
		
		short x = destRect[0];
		short y = destRect[1];
		
		int w = 0;
		
		int lastBreakPos = 0;
		
		short destOffset = 0;
		
		
		int space = TextRenderer.asciiWidth;
		int width = TextRenderer.wideWidth;
		

		short maxw = destRect[2];
		String substr = null;
		
		g.setClip(destRect[0], destRect[1], destRect[2], destRect[3]);
		
		while (i < str.length())
		{
			char c = str.charAt(i);
			if (c < 127)
			{
				w += space;
			}
			else
			{
				w += width;
			}

			// '&' and '|' force a break and are not drawn.
			if (c == '&' || c == '|')
			{
				substr = str.substring(lastBreakPos, i);
				lastBreakPos = i + 1;
				w = 0;
			}
			else if (w > maxw)
			{
				// The line ends before the current character; stepping i back lets the loop's ++i
				// revisit it, so it is measured again as the next line's first character.
				--i;
			    int k = i;
				substr = str.substring(lastBreakPos, k + 1);
			    lastBreakPos = k + 1;
			    w = 0;
			}
			else if (i == str.length() - 1)
			{
				substr = str.substring(lastBreakPos, i + 1);
				w = 0;
			}

			if (substr != null)
			{
				// Each line is centred on destRect's horizontal middle in a fixed color.
				int anchorDef = Graphics.TOP | Graphics.HCENTER;
				short dx = destRect[0];
				short dy = destRect[1];
				if ((anchorDef & Graphics.RIGHT) != 0)
				{
					dx += destRect[2];
				}
				else if ((anchorDef & Graphics.HCENTER) != 0)
				{
					dx += destRect[2] >> 1;
				}
				if ((anchorDef & Graphics.BOTTOM) != 0)
				{
					dy += destRect[3];
				}
				
				x = dx;
				
				// draw only lines that are at least partly inside the clip area
				if (y + offset > destRect[1] - TextRenderer.fontHeight &&
					y + offset < destRect[1] + destRect[3])
				{
					TextRenderer.drawString(g, substr, x, y + offset, Graphics.TOP | Graphics.HCENTER, 0x2b0a74);
				}

				destOffset = y += (TextRenderer.fontHeight + 1);
				substr = null;
			}

			++i;
		}

		g.setClip(0, 0, 240, 320);
		
		return destOffset - destRect[1];
	}

	/**
	 * Counts pages for a box rect[2] wide and rect[3] high, with breaks modelled on layoutPage,
	 * and allocates one zeroed slot per page; drawPage fills the real starts later.
	 */
	public static final void paginate(String str, short[] rect)
	{
		GraphicsUtil.pageIndex = 0;
		GraphicsUtil.pageStarts = null;

		int pageNum = 1;

		short offset = 0;
		
		short x = rect[2];
		short y = rect[3];
		short x0 = x;
		
		short i = 0;
		
		char c;
		short dx = 0;
		short dy = 0;
		while (i < str.length())
		{
			switch (c = str.charAt(i))
			{
			case '|':
				dx = (short)(offset + TextRenderer.wideWidth);

				dy += GraphicsUtil.lineHeight;
				if (dy > y - TextRenderer.fontHeight)
				{
					dx = 0;
					dy = 0;
					++pageNum;
				}
				break;
			// Tags take no width; every '[' needs a closing ']' or charAt runs past the end.
			case '[':
				while (str.charAt(++i) != ']');
				break;
			default:
				dx += (c < 127 ? TextRenderer.asciiWidth : TextRenderer.wideWidth);
				
				if (dx > x0 - TextRenderer.wideWidth)
				{
					dx = 0;
					dy += GraphicsUtil.lineHeight;

					if (dy > y - TextRenderer.fontHeight)
					{
						dx = 0;
						dy = 0;
						++pageNum;
					}
				}
				break;
			}

			++i;
		}

		GraphicsUtil.pageStarts = new short[pageNum];
	}

	/**
	 * Clamps at page 0; nextPage clamps at the last page and needs paginate first.
	 */
	public static final void prevPage()
	{
		GraphicsUtil.pageIndex = GraphicsUtil.pageIndex > 0 ? --GraphicsUtil.pageIndex : 0;
	}

	public static final void nextPage()
	{
		GraphicsUtil.pageIndex = GraphicsUtil.pageIndex < GraphicsUtil.pageStarts.length - 1 ?
			++GraphicsUtil.pageIndex : (byte)(GraphicsUtil.pageStarts.length - 1);
	}

	/**
	 * Saves where the current page stopped as the next page's start, so a page's start is right
	 * only after every earlier page has been drawn in order from page 0.
	 */
	public static final void drawPage(Graphics g, String str, short[] rect, int color)
	{
		if (GraphicsUtil.pageIndex < GraphicsUtil.pageStarts.length - 1)
		{
			GraphicsUtil.pageStarts[GraphicsUtil.pageIndex + 1] = layoutPage(g, str,
				GraphicsUtil.pageStarts[GraphicsUtil.pageIndex], rect, 0xcccccc);
		}
		else
		{
			layoutPage(g, str, GraphicsUtil.pageStarts[GraphicsUtil.pageIndex], rect, 0xcccccc);
		}
	}

	/**
	 * Returns the index where drawing stopped: the character at which the page filled, or
	 * str.length() at the end.
	 */
	private static final short layoutPage(Graphics g, String str, short startPos, short[] rect, int fontColor)
	{
		char c;
		
		int w;
		
		short x = rect[0];
		short y = rect[1];
		
		int tags = 0;
		short mark = 0;
		short valueMark = 0;
		short value = 0;
		
		int currentColor = fontColor;
		short tmp = 0;
		
		g.setColor(fontColor);
		
		short j = startPos;
		for (; j < str.length(); j++)
		{
			switch (c = str.charAt(j))
			{
			case '|':
				x = (short)(rect[0] + TextRenderer.wideWidth);	// new line
				
				y += GraphicsUtil.lineHeight;

				if (y > rect[1] + rect[3] - TextRenderer.fontHeight)
				{
					return j;	// end of page reached
				}
				break;
			case '[':
				tags = 0;
				mark = -1;
				valueMark = -1;
				value = -1;

				tmp = j;
				
				while ((c = str.charAt(++j)) != ']')	// find the closing bracket, noting the '/' and '=' positions
				{
					switch (c)
					{
					case '/':
						mark = j;
						continue;
					case '=':
						valueMark = j;
						continue;
					}
				}
				
				
				// "[C=3]" takes 'C' before '=' and value 3, selecting palette[3]; "[/C]" takes 'C'
				// after '/', keeps value -1 and restores fontColor. When both marks appear '='
				// wins, and a non-numeric value makes parseShort throw.
				if (mark > tmp)
				{
					tags = str.charAt(mark + 1);
				}
				if (valueMark > tmp)
				{
					tags = str.charAt(valueMark - 1);
					value = Short.parseShort(str.substring(valueMark + 1, j));
				}
				
				
				switch (tags)
				{
				case 'C':
					if (value != -1)
					{
						currentColor = GraphicsUtil.palette[value];
					}
					else
					{
						currentColor = fontColor;
					}
					break;
				default:
					
					break;
				}
				break;
			default:
				
				TextRenderer.drawString(g, String.valueOf(c), x, y, Graphics.LEFT | Graphics.TOP, currentColor);
				
				w = (c < 127 ? TextRenderer.asciiWidth : TextRenderer.wideWidth);
				x += w;
				
				
				// Wraps to rect[0] without the indent a '|' line gets, once less than one wide
				// character of room remains.
				if (x > rect[0] + rect[2] - TextRenderer.wideWidth)
				{
					x = rect[0];
					
					y += GraphicsUtil.lineHeight;

					if (y > rect[1] + rect[3] - TextRenderer.fontHeight)
					{
						return j;	// end of page reached
					}
				}
				break;
			}
		}
		
		return j;	// end of text reached
	}

}
