/*
 * Runs the opening logo sequence and the exit confirmation screen. The constructor reads the
 * midlet-url property and loads every image. paint draws according to phase; in phase 2, drawStep
 * plays one row of script per call, three logos side by side, until the last row frees the images
 * and switches Game to state 1. drawExitDialog and handleAction form the confirmation screen,
 * which opens url through platformRequest. All state is static and shared by every instance.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen {
	private static String url;
	/**
	 * Phase 0 shows the game logo and counts ticks until 20, then moves to phase 2; phase 1 draws
	 * the same logo screen without counting.
	 */
	private static int phase;
	/**
	 * The current row of script; it returns to 0 after the last row is drawn.
	 */
	private static int step;
	private static Image bgImage;
	private static Image[] logoImages;
	private static Image gameLogo;
	private static Image logoLeft;
	private static Image logoRight;
	private static int bottomY;
	private static int topY;
	private static int delay;
	/**
	 * Centre x of the three columns; loadImages replaces these starting values with 49, 120 and
	 * 190.
	 */
	private static int[] xPositions;
	/**
	 * Vertical offsets for logos; drawStep adds them to 100 + bottomY, so offsets[6] of 2 puts a
	 * logo at y 160, the screen centre.
	 */
	private static int[] offsets;
	/**
	 * Works out to {18, 15, -2, 0}. In a column whose image id is 5, this value chooses which
	 * picture to draw rather than an offset.
	 */
	private static int[] columns;
	/**
	 * drawStep reads ids and values in pairs at indexes 2i and 2i+1 for column i, and an id of -1
	 * leaves the column empty.
	 */
	private static int[][] script;
	private static int ticks;
	private static Image moreGameImage;
	private static boolean loaded;

	static {
		SplashScreen.step = 0;
		SplashScreen.delay = 40;
		SplashScreen.xPositions = new int[] { 35, 88, 140 };
		SplashScreen.offsets = new int[] { 16, 14, 5, 1, -3, -2, 2 };
		int[] altOffsets = { 16, 12, 2, -8, -12 };
		SplashScreen.columns = new int[] { SplashScreen.offsets[0] + 2, SplashScreen.offsets[1] + 1, -2, 0 };
		// Each row: three (image, y offset) pairs followed by the frame delay.
		SplashScreen.script = new int[][] {
				{ 2, SplashScreen.offsets[6], 0, SplashScreen.offsets[6], 1, SplashScreen.offsets[6],
						500 },
				{ 2, SplashScreen.offsets[2], 0, SplashScreen.offsets[2], 1, SplashScreen.offsets[2],
						SplashScreen.delay },
				{ 2, SplashScreen.offsets[1], 0, SplashScreen.offsets[1], 1, SplashScreen.offsets[1],
						SplashScreen.delay },
				{ 2, SplashScreen.offsets[0], 0, SplashScreen.offsets[0], 1, SplashScreen.offsets[0],
						SplashScreen.delay, 2 }, { -1, SplashScreen.columns[0], -1,
						SplashScreen.columns[0], -1, SplashScreen.columns[0], SplashScreen.delay },
				{
						-1,
						SplashScreen.columns[0],
						5,
						SplashScreen.columns[0],
						-1,
						SplashScreen.columns[0],
						SplashScreen.delay },
				{
						-1,
						SplashScreen.columns[0],
						5,
						SplashScreen.columns[1],
						-1,
						SplashScreen.columns[0],
						SplashScreen.delay },
				{
						-1,
						SplashScreen.columns[0],
						5,
						SplashScreen.columns[2],
						-1,
						SplashScreen.columns[0],
						SplashScreen.delay },
				{
						-1,
						SplashScreen.columns[0],
						5,
						SplashScreen.columns[3],
						-1,
						SplashScreen.columns[0],
						SplashScreen.delay },
				{ -1, SplashScreen.columns[0], 5, SplashScreen.columns[0], -1,
						SplashScreen.columns[0], SplashScreen.delay },
				{ -1, SplashScreen.columns[0], 5, SplashScreen.columns[1], 5,
						SplashScreen.columns[0], SplashScreen.delay, 1 },
				{ -1, SplashScreen.columns[0], 5, SplashScreen.columns[2], 5,
						SplashScreen.columns[1], SplashScreen.delay },
				{ 5, SplashScreen.columns[0], 5, SplashScreen.columns[3], 5,
						SplashScreen.columns[2], SplashScreen.delay },
				{
						5,
						SplashScreen.columns[1],
						5,
						SplashScreen.columns[0],
						5,
						SplashScreen.columns[3],
						SplashScreen.delay },
				{
						5,
						SplashScreen.columns[2],
						5,
						SplashScreen.columns[1],
						5,
						SplashScreen.columns[0],
						SplashScreen.delay },
				{
						5,
						SplashScreen.columns[3],
						5,
						SplashScreen.columns[2],
						5,
						SplashScreen.columns[1],
						SplashScreen.delay },
				{ 5, SplashScreen.columns[0], 5, SplashScreen.columns[3], 5,
						SplashScreen.columns[2], SplashScreen.delay },
				{ 5, SplashScreen.columns[1], 5, SplashScreen.columns[0], 5,
						SplashScreen.columns[3], SplashScreen.delay },
				{
						5,
						SplashScreen.columns[2],
						2,
						SplashScreen.offsets[0],
						5,
						SplashScreen.columns[0],
						SplashScreen.delay },
				{
						5,
						SplashScreen.columns[3],
						2,
						SplashScreen.offsets[1],
						5,
						SplashScreen.columns[1],
						SplashScreen.delay },
				{
						5,
						SplashScreen.columns[0],
						2,
						SplashScreen.offsets[2],
						5,
						SplashScreen.columns[2],
						SplashScreen.delay },
				{
						5,
						SplashScreen.columns[1],
						2,
						SplashScreen.offsets[3],
						5,
						SplashScreen.columns[3],
						SplashScreen.delay },
				{
						5,
						SplashScreen.columns[2],
						2,
						SplashScreen.offsets[4],
						5,
						SplashScreen.columns[0],
						SplashScreen.delay },
				{
						5,
						SplashScreen.columns[3],
						2,
						SplashScreen.offsets[5],
						5,
						SplashScreen.columns[1],
						SplashScreen.delay },
				{ 3, SplashScreen.offsets[0], 2, SplashScreen.offsets[6], 5,
						SplashScreen.columns[2], SplashScreen.delay },
				{ 3, SplashScreen.offsets[1], 2, SplashScreen.offsets[6], 5,
						SplashScreen.columns[3], SplashScreen.delay },
				{ 3, SplashScreen.offsets[2], 2, SplashScreen.offsets[6], 5,
						SplashScreen.columns[0], SplashScreen.delay },
				{ 3, SplashScreen.offsets[3], 2, SplashScreen.offsets[6], 5,
						SplashScreen.columns[1], SplashScreen.delay },
				{ 3, SplashScreen.offsets[4], 2, SplashScreen.offsets[6], 5,
						SplashScreen.columns[2], SplashScreen.delay },
				{ 3, SplashScreen.offsets[5], 2, SplashScreen.offsets[6], 5,
						SplashScreen.columns[3], SplashScreen.delay },
				{ 4, SplashScreen.offsets[0], 2, SplashScreen.offsets[6], 3,
						SplashScreen.offsets[6], SplashScreen.delay },
				{ 4, SplashScreen.offsets[1], 2, SplashScreen.offsets[6], 3,
						SplashScreen.offsets[6], SplashScreen.delay },
				{ 4, SplashScreen.offsets[2], 2, SplashScreen.offsets[6], 3,
						SplashScreen.offsets[6], SplashScreen.delay },
				{ 4, SplashScreen.offsets[6], 2, SplashScreen.offsets[6], 3,
						SplashScreen.offsets[6], 1000 }, };
		// Counts paint calls in phase 0.
		SplashScreen.ticks = 0;
		SplashScreen.loaded = false;
	}

	/**
	 * An absent or blank midlet-url property falls back to the fixed address.
	 */
	public SplashScreen() {
		if ((SplashScreen.url = Game.midlet.getAppProperty("midlet-url")) == null || SplashScreen.url.trim().length() == 0) {
			SplashScreen.url = "http://portal.example/gamecms/go/jpgd?cpId=YOUR_CP_ID&contentID=YOUR_CONTENT_ID";
		}

		System.out.println(new StringBuffer().append("urlStr:").append(SplashScreen.url).toString());
		loadImages();
	}

	/**
	 * Each case clears the 240x320 screen to black before drawing.
	 */
	protected static void paint(final Graphics graphics) {
		switch (SplashScreen.phase) {
		case 0: {
			final Graphics g = graphics;

			graphics.setColor(0);
			g.fillRect(0, 0, 240, 320);
			// The logo is centred across 240 pixels and in the top 160. For a logo 100 tall, it
			// sits at y 30, and logoImages[2] is drawn below it at y 194, centred at x 120 by
			// anchor 0x11.
			g.drawImage(SplashScreen.gameLogo,
					240 - SplashScreen.gameLogo.getWidth() >> 1,
					(160 - SplashScreen.gameLogo.getHeight() >> 1), 20);
			g.drawImage(SplashScreen.logoImages[2], 120,
					SplashScreen.gameLogo.getHeight() + (160 - SplashScreen.gameLogo.getHeight() >> 1) + 64,
					0x11);
			if (++SplashScreen.ticks >= 20) {
				SplashScreen.phase = 2;
				return;
			}
			break;
		}
		case 1: {
			final Graphics g = graphics;

			graphics.setColor(0);
			g.fillRect(0, 0, 240, 320);
			g.drawImage(SplashScreen.gameLogo,
					240 - SplashScreen.gameLogo.getWidth() >> 1,
					(160 - SplashScreen.gameLogo.getHeight() >> 1), 20);
			g.drawImage(SplashScreen.logoImages[2], 120,
					SplashScreen.gameLogo.getHeight() + (160 - SplashScreen.gameLogo.getHeight() >> 1) + 64,
					0x11);
			break;
		}
		case 2: {
			final Graphics g = graphics;

			graphics.setColor(0);
			g.fillRect(0, 0, 240, 320);
			drawStep(g);
			break;
		}
		}
	}

	/**
	 * A missing file gives IOException and yields null, so the field stays null; other exceptions
	 * propagate to the caller.
	 */
	private static Image loadImage(final String path) {
		Image createImage;
		try {
			createImage = Image.createImage(path);
		} catch (IOException ex) {
			createImage = null;
		}

		return createImage;
	}

	/**
	 * Loads logo0 to logo5 into logoImages, plus the background and the two side pictures used for
	 * id 5.
	 */
	private static void loadImages() {
		try {
			SplashScreen.logoImages = new Image[6];

			SplashScreen.gameLogo = loadImage("/bin/sp/gamelogo.png");

			for (int i = 0; i < SplashScreen.logoImages.length; ++i) {
				SplashScreen.logoImages[i] = loadImage(new StringBuffer().append("/bin/sp/logo")
						.append(i).append(".png").toString());
			}
			SplashScreen.bgImage = loadImage("/bin/sp/bg.png");

			SplashScreen.logoLeft = loadImage("/bin/sp/logo51.png");
			SplashScreen.logoRight = loadImage("/bin/sp/logo52.png");
			SplashScreen.xPositions[0] = 49;
			SplashScreen.xPositions[1] = 120;
			SplashScreen.xPositions[2] = 190;

			// bottomY sets the baseline for offset logos and topY the baseline for the side
			// pictures.
			SplashScreen.bottomY = 58;
			SplashScreen.topY = 38;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Draws one script row over the centred background and advances step, so each paint call in
	 * phase 2 shows the next row.
	 */
	private static void drawStep(final Graphics graphics) {
		graphics.drawImage(SplashScreen.bgImage, 120, 160, 0x3);
		for (int i = 0; i < 3; ++i) {
			try {
				// A column whose id is 0 or 1 with offset offsets[2] sleeps 500 ms on the painting
				// thread. Only row 1 matches, in two columns, so that frame holds for one second.
				if ((SplashScreen.script[SplashScreen.step][i << 1] == 0 || SplashScreen.script[SplashScreen.step][i << 1] == 1)
						&& SplashScreen.script[SplashScreen.step][(i << 1) + 1] == SplashScreen.offsets[2]) {
					Thread.sleep(500L);
				}
			} catch (Exception ex) {
			}
			if (SplashScreen.script[SplashScreen.step][i << 1] != -1) {
				int x = SplashScreen.xPositions[i];
				// Ids 3 and 4 are drawn at column 0's and column 2's x, whatever column they sit
				// in.
				if (SplashScreen.script[SplashScreen.step][i << 1] == 3) {
					x = SplashScreen.xPositions[0];
				} else if (SplashScreen.script[SplashScreen.step][i << 1] == 4) {
					x = SplashScreen.xPositions[2];
				}
				// For id 5, columns[0] draws logoLeft at y 111 and columns[2] draws logoRight at y
				// 110, both top-anchored and shifted one pixel left outside column 0. columns[1]
				// draws logoImages[5] centred at y 158, and columns[3] draws nothing.
				if (SplashScreen.script[SplashScreen.step][i << 1] == 5) {
					final int[] xShift = { 0, -1, -1 };
					if (SplashScreen.script[SplashScreen.step][(i << 1) + 1] == SplashScreen.columns[0]) {
						graphics.drawImage(SplashScreen.logoLeft, x + xShift[i], 73 + SplashScreen.topY, 17);
					} else if (SplashScreen.script[SplashScreen.step][(i << 1) + 1] == SplashScreen.columns[1]) {
						graphics.drawImage(SplashScreen.logoImages[SplashScreen.script[SplashScreen.step][i << 1]],
								x, 100 + SplashScreen.bottomY, 3);
					} else if (SplashScreen.script[SplashScreen.step][(i << 1) + 1] == SplashScreen.columns[2]) {
						graphics.drawImage(SplashScreen.logoRight, x + xShift[i], 72 + SplashScreen.topY, 17);
					}
				} else {
					graphics.drawImage(SplashScreen.logoImages[SplashScreen.script[SplashScreen.step][i << 1]],
							x, SplashScreen.script[SplashScreen.step][(i << 1) + 1] + 100 + SplashScreen.bottomY,
							3);
				}
			}
		}
		// After the last row, the images are released so they can be collected, step is reset, and
		// Game moves to state 1, followed by a one-second pause.
		if (++SplashScreen.step >= SplashScreen.script.length) {
			SplashScreen.gameLogo = null;
			SplashScreen.bgImage = null;
			for (int j = 0; j < SplashScreen.logoImages.length; ++j) {
				SplashScreen.logoImages[j] = null;
			}
			SplashScreen.logoImages = null;
			SplashScreen.logoLeft = null;
			SplashScreen.logoRight = null;
			SplashScreen.step = 0;
			Game.changeState((byte) 1);
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException ex2) {
			}
		}
	}

	/**
	 * Loads only once; if the file is missing the field stays null and the next call tries again.
	 */
	public static void loadMoreGame() {
		if (SplashScreen.moreGameImage == null) {
			SplashScreen.moreGameImage = loadImage("/bin/sp/moreGame.png");
		}
	}

	/**
	 * Draws nothing unless Game.showMoreGame is set. Otherwise it draws the picture centred, three
	 * lines of text whose bottoms start at y 160 and are one font height plus 1 apart, and two
	 * labels anchored bottom-left at x 5 and bottom-right at x 235.
	 */
	public static void drawExitDialog(final Graphics g, final boolean loaded) {
		if (!Game.showMoreGame) {
			return;
		}
		Game.fillScreen(g, 0);
		final String[] array = new String[3];
		g.setColor(16777215);
		g.drawImage(SplashScreen.moreGameImage, 120, 160, 0x3);
		array[0] = "你确定访问";
		array[1] = "游戏频道";
		array[2] = " 并退出游戏？";
		for (int i = 0; i < array.length; ++i) {
			g.drawString(array[i], 120, 160 + i * (g.getFont().getHeight() + 1), 33);
		}
		g.drawString("返回", 5, 315, 36);
		g.drawString("确定", 235, 315, 40);
	}

	/**
	 * Mask 8192 (key code 22 in KeyState.toKeyMask) confirms only while the dialog is shown: it
	 * hides the dialog, requests url and returns even if the request fails. Otherwise mask 4096
	 * (code 21) returns Game to state 1.
	 */
	public static void handleAction(final boolean b) {
		if (KeyState.isPressed(8192) && Game.showMoreGame) {
			Game.showMoreGame = false;
			try {
				Game.midlet.platformRequest(SplashScreen.url);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return;
		}
		if (KeyState.isPressed(4096)) {
			Game.changeState((byte) 1);
		}
	}
}
